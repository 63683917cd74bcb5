/*
 * Keeps one static YYVideoJniProxy, created when the class loads, and a static initialized flag
 * that starts false.
 */
package app.sdk;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

public class VideoSdkHolder {

    public static YYVideoJniProxy proxy = new YYVideoJniProxy();

    public static YYVideoJniProxy getProxy() {
        return proxy;
    }

    public static boolean initialized = false;
}
