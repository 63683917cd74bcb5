/*
 * Routes each log call to up to three outputs. At info, warn, error and wtf levels a message goes
 * to the SDK Log class when remoteLogger is set, and otherwise to FileLogger when file logging is
 * on. Verbose and debug skip the SDK step and go only to the file. Each call then also reaches
 * android.util.Log and returns that call's result, or 0 when isLoggable turns it away; error and
 * wtf skip that check. The file exists only while no remoteLogger is set.
 */
package app.log2;

import java.io.PrintWriter;
import java.io.StringWriter;

import sg.bigo.opensdk.utils.Log;

import app.audio.LogTracker;

public class Logger {

    public static LogSink remoteLogger = null;
    /**
     * Guards reads of remoteLogger, so each call chooses between SDK and file output from one
     * consistent value.
     */
    public static final Object lock = new Object();
    /**
     * Read without locking by the log methods and changed only through setFileLogEnabled.
     */
    public static boolean fileLogEnabled = false;

    public static void noop() {}

    public static int traceIfEnabled(String tag, String message) {
        if (fileLogEnabled) {
            LogSink sink = remoteLogger;
        }
        return 0;
    }

    public static int logInfo(String tag, String message) {
        boolean log2 = false;
        synchronized(lock) {
            if (remoteLogger != null) {
                log2 = true;
                // the remote sink is a LogTracker that writes to the SDK log
                LogTracker tracker = (LogTracker) remoteLogger;
                Log.i(tag, message);
            }
        }
        if (!log2 && fileLogEnabled) {
            FileLogger.writeLine(tag, message);
        }
        // android.util.Log.i returns the number of bytes written, so a 0 from this method means
        // nothing reached logcat.
        if (android.util.Log.isLoggable(tag, android.util.Log.INFO)) {
            return android.util.Log.i(tag, message);
        } else {
            return 0;
        }
    }

    /**
     * Verbose lines never go to the SDK Log. With file logging on they reach the file even when
     * remoteLogger is set, but only if a FileLogger instance exists.
     */
    public static int logVerbose(String tag, String message) {
        if (fileLogEnabled) {
            FileLogger.writeLine(tag, message);
        }
        if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
            return android.util.Log.v(tag, message);
        } else {
            return 0;
        }
    }

    public static int logDebug(String tag, String message) {
        if (fileLogEnabled) {
            FileLogger.writeLine(tag, message);
        }
        if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) {
            return android.util.Log.d(tag, message);
        } else {
            return 0;
        }
    }

    public static int logWarn(String tag, String message) {
        boolean log2 = false;
        synchronized(lock) {
            if (remoteLogger != null) {
                log2 = true;
                LogTracker tracker = (LogTracker) remoteLogger;
                Log.w(tag, message);
            }
        }
        if (!log2 && fileLogEnabled) {
            FileLogger.writeLine(tag, message);
        }
        if (android.util.Log.isLoggable(tag, android.util.Log.WARN)) {
            return android.util.Log.w(tag, message);
        } else {
            return 0;
        }
    }

    /**
     * Appends the stack trace to the message after a newline. The SDK and file outputs get the
     * trace as text, while logcat gets that same text plus the throwable itself.
     */
    public static int logWarnWithThrowable(String tag, String message, Throwable throwable) {
        boolean result;
        String message2;
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            throwable.printStackTrace(writer);
            String newline = "\n";
            message2 = message + newline + stringWriter.toString();
            result = false;
        }
        synchronized(lock) {
            if (remoteLogger != null) {
                result = true;
                LogTracker tracker = (LogTracker) remoteLogger;
                Log.w(tag, message2);
            }
        }
        if (!result && fileLogEnabled) {
            FileLogger.writeLine(tag, message2);
        }
        if (android.util.Log.isLoggable(tag, android.util.Log.WARN)) {
            return android.util.Log.w(tag, message2, throwable);
        } else {
            return 0;
        }
    }

    public static int logError(String tag, String message) {
        boolean log2 = false;
        synchronized(lock) {
            if (remoteLogger != null) {
                log2 = true;
                LogTracker tracker = (LogTracker) remoteLogger;
                Log.e(tag, message);
            }
        }
        if (!log2 && fileLogEnabled) {
            FileLogger.writeLine(tag, message);
        }
        // Error messages always reach logcat, with no isLoggable check.
        return android.util.Log.e(tag, message);
    }

    public static int logErrorWithThrowable(String tag, String message, Throwable throwable) {
        boolean result;
        String message2;
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            throwable.printStackTrace(writer);
            String newline = "\n";
            message2 = message + newline + stringWriter.toString();
            result = false;
        }
        synchronized(lock) {
            if (remoteLogger != null) {
                result = true;
                LogTracker tracker = (LogTracker) remoteLogger;
                Log.e(tag, message2);
            }
        }
        if (!result && fileLogEnabled) {
            FileLogger.writeLine(tag, message2);
        }
        return android.util.Log.e(tag, message2, throwable);
    }

    public static int logWtf(String tag, String message) {
        boolean log2 = false;
        synchronized (lock) {
            if (remoteLogger != null) {
                log2 = true;
                LogTracker tracker = (LogTracker) remoteLogger;
                Log.e(tag, message);
            }
        }
        if (!log2 && fileLogEnabled) {
            FileLogger.writeLine(tag, message);
        }
        return android.util.Log.wtf(tag, message);
    }

    /**
     * Synchronized on Logger.class, it then takes lock and FileLogger.class in that order, and
     * acts only when the flag really changes. Enabling creates a FileLogger only if none exists
     * and no remoteLogger is set, so turning file logging on while the SDK sink is present writes
     * no file. Disabling flushes and closes the file and drops the instance.
     */
    public static synchronized void setFileLogEnabled(boolean fileLogEnabled) {
        if (Logger.fileLogEnabled != fileLogEnabled) {
            Logger.fileLogEnabled = fileLogEnabled;
            if (fileLogEnabled) {
                synchronized (lock) {
                    if (remoteLogger == null) {
                        synchronized (FileLogger.class) {
                            if (FileLogger.instance == null) {
                                FileLogger.instance = new FileLogger();
                            }
                        }
                    }
                }
            } else {
                FileLogger.closeFile();
            }
        }
    }

    public static synchronized boolean isFileLogEnabled() {
        return fileLogEnabled;
    }

    public interface LogSink {
    }
}
