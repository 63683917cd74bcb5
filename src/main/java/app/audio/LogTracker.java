package app.audio;

import app.log2.Logger;

/**
 * The log sink that the media engine is given: while it is set, the engine's native log lines are
 * passed up and written to the SDK log.
 */
public class LogTracker implements Logger.LogSink {
    /**
     * The single shared sink, created when the class loads; getLogHandler always returns this same
     * object.
     */
    private static final LogTracker logHandler = new LogTracker();

    public static LogTracker getLogHandler() {
        return logHandler;
    }
}
