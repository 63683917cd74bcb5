package standin;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

/**
 * Stand-in for the native media engine's cross-platform object (a host: the native library is not
 * rebuilt). instance() hands back one proxy, and the server config cache keeps what it is given and
 * hands back the whole map, as the Java callers need to go on. The voice and mixing-pitch calls are
 * recorded, with their values, in {@link ShadowYYMediaJniProxy#calls}; every other native call
 * keeps the sandbox's default.
 */
@Implements(MediaCrossPlatformApi.CppProxy.class)
public class ShadowMediaCrossPlatformApi {
    private static MediaCrossPlatformApi instance;
    private static final HashMap<Short, String> cache = new HashMap<>();

    @Implementation
    protected static synchronized MediaCrossPlatformApi instance() {
        if (instance == null) {
            instance = new MediaCrossPlatformApi.CppProxy(1L);
        }
        return instance;
    }

    @Implementation
    protected HashMap<Short, String> native_initializeServerConfigCacheDir(long nativeRef, String cacheDir) {
        synchronized (cache) {
            return new HashMap<>(cache);
        }
    }

    @Implementation
    protected HashMap<Short, String> native_renewServerConfigToCache(long nativeRef, short configType,
                                                                      String serverConfig) {
        synchronized (cache) {
            cache.put(configType, serverConfig);
            return new HashMap<>(cache);
        }
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
        synchronized (cache) {
            cache.clear();
        }
    }

    @Implementation protected int native_pollysdkSetLocalVoicePitch(long ref, double v) { return ShadowYYMediaJniProxy.record("SetLocalVoicePitch", v); }
    @Implementation protected int native_pollysdkSetLocalVoiceChanger(long ref, int v) { return ShadowYYMediaJniProxy.record("SetLocalVoiceChanger", v); }
    @Implementation protected int native_pollysdkSetLocalVoiceReverbPreset(long ref, int v) { return ShadowYYMediaJniProxy.record("SetLocalVoiceReverbPreset", v); }
    @Implementation protected int native_pollysdkSetLocalVoiceEqualizerPreset(long ref, int v) { return ShadowYYMediaJniProxy.record("SetLocalVoiceEqualizerPreset", v); }
    @Implementation protected int native_pollysdkSetLocalVoiceReverb(long ref, int k, int v) { return ShadowYYMediaJniProxy.record("SetLocalVoiceReverb", k, v); }
    @Implementation protected int native_pollysdkSetLocalVoiceEqualization(long ref, int band_frq, int band_gain) { return ShadowYYMediaJniProxy.record("SetLocalVoiceEqualization", band_frq, band_gain); }
    @Implementation protected int native_pollysdkSetAudioMixingPitch(long ref, int v) { return ShadowYYMediaJniProxy.record("SetAudioMixingPitch", v); }
}
