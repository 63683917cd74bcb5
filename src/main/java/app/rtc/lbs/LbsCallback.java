/*
 * Empty interface with no methods; it declares no contract of its own.
 */
package app.rtc.lbs;

public interface LbsCallback {
}
