/*
 * Sends a log message to every registered LogSink at the given level, splitting long text into
 * pieces, and returns 1 if any sink reported a write, 0 otherwise.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogDispatcher {

    /**
     * Copy-on-write, so each loop in writeToChannels walks a snapshot and sinks may be added or
     * removed meanwhile.
     */
    public CopyOnWriteArrayList<LogSink> channels = new CopyOnWriteArrayList<>();

    public static String appendStackTrace(String msg, Throwable throwable) {
        return new StringBuilder(128).append(msg)
                .append("\n")
                .append(Log.getStackTraceString(throwable))
                .toString();
    }

    public int log(int logLevel, String tag, String msg, Throwable throwable) {
        // With no sinks, no string is built and nothing is written.
        if (channels.size() == 0) {
            return 0;
        }

        boolean sink;
        if (throwable != null) {
            msg = appendStackTrace(msg, throwable);
        }

        // Without a throwable, a null or empty message writes nothing and returns 0.
        if (TextUtils.isEmpty(msg)) {
            return 0;
        }

        if (msg.length() <= 512) {
            return writeToChannels(logLevel, tag, msg);
        }

        // Long messages are split into parts of at most 512 characters
        final ArrayList<String> partList = new ArrayList();
        // Example: a 1100-character message gives parts 0 to 512, 512 to 1024 and a last
        // 76-character part from 1024 to 1100.
        int beginIndex = 0;
        while (beginIndex < msg.length()) {
            String part;
            int endIndex = beginIndex + 512;
            if (endIndex < msg.length()) {
                part = msg.substring(beginIndex, endIndex);
            } else {
                part = msg.substring(beginIndex);
            }
            partList.add(part);
            beginIndex = endIndex;
        }

        // Each part adds 0 or 1, so the result is 1 if any part reached any sink.
        int result = 0;
        for (String part : partList) {
            result += writeToChannels(logLevel, tag, part);
        }
        if (result > 0) {
            sink = true;
        } else {
            sink = false;
        }
        return sink ? 1 : 0;
    }

    public final int writeToChannels(int logLevel, String tag, String msg) {
        int result = 0;
        // Levels 2 to 6 match the VERBOSE to ERROR priorities of android.util.Log; any other level
        // writes nothing and yields 0.
        switch (logLevel) {
            case 2:
                for (LogSink c : channels) {
                    result += c.verbose(tag, msg);
                }
                break;

            case 3:
                for (LogSink c : channels) {
                    result += c.debug(tag, msg);
                }
                break;

            case 4:
                for (LogSink c : channels) {
                    result += c.info(tag, msg);
                }
                break;

            case 5:
                for (LogSink c : channels) {
                    result += c.warn(tag, msg);
                }
                break;

            case 6:
                for (LogSink c : channels) {
                    result += c.error(tag, msg);
                }
                break;
            default:
                break;
        }

        if (result > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
