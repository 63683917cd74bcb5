package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

/**
 * Stand-in for the native video engine's statistics (a host: the native library is not rebuilt).
 * The stats events come back as an empty report, so that the statistics that the Java side sends
 * on leave can go on; every other native call keeps the sandbox's default.
 */
@Implements(YYVideoJniProxy.class)
public class ShadowYYVideoJniProxy {
    @Implementation
    protected byte[] yyvideo_get_stats_events_data(int sid, long ssrcid) {
        return new byte[0];
    }
}
