/*
 * Static logging entry points that send each message to secondarySink first and then to
 * primarySink, whose result is returned. Any Exception from secondarySink is swallowed so it
 * cannot stop the primary path. The static block registers the AsyncXlogLogger singleton as a
 * channel of primarySink. Calling getInstance there also opens the Xlog appender and sets the log
 * directories that configure later reads.
 */
package app.log;

import app.sdk.core.env.context.AppContext;
import app.config.common.util.HandlerHolder;
import app.log2.ProcessInfo;
import sg.bigo.opensdk.xlog.Xlog;

/**
 * log门面类，屏蔽底层不同日志后端实现
 */
public class XlogFacade
{
    // log输出末端
    public static LogDispatcher primarySink = new LogDispatcher();
    public static LogDispatcher secondarySink = new LogDispatcher();

    static {
        AppContext.ensureInitialized();
        // 配置日志后端
        primarySink.channels.add(AsyncXlogLogger.getInstance());
    }

    /**
     * Each limit applies only when positive; zero or negative leaves that setting unchanged.
     * Cleanup of the log directories starts ten seconds later and is scheduled only in the process
     * whose name equals the package name.
     */
    public static void configure(long maxFileSize, int maxCount, long maxAliveDurationInMs) {
        AsyncXlogLogger underlying = AsyncXlogLogger.getInstance();
        if (underlying != null) {
            if (maxFileSize > 0) {
                Xlog.setMaxFileSize(maxFileSize);
            }
            if (maxCount > 0) {
                String logDir = AsyncXlogLogger.externalLogDir;
                String cacheDir = AsyncXlogLogger.internalLogDir;
                if (AppContext.context.getPackageName().equalsIgnoreCase(ProcessInfo.getProcessName())) {   // 仅主进程做日志清理
                    LogCleanupTask cleanupTask = new LogCleanupTask(logDir, cacheDir, maxCount);
                    HandlerHolder.handler.postDelayed(cleanupTask, 10*1000);
                }
            }
            if (maxAliveDurationInMs > 0) {
                Xlog.setMaxAliveTime(maxAliveDurationInMs);
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Priorities 4, 5 and 6 are Android's info, warn and error codes, the same ones AppLogFacade
     * uses.
     */
    public static int info(String tag, String content) {
        try {
            secondarySink.log(4, tag, content, null);
        } catch (Exception ignored) {
        }
        return primarySink.log(4, tag, content, null);
    }

    public static int warn(String tag, String content) {
        try {
            secondarySink.log(5, tag, content, null);
        } catch (Exception ignored) {
        }
        return primarySink.log(5, tag, content, null);
    }

    public static int error( String tag, String content )
    {
        try {
            secondarySink.log(6, tag, content, null);
        } catch (Exception ignored) {
        }
        return primarySink.log(6, tag, content, null);
    }

    public static int errorWithThrowable( String tag, String content, Throwable e )
    {
        try {
            secondarySink.log(6, tag, content, e);
        } catch (Exception ignored) {
        }
        return primarySink.log(6, tag, content, e);
    }

}
