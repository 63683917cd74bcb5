/*
 * Declares a single yes-or-no query, isHost, for implementers to answer.
 */
package app.media.host;

public interface HostChecker {
    boolean isHost();
}
