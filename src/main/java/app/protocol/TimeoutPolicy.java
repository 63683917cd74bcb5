/*
 * Supplies connect, read, default and retry delay times in milliseconds from static settings,
 * chosen by networkType.
 */
package app.protocol;

import java.util.concurrent.TimeUnit;

public class TimeoutPolicy {

    /**
     * Five minutes, which is 300000 ms.
     */
    public static final int DEFAULT_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * Read timeouts by network type for when a request's own timeout is out of range (0 or less
     * takes the built-in value), and the cap on them.
     */
    public static int readTimeout2G = 0;
    public static int readTimeout3G = 0;
    public static int readTimeoutOther = 0;
    public static int maxReadTimeout = DEFAULT_TIMEOUT;

    public static int bucket = 0;
    public static int flags = 0;
    public static int retries = 0;
    /**
     * Type 2 gets the longest timeouts, type 3 the middle ones, and any other value the shortest;
     * it starts at 3.
     */
    public static int networkType = 3;

    /**
     * Type 2 gives 25000 ms, type 3 gives 20000 ms, and any other type gives 8000 ms.
     */
    public static int getConnectTimeout() {
        if (networkType == 2) {
            return 25 * 1000;
        } else if (networkType == 3) {
            return 20 * 1000;
        } else {
            return 8 * 1000;
        }
    }

    /**
     * Gives 20000, 15000 or 10000 ms by the same types; the readTimeout fields above are not read
     * here.
     */
    public static int getReadTimeout() {
        if (networkType == 2) {
            return 20 * 1000;
        } else if (networkType == 3) {
            return 15 * 1000;
        } else {
            return 10 * 1000;
        }
    }

    public static int getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Error 1 waits 2000 ms, error 3 waits 3000 ms, and error 2 or any other code waits 4000 ms.
     */
    public static int getBackoffDelay(int errorCode) {
        int delay = 4 * 1000;
        if (errorCode == 1) {
            delay = 2 * 1000;
        } else if (errorCode == 3) {
            delay = 3 * 1000;
        } else if (errorCode == 2) {
            delay = 4 * 1000;
        }
        return delay;
    }

}
