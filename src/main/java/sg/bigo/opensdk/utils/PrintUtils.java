package sg.bigo.opensdk.utils;

import java.util.Arrays;

/**
 * Formats the status codes and parameters that the media and video engines report, for log lines.
 */
public final class PrintUtils {

    private PrintUtils() {
    }

    public static String toString(long[] data) {
        // A null array gives "null" here rather than an exception.
        return Arrays.toString(data);
    }

    public static String toString(int status, long[] data) {
        // For example, status 3 with {1, 2} gives "status(3) data[1, 2]".
        return "status(" + status + ") data" + Arrays.toString(data);
    }

    public static String toString(int status, long param, long param2) {
        return "status(" + status + ") param(" + param + ") param2(" + param2 + ")";
    }
}
