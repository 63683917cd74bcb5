package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.ralbevan.mobile.videosdk.VideoCrossPlatformApi;

/**
 * Stand-in for the native video engine's cross-platform object (a host: the native library is not
 * rebuilt). instance() hands back one proxy so that the Java callers can go on; every native call
 * keeps the sandbox's default.
 */
@Implements(VideoCrossPlatformApi.CppProxy.class)
public class ShadowVideoCrossPlatformApi {
    private static VideoCrossPlatformApi instance;

    @Implementation
    protected static synchronized VideoCrossPlatformApi instance() {
        if (instance == null) {
            instance = new VideoCrossPlatformApi.CppProxy(1L);
        }
        return instance;
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
    }
}
