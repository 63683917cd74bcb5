/*
 * Writes log lines through the native Xlog library off the caller's thread. Each level method
 * checks that logging is enabled and the native libraries load, then queues a pooled LogEvent and
 * returns 1; otherwise it returns 0 without queuing. getInstance builds the single instance, whose
 * startWorker opens the Xlog appender and starts the XLOG_QUEUE thread. That thread's run loop
 * takes events in order, writes them at the matching level and returns them to LogEvent.pool.
 */
package app.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import app.audio2.MediaUtil;
import app.sdk.core.env.context.AppContext;
import app.log2.ProcessInfo;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.xlog.Xlog;

/**
 * 初始化本地log后端
 */
public class AsyncXlogLogger implements LogSink, Runnable {
    // android日志级别 -> xlog日志级别
    public static final SparseIntArray levelMap;
    static {
        // Keys are android.util.Log priorities (2 verbose to 6 error) and values are Xlog levels 0
        // to 4, so openLog(context, 4) opens the appender at Xlog level 2.
        levelMap = new SparseIntArray();
        levelMap.put(2, 0);
        levelMap.put(3, 1);
        levelMap.put(4, 2);
        levelMap.put(5, 3);
        levelMap.put(6, 4);
    }

    public volatile static AsyncXlogLogger instance;
    public volatile static boolean enabled = true;
    /**
     * initialized records that loading was attempted, whatever the outcome; nativeLoaded records
     * that it succeeded.
     */
    public volatile static boolean initialized = false;
    public volatile static boolean nativeLoaded = false;
    public static final Object loadLock = new Object();
    /**
     * Both directories are set by openLog and read by XlogFacade.configure for cleanup.
     */
    public static volatile String externalLogDir;
    public static volatile String internalLogDir;

    public int level = 2;
    public LinkedBlockingQueue<LogEvent> queue = new LinkedBlockingQueue<LogEvent>();
    public Thread worker;

    public static AsyncXlogLogger getInstance() {
        // Double-checked locking on the volatile field; the worker is started before instance is
        // assigned, so other threads do not see a logger whose appender has not been tried.
        if (instance == null) {
            synchronized(AsyncXlogLogger.class) {
                if (instance == null) {
                    AsyncXlogLogger logger = new AsyncXlogLogger();
                    logger.startWorker();
                    instance = logger;
                }
            }
        }
        return instance;
    }

    public static boolean loadNativeLibs() {
        // Calling each Log method is the probe: if the native code is not loaded a call throws,
        // and the catch loads the libraries through MediaUtil and probes again. initialized is set
        // in finally, so a failed attempt is not repeated and later calls only return the cached
        // nativeLoaded.
        if (!initialized) {
            synchronized(loadLock) {
                if (!initialized) {
                    // 尝试加载STL和Xlog的so
                    try {
                        // 尝试加载动态库
                        Log.i("t", "t");
                        Log.v("t", "t");
                        Log.w("t", "t");
                        Log.e("t", "t");
                        Log.d("t", "t");
                        Log.f("t", "t");
                        nativeLoaded = true;
                    } catch (Throwable e) {
                        // 加载失败，尝试第三方so-loader
                        boolean loaded = true;
                        try {
                            MediaUtil.loadLibraryCompat("stlport_shared");
                            MediaUtil.loadLibraryCompat("bigoxlog");
                            // 尝试加载动态库
                            Log.i("t", "t");
                            Log.v("t", "t");
                            Log.w("t", "t");
                            Log.e("t", "t");
                            Log.d("t", "t");
                            Log.f("t", "t");
                        } catch (Throwable ee) {
                            loaded = false;
                        }

                        if (loaded) {
                            nativeLoaded = true;
                        }
                    } finally {
                        initialized = true;
                    }
                }
            }
        }
        return nativeLoaded;
    }

    @Override
    public void flush() {
        // Does nothing when logging is disabled or the native libraries failed to load.
        if (enabled && loadNativeLibs()) {
            Log.appenderFlush(true);
        }
    }

    @Override
    public int verbose(String tag, String content) {
        // A return of 1 means the event was queued, not that it has been written yet.
        if (enabled && loadNativeLibs()) {
            enqueue(0, tag, content);
            return 1;
        }
        return 0;
    }

    @Override
    public int debug(String tag, String content) {
        if (enabled && loadNativeLibs()) {
            enqueue(1, tag, content);
            return 1;
        }
        return 0;
    }

    @Override
    public int info(String tag, String content) {
        if (enabled && loadNativeLibs()) {
            enqueue(2, tag, content);
            return 1;
        }
        return 0;
    }

