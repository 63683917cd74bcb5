/*
 * Replaces the listed native methods with recorders that append "name[values]" to calls, with
 * Arrays.deepToString printing array arguments element by element. Every non-void recorder returns
 * 0, or 0.0 for getEffectsVolume, whatever came before, so getters such as the karaoke duration or
 * play position never reflect earlier setters. The report timer always gives an empty array. Tests
 * read calls and clear it through the resetter between runs.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.ralbevan.mobile.mediasdk.YYMediaJniProxy;

/**
 * Stand-in for the native media engine's statistics (a host: the native library is not rebuilt).
 * The report timer hands back an empty report, so that the statistics that the Java side sends on
 * leave can go on. The audio controls, mixing and effect calls below are recorded in {@link #calls}
 * with the values they hand to the native engine and return the sandbox's default; every other
 * native call keeps the sandbox's default.
 */
@Implements(YYMediaJniProxy.class)
public class ShadowYYMediaJniProxy {
    @Implementation
    protected byte[] yymedia_on_report_timer(int reportindex, long nPeerId) {
        return new byte[0];
    }

    /** The recorded native calls, "name[values]" in the order they came. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        calls.clear();
    }

    /**
     * ShadowMediaCrossPlatformApi also calls this, so both shadows write into this one list. The
     * fixed 0 becomes the return value of every recorded int call.
     */
    static int record(String name, Object... values) {
        calls.add(name + Arrays.deepToString(values));
        return 0;
    }

    @Implementation protected void yymedia_start_capture() { record("start_capture"); }
    @Implementation protected void yymedia_stop_capture() { record("stop_capture"); }
    @Implementation protected void yymedia_set_mic_volume(int v) { record("set_mic_volume", v); }
    @Implementation protected void yymedia_set_volume_level(int v) { record("set_volume_level", v); }
    @Implementation protected void yymedia_mute_me(boolean m, boolean p) { record("mute_me", m, p); }
    @Implementation protected void yymedia_mute_player(boolean m) { record("mute_player", m); }
    @Implementation protected void yymedia_mute_remote_audio_stream(long uid, boolean m) { record("mute_remote_audio_stream", uid, m); }
    @Implementation protected void yymedia_mute_all_remote_audio_streams(boolean m) { record("mute_all_remote_audio_streams", m); }
    @Implementation protected void yymedia_set_default_mute_all_remote_audio_streams(boolean m) { record("set_default_mute_all_remote_audio_streams", m); }
    @Implementation protected void yymedia_set_seat_uids(long[] uids) { record("set_seat_uids", uids); }
    @Implementation protected void yymedia_set_audio_profile(int p, int s) { record("set_audio_profile", p, s); }
    @Implementation protected void yymedia_set_audio_quality(int q) { record("set_audio_quality", q); }
    @Implementation protected void yymedia_set_configs(int[] keys, int[] values) { record("set_configs", keys, values); }
    @Implementation protected void pollyMedia_enableInEarMonitoring(boolean e) { record("enableInEarMonitoring", e); }
    @Implementation protected void pollyMedia_setInEarMonitoringVolume(int v) { record("setInEarMonitoringVolume", v); }
    @Implementation protected void pollyMedia_setInEarMonitoringVolumeRange(int minVolume, int maxVolume) { record("setInEarMonitoringVolumeRange", minVolume, maxVolume); }
    @Implementation protected void pollyMedia_setAudioFrameListenerState(boolean r) { record("setAudioFrameListenerState", r); }
    @Implementation protected int pollyMedia_setNativeAudioFrameListener(long h) { return record("setNativeAudioFrameListener", h); }
    @Implementation protected void pollyMedia_enableAudioVolumeIndication(int i, int s, boolean v) { record("enableAudioVolumeIndication", i, s, v); }
    @Implementation protected void yymedia_start_karaoke(String path, int n, boolean mix) { record("start_karaoke", path, n, mix); }
    @Implementation protected void yymedia_set_karaoke_loopcount(int n) { record("set_karaoke_loopcount", n); }
    @Implementation protected void yymedia_stop_karaoke() { record("stop_karaoke"); }
    @Implementation protected void yymedia_pause_karaoke() { record("pause_karaoke"); }
    @Implementation protected void yymedia_resume_karaoke() { record("resume_karaoke"); }
    @Implementation protected void yymedia_set_karaoke_volume(int v) { record("set_karaoke_volume", v); }
    @Implementation protected void yymedia_set_karaoke_playout_volume(int v) { record("set_karaoke_playout_volume", v); }
    @Implementation protected void yymedia_set_karaoke_mixsend_volume(int v) { record("set_karaoke_mixsend_volume", v); }
    @Implementation protected int yymedia_get_karaoke_playout_volume() { return record("get_karaoke_playout_volume"); }
    @Implementation protected int yymedia_get_karaoke_file_duration() { return record("get_karaoke_file_duration"); }
    @Implementation protected int yymedia_get_karaoke_current_play_position() { return record("get_karaoke_current_play_position"); }
    @Implementation protected int yymedia_set_karaoke_current_play_position(int ms) { return record("set_karaoke_current_play_position", ms); }
    @Implementation protected double pollyMedia_getEffectsVolume() { return record("getEffectsVolume"); }
    @Implementation protected int pollyMedia_setEffectsVolume(double v) { return record("setEffectsVolume", v); }
    @Implementation protected int pollyMedia_setVolumeOfEffect(int id, double v) { return record("setVolumeOfEffect", id, v); }
    @Implementation protected int pollyMedia_playEffect(int id, String path, int loop, double pitch, double pan, double gain, boolean publish, boolean local) { return record("playEffect", id, path, loop, pitch, pan, gain, publish, local); }
    @Implementation protected int pollyMedia_stopEffect(int id) { return record("stopEffect", id); }
    @Implementation protected int pollyMedia_stopAllEffects() { return record("stopAllEffects"); }
    @Implementation protected int pollyMedia_preloadEffect(int id, String path) { return record("preloadEffect", id, path); }
    @Implementation protected int pollyMedia_unloadEffect(int id) { return record("unloadEffect", id); }
    @Implementation protected int pollyMedia_pauseEffect(int id) { return record("pauseEffect", id); }
    @Implementation protected int pollyMedia_pauseAllEffects() { return record("pauseAllEffects"); }
    @Implementation protected int pollyMedia_resumeEffect(int id) { return record("resumeEffect", id); }
    @Implementation protected int pollyMedia_resumeAllEffects() { return record("resumeAllEffects"); }
    @Implementation protected int pollyMedia_getEffectFileDuration(int id) { return record("getEffectFileDuration", id); }
    @Implementation protected int pollyMedia_getCurrentEffectFilePlayPosition(int id) { return record("getCurrentEffectFilePlayPosition", id); }
    @Implementation protected int pollyMedia_setCurrentEffectFilePlayPosition(int id, int ms) { return record("setCurrentEffectFilePlayPosition", id, ms); }
}
