package sg.bigo.opensdk.xlog;

import sg.bigo.opensdk.utils.Log;

/**
 * The Java face of the native log writer: it opens and tunes the log appender, and as the
 * {@link Log.LogImp} it takes the fatal lines and the flushes of {@link Log}.
 */
public class Xlog implements Log.LogImp {

    /**
     * Log reaches logF and appenderFlush only after an Xlog instance is passed to Log.setLogImp.
     */
    public static native void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays);

    public static native void setConsoleLogOpen(boolean isOpen);

    public static native void setMaxFileSize(long size);

    public static native void setMaxAliveTime(long duration);

    /**
     * Instance methods, unlike the static setup calls above, because Log calls them through the
     * LogImp interface.
     */
    @Override
    public native void logF(String tag, String msg);

    @Override
    public native void appenderFlush(boolean isSync);
}
