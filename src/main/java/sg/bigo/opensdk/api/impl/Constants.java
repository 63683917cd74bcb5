/*
 * Holds shared SDK switches and builds log tags by prefixing "AV_SDK_", so
 * ChannelUserManager.class gives "AV_SDK_ChannelUserManager".
 */
package sg.bigo.opensdk.api.impl;

import app.config.Flags;

public class Constants {
    public final static String TAG = "AV_SDK";
    /**
     * Written by Debugger.enableDebug, which reads it back to decide whether to install a logger.
     */
    public static boolean DEBUG_ENABLED = false;

    public static String getLogTag(Class clazz) {
        return TAG + "_" + clazz.getSimpleName();
    }

    public static String getLogTag(String cls) {
        return TAG + "_" + cls;
    }

    public static boolean CONSTRAIN_THREAD = false;
    public static boolean SUPPORT_VIDEO = Flags.flagAlias;
    public static final boolean RELEASE_VER = true;
    public static final boolean DEBUG_RT_MODE = false;
}