    @Override
    public int warn(String tag, String content) {
        if (enabled && loadNativeLibs()) {
            enqueue(3, tag, content);
            return 1;
        }
        return 0;
    }

    @Override
    public int error(String tag, String content) {
        if (enabled && loadNativeLibs()) {
            enqueue(4, tag, content);
            return 1;
        }
        return 0;
    }

    @Override
    public void run() {
        // Loops for the life of the thread; take blocks until an event arrives, and codes 0 to 4
        // are the ones the level methods pass to enqueue.
        while (true) {
            LogEvent e = null;
            try {
                e = queue.take();
                switch(e.level) {
                case 0:
                    Log.v(e.tag, e.content);
                    break;
                case 1:
                    Log.d(e.tag, e.content);
                    break;
                case 2:
                    Log.i(e.tag, e.content);
                    break;
                case 3:
                    Log.w(e.tag, e.content);
                    break;
                case 4:
                    Log.e(e.tag, e.content);
                    break;
                default:
                    throw new RuntimeException("invalid event:" + e.level + "," + e.tag + "," + e.content);
                }
            } catch (InterruptedException ie) {
                // An interrupt is printed and the loop goes back to waiting.
                ie.printStackTrace();
            } finally {
                if (e != null) {
                    // Released in finally, so the event is recycled whether or not the write
                    // threw.
                    LogEvent.pool.release(e);
                }
            }
        }

    }

    public final void startWorker() {
        // openLog reads AppContext.context, so the context must be set up first.
        AppContext.ensureInitialized();
        final Context context = AppContext.context;
        // Before API 21 any error from openLog propagates out of getInstance. From 21 on, an
        // UnsatisfiedLinkError leads to loading the two libraries through the native loader and
        // one retry, and a further failure is only printed to the Android log.
        if (Build.VERSION.SDK_INT < 21) {
            openLog(context, 4);
        } else {
            try {
                openLog(context, 4);
            } catch (UnsatisfiedLinkError e1) {
                try {
                    MediaUtil.createNativeLoader().loadLibrary(context, "c++_shared");
                    MediaUtil.createNativeLoader().loadLibrary(context, "bigoxlog");
                    openLog(context, 4);
                } catch (Throwable e2) {
                    android.util.Log.e("LogConfig", android.util.Log.getStackTraceString(e2));
                }
            }
        }
        worker = new Thread(this, "XLOG_QUEUE");
        worker.start();
    }

    public final void openLog(Context context, int level) {
        // A null context returns before any library loading, leaving the appender unopened.
        if (context == null) {
            return;
        }

        MediaUtil.loadLibraryCompat("c++_shared");
        MediaUtil.loadLibraryCompat("bigoxlog");

        enabled = true;

        final String procName = ProcessInfo.getProcessName();

        String logFilePrefix = AppContext.context.getPackageName();
        if (TextUtils.isEmpty(logFilePrefix)) {
            logFilePrefix = "";
        }
        externalLogDir = context.getExternalFilesDir(null) + File.separator + "xlog";
        internalLogDir = context.getFilesDir() + File.separator + "xlog";

        // A secondary process gets its own prefix: package "com.example" with process
        // "com.example:push" gives "com.example_push".
        if ( procName.indexOf(":") != -1)
        {
            logFilePrefix += "_" + procName.substring(procName.indexOf(":") + 1);
        }

        // Levels outside 2 to 6 are rejected and reported through this logger's own error queue.
        if (level >= 2 && level <= 6 && enabled && loadNativeLibs()) {
            android.util.Log.i("lorlator", "set log level->" + level);
            this.level = level;
            Xlog.appenderOpen(levelMap.get(level), 0, internalLogDir, externalLogDir, logFilePrefix, 0);
        } else {
            error("lorlator", "invalid log level->" + level);
        }

        if (enabled && loadNativeLibs()) {
            Xlog.setConsoleLogOpen(false);  // off console
        }

        // Done even when the level was rejected or the libraries failed to load.
        sg.bigo.opensdk.utils.Log.setLogImp(new Xlog());
    }

    public final void enqueue(int level, String tag, String content) {
        // acquire returns null when the pool is empty, so a fresh event is made; offer on this
        // unbounded queue does not block.
        LogEvent evt = LogEvent.pool.acquire();
        if (evt == null) {
            evt = new LogEvent();
        }
        evt.level = level;
        evt.tag = tag;
        evt.content = content;
        queue.offer(evt);
    }
}
