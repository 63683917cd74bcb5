/*
 * Static logging entry points. Every message goes to primarySink. A message also goes to delegate
 * when its Android priority (3 debug to 6 error) is at least level; delegate splits long text into
 * 512-char pieces for the queued Xlog writer. AppContext must be initialized before that writer is
 * created, because it reads the application context. With level set to 6 here, only error and
 * errorWithThrowable reach delegate.
 */
package app.log;

import app.sdk.core.env.context.AppContext;

/**
 * log门面类，屏蔽底层不同日志后端实现
 */
public class AppLogFacade {

    // log输出末端
    public static LogDispatcher primarySink = new LogDispatcher();

    public static LogSink delegate;
    /**
     * Lowering this lets more traffic reach delegate; at 4, info and warn pass as well.
     */
    public static int level;

    static {
        AppContext.ensureInitialized();
        delegate = new ChunkingLogger(AsyncXlogLogger.getInstance());
        level = 6;
    }

    public static int info(String tag, String content) {
        if (level <= 4) {
            // 加入到log route
            delegate.info(tag, content);
        }
        return primarySink.log(4, tag, content, null);
    }

    public static int debug(String tag, String content) {
        if (level <= 3) {
            // 加入到log route
            delegate.debug(tag, content);
        }
        return primarySink.log(3, tag, content, null);
    }

    public static int warn(String tag, String content) {
        if (level <= 5) {
            // 加入到log route
            delegate.warn(tag, content);
        }
        return primarySink.log(5, tag, content, null);
    }

    public static int warnWithThrowable(String tag, String content, Throwable e) {
        // The stack trace is folded into the text for delegate, while primarySink gets the
        // throwable itself.
        if (level <= 5) {
            // 加入到log route
            delegate.warn(tag, LogDispatcher.appendStackTrace(content, e));
        }
        return primarySink.log(5, tag, content, e);
    }

    public static int error( String tag, String content )
    {
        if (level <= 6) {
            // 加入到log route
            delegate.error(tag, content);
        }

        return primarySink.log(6, tag, content, null);
    }

    public static int errorWithThrowable( String tag, String content, Throwable e )
    {
        if (level <= 6) {
            // 加入到log route
            delegate.error(tag, LogDispatcher.appendStackTrace(content, e));
        }

        return primarySink.log(6, tag, content, e);
    }

}
