package com.lorlator.mobile.vpsdk;

import android.content.Context;

/**
 * Log settings of the video-processing libraries: the lowest level printed to the console, the
 * lowest level written to file, and the directory of the files (init's default when none is given).
 */
public class VPSDKLog {

    /**
     * Null until init runs. An instance built before that with no directory keeps a null log
     * directory.
     */
    public static String sDefaultLogDir = null;

    public final int mConsoleLevel;
    public final int mFileLevel;
    public final String mLogDir;

    /**
     * Points the default log directory at the app's files directory.
     */
    public static void init(Context context) {
        // Needs a non-null context. Only instances created after this call pick up the path.
        sDefaultLogDir = context.getFilesDir().getAbsolutePath();
    }

    public VPSDKLog(int consoleLevel, int fileLevel, String logDir) {
        mConsoleLevel = consoleLevel;
        mFileLevel = fileLevel;
        // Read once, at construction, so a later init does not change this instance.
        mLogDir = logDir != null ? logDir : sDefaultLogDir;
    }
}
