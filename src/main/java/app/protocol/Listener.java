/*
 * Declares a listener type that has no methods of its own.
 */
package app.protocol;

public interface Listener {

}
