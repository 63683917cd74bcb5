package app.config.common.util;

import android.os.Handler;

import app.audio2.MediaUtil;

/**
 * The background handler that periodic housekeeping, such as the log file cleanup, is posted to:
 * the SDK's shared daemon thread.
 */
public final class HandlerHolder {
    /**
     * Taken once when the class initialises; every user shares this one handler and its thread.
     */
    public static final Handler handler = MediaUtil.getDaemonHandler();

    private HandlerHolder() {
    }
}
