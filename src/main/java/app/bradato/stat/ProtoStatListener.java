/*
 * Marker type for the statistics host, which ProtoStatistic casts to LinkConfig.
 */
package app.bradato.stat;

public interface ProtoStatListener {
}
