/*
 * Empty type for EnsureSender's stat listener, which EnsureSender casts to ProtoStatistic when a
 * task times out.
 */
package session.stat;

public interface SendStatListener {
}
