package standin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

/**
 * Stand-in for the native video engine's statistics (a host: the native library is not rebuilt).
 * The stats events come back as an empty report, so that the statistics that the Java side sends
 * on leave can go on. The video controls below are recorded in {@link #calls} with the values they
 * hand to the native engine; every other native call keeps the sandbox's default.
 */
@Implements(YYVideoJniProxy.class)
public class ShadowYYVideoJniProxy {
    @Implementation
    protected byte[] yyvideo_get_stats_events_data(int sid, long ssrcid) {
        return new byte[0];
    }

    /** The recorded native calls, "name[values]" in the order they came. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        calls.clear();
    }

    private static void record(String name, Object... values) {
        calls.add(name + Arrays.deepToString(values));
    }

    @Implementation protected void yyvideo_mute_local_video_stream(boolean m) { record("mute_local_video_stream", m); }
    @Implementation protected void yyvideo_mute_remote_video_stream(long uid, boolean m) { record("mute_remote_video_stream", uid, m); }
    @Implementation protected void yyvideo_mute_all_remote_video_streams(boolean m) { record("mute_all_remote_video_streams", m); }
    @Implementation protected void yyvideo_set_default_mute_all_remote_video_streams(boolean m) { record("set_default_mute_all_remote_video_streams", m); }
    @Implementation protected void yyvideo_setConfigs(int[] keys, int[] values) { record("setConfigs", keys, values); }
    @Implementation protected void yyvideo_setConfigEncParam(int conf, int fps, boolean reset) { record("setConfigEncParam", conf, fps, reset); }
    @Implementation protected void yyvideo_setConfigResolutionType(int type, boolean host) { record("setConfigResolutionType", type, host); }
    @Implementation protected void yyvideo_setVideoInfoList2(int[] a, int[] b, int[] c, int[] d, int[] e, int[] f, int[] g) { record("setVideoInfoList2", a, b, c, d, e, f, g); }
    /**
     * The record leaves out o and appId, so calls that differ only in those two values are
     * recorded the same.
     */
    @Implementation protected void yyvideo_setInteractiveUids(int[] seats, long[] uids, short[] l, short[] t, short[] r, short[] b, short[] o, short w, short h, long appId) { record("setInteractiveUids", seats, uids, l, t, r, b, w, h); }
}
