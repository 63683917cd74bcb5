/*
 * Two time units, seconds and milliseconds, with an empty constructor.
 */
package sg.bigo.opensdk.platform.common;

public enum TimeUtils$TimeUnit {
    SECOND, MILLISECOND;

    TimeUtils$TimeUnit() {
    }
}
