/*
 * Forwards each log entry to android.util.Log at the matching priority, with one sink method per
 * level.
 */
package app.sdk.log;

import android.util.Log;

import app.log.LogSink;

/**
 * A log sink that writes every entry to Logcat at its own level.
 */
public class LogcatChannel implements LogSink {

    /**
     * Holds no state, so each call returns a new, separate sink; flush has nothing to push out
     * because nothing is buffered here.
     */
    public static LogcatChannel create() {
        return new LogcatChannel();
    }

    @Override
    public void flush() {
    }

    @Override
    public int verbose(String tag, String content) {
        Log.v(tag, content);
        return 1;
    }

    @Override
    public int debug(String tag, String content) {
        Log.d(tag, content);
        return 1;
    }

    @Override
    public int info(String tag, String content) {
        Log.i(tag, content);
        return 1;
    }

    @Override
    public int warn(String tag, String content) {
        Log.w(tag, content);
        return 1;
    }

    @Override
    public int error(String tag, String content) {
        Log.e(tag, content);
        return 1;
    }
}
