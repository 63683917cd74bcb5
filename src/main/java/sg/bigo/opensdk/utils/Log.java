/*
 * Each level method reads the volatile logger into a local once, so a concurrent setLog can't swap
 * it between the null check and the call. The fatal line and the flush go only to the LogImp, the
 * native writer set through setLogImp. While no writer is set they do nothing, and unlike the
 * other levels they never fall back to android.util.Log.
 */
package sg.bigo.opensdk.utils;

/**
 * The SDK's log: lines go to the app's {@link ILog} where one is set, otherwise to android.util.Log.
 * The native log writer, once opened, is reached through {@link LogImp}.
 */
public final class Log {
    /**
     * A logger that an app hands to the SDK to receive its lines.
     */
    public interface ILog {
        void v(String tag, String msg);

        void v(String tag, String msg, Throwable tr);

        void d(String tag, String msg);

        void d(String tag, String msg, Throwable tr);

        void i(String tag, String msg);

        void i(String tag, String msg, Throwable tr);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);
    }

    /**
     * The log writer behind {@link #f} and {@link #appenderFlush}.
     */
    public interface LogImp {
        void logF(String tag, String msg);

        void appenderFlush(boolean isSync);
    }

    /**
     * Both fields are volatile because setters and loggers may run on different threads; a newly
     * set logger or writer is seen by the next line logged.
     */
    private static volatile ILog log;
    private static volatile LogImp logImp;

    private Log() {
    }

    public static void setLog(ILog logger) {
        log = logger;
    }

    /**
     * Null until setLog is called, and null again after setLog(null), which restores the
     * android.util.Log route.
     */
    public static ILog getLoger() {
        return log;
    }

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    /**
     * The two-argument forms pass a null Throwable, so an ILog only ever receives its
     * three-argument methods from here; its two-argument overloads are never called by this class.
     */
    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        // Copying the field to a local keeps the null check and the call on the same logger, even
        // if setLog runs on another thread in between.
        ILog l = log;
        if (l != null) {
            l.v(tag, msg, tr);
        } else {
            android.util.Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        ILog l = log;
        if (l != null) {
            l.d(tag, msg, tr);
        } else {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        ILog l = log;
        if (l != null) {
            l.i(tag, msg, tr);
        } else {
            android.util.Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        ILog l = log;
        if (l != null) {
            l.w(tag, msg, tr);
        } else {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        ILog l = log;
        if (l != null) {
            l.e(tag, msg, tr);
        } else {
            android.util.Log.e(tag, msg, tr);
        }
    }

    /**
     * A fatal line, written by the log writer.
     */
    public static void f(String tag, String msg) {
        // With no writer set the fatal line is dropped, not printed anywhere.
        LogImp imp = logImp;
        if (imp != null) {
            imp.logF(tag, msg);
        }
    }

    /**
     * isSync is passed to the writer unchanged; without a writer the flush is a no-op.
     */
    public static void appenderFlush(boolean isSync) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderFlush(isSync);
        }
    }
}
