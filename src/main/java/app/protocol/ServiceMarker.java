/*
 * Declares a marker interface that has no methods of its own.
 */
package app.protocol;

public interface ServiceMarker {

}
