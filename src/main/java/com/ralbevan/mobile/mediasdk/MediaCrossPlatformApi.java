/*
 * Exposes media operations as an abstract Java API whose only implementation shown is the nested
 * CppProxy, which forwards each call to a private native method together with the native handle it
 * holds. Callers obtain the object through instance(), which asks native code for it, then call
 * setters to register listeners and callbacks or to push settings and values. Every forwarding
 * method first asserts that the proxy has not been destroyed. The native object is released at
 * most once, through _djinni_private_destroy, whether that is called directly or from finalize.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MediaCrossPlatformApi {
    /**
     * No object is built or cached on the Java side; each call reaches the native static
     * CppProxy.instance() and returns whatever it produces.
     */
    public static MediaCrossPlatformApi instance() {
        return CppProxy.instance();
    }

    /**
     * The int result comes straight from the native side, so its meaning is decided there, not in
     * Java.
     */
    public abstract int setLiveTranscoding(long sid, long subSid, LiveTranscoding transcoding);

    public abstract void stopLiveTranscoding();

    public abstract void setLiveTranscodingCallback(LiveTranscodingCallback callback);

    public abstract void setMicSeatChangeListener(OnMsMicSeatChangeListener listener);

    public abstract void setRtmpUrlRes(boolean enable, String url, int resType, long resValue);

    public abstract void setLocalAudioStatsListener(OnLocalAudioStatsListener listener);

    public abstract void setAudioStatsListener(OnAudioStatsListener listener);

    public abstract void preSetJoinChannelInfo(MediaChannelInfo info);

    public abstract int pollysdkSetLocalVoicePitch(double pitch);

    public abstract int pollysdkSetLocalVoiceChanger(int change_type);

    public abstract int pollysdkSetLocalVoiceReverbPreset(int reverb_preset);

    public abstract int pollysdkSetLocalVoiceEqualizerPreset(int eq_preset);

    public abstract int pollysdkSetLocalVoiceReverb(int reverb_key, int val);

    public abstract int pollysdkSetLocalVoiceEqualization(int band_frq, int band_gain);

    public abstract int pollysdkSetAudioMixingPitch(int pitch);

    public abstract void setMediaConfigsCallback(OnMediaConfigsCallback callback);

    public abstract void setAndroidDeviceInfo(String manufacturer, String model);

    public abstract void setPKChannelTs(long timestamp);

    public abstract boolean inChannel();

    /**
     * Returns a map keyed by Short that native code builds from the given directory; Java adds no
     * checks or defaults.
     */
    public abstract HashMap<Short, String> initializeServerConfigCacheDir(String cacheDir);

    public abstract HashMap<Short, String> renewServerConfigToCache(short configType, String serverConfig);

    /**
     * Calls `nativeDestroy` on `CppProxy` destruction.
     */
    public static final class CppProxy extends MediaCrossPlatformApi {
        /**
         * Handle that every native_ call receives as its first argument so native code can find
         * the object it acts on; it is nonzero for any constructed proxy.
         */
        public final long nativeRef;
        /**
         * Flipped from false to true only once; the atomic flag makes an explicit destroy and a
         * later finalize agree on which of them releases the native object.
         */
        public final AtomicBoolean destroyed = new AtomicBoolean(false);

        public CppProxy(long nativeRef) {
            // A zero handle is rejected here, so no proxy can exist that would pass zero to the
            // native methods.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * getAndSet returns the old value, so only the first caller sees false and calls
         * nativeDestroy. For example, an explicit call followed by finalize gives one
         * nativeDestroy, and the second call sees true and does nothing.
         */
        public void _djinni_private_destroy() {
            boolean isDestroyed = this.destroyed.getAndSet(true);
            if (!isDestroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        public void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Implemented natively; MediaCrossPlatformApi.instance() is only a Java entry point to it.
         */
        public static native MediaCrossPlatformApi instance();

        @Override
        public void setMicSeatChangeListener(OnMsMicSeatChangeListener listener) {
            // The check runs only when Java assertions are enabled. Each forwarding method below
            // opens with the same guard before passing nativeRef on.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMicSeatChangeListener(this.nativeRef, listener);
        }
        /**
         * Each private native counterpart takes the handle explicitly rather than reading the
         * field, so the public method decides which handle is used.
         */
        private native void native_setMicSeatChangeListener(long _nativeRef, OnMsMicSeatChangeListener listener);

        @Override
        public int setLiveTranscoding(long sid, long subSid, LiveTranscoding transcoding) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the native int unchanged.
            return native_setLiveTranscoding(this.nativeRef, sid, subSid, transcoding);
        }
        private native int native_setLiveTranscoding(long _nativeRef, long sid, long subSid, LiveTranscoding transcoding);

        @Override
        public void stopLiveTranscoding() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopLiveTranscoding(this.nativeRef);
        }
        private native void native_stopLiveTranscoding(long _nativeRef);

        @Override
        public void setLiveTranscodingCallback(LiveTranscodingCallback callback) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLiveTranscodingCallback(this.nativeRef, callback);
        }
        private native void native_setLiveTranscodingCallback(long _nativeRef, LiveTranscodingCallback callback);

        @Override
        public void setMediaConfigsCallback(OnMediaConfigsCallback callback) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMediaConfigsCallback(this.nativeRef, callback);
        }
        private native void native_setMediaConfigsCallback(long _nativeRef, OnMediaConfigsCallback callback);

        @Override
        public void setRtmpUrlRes(boolean enable, String url, int resType, long resValue) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRtmpUrlRes(this.nativeRef, enable, url, resType, resValue);
        }
        private native void native_setRtmpUrlRes(long _nativeRef, boolean enable, String url, int resType, long resValue);

        @Override
        public void setLocalAudioStatsListener(OnLocalAudioStatsListener listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLocalAudioStatsListener(this.nativeRef, listener);
        }
        private native void native_setLocalAudioStatsListener(long _nativeRef, OnLocalAudioStatsListener listener);

        @Override
        public void setAudioStatsListener(OnAudioStatsListener listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAudioStatsListener(this.nativeRef, listener);
        }
        private native void native_setAudioStatsListener(long _nativeRef, OnAudioStatsListener listener);

        @Override
        public void preSetJoinChannelInfo(MediaChannelInfo info) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_preSetJoinChannelInfo(this.nativeRef, info);
        }
        private native void native_preSetJoinChannelInfo(long _nativeRef, MediaChannelInfo info);

        @Override
        public int pollysdkSetLocalVoicePitch(double pitch) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoicePitch(this.nativeRef, pitch);
        }
        private native int native_pollysdkSetLocalVoicePitch(long _nativeRef, double pitch);

        @Override
        public int pollysdkSetLocalVoiceChanger(int change_type) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceChanger(this.nativeRef, change_type);
        }
        private native int native_pollysdkSetLocalVoiceChanger(long _nativeRef, int change_type);

        @Override
        public int pollysdkSetLocalVoiceReverbPreset(int reverb_preset) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceReverbPreset(this.nativeRef, reverb_preset);
        }
        private native int native_pollysdkSetLocalVoiceReverbPreset(long _nativeRef, int reverb_preset);

        @Override
        public int pollysdkSetLocalVoiceEqualizerPreset(int eq_preset) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceEqualizerPreset(this.nativeRef, eq_preset);
        }
        private native int native_pollysdkSetLocalVoiceEqualizerPreset(long _nativeRef, int eq_preset);

        @Override
        public int pollysdkSetLocalVoiceReverb(int reverb_key, int val) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceReverb(this.nativeRef, reverb_key, val);
        }
        private native int native_pollysdkSetLocalVoiceReverb(long _nativeRef, int reverb_key, int val);

        @Override
        public int pollysdkSetLocalVoiceEqualization(int band_frq, int band_gain) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceEqualization(this.nativeRef, band_frq, band_gain);
        }
        private native int native_pollysdkSetLocalVoiceEqualization(long _nativeRef, int band_frq, int band_gain);

        @Override
        public int pollysdkSetAudioMixingPitch(int pitch) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetAudioMixingPitch(this.nativeRef, pitch);
        }
        private native int native_pollysdkSetAudioMixingPitch(long _nativeRef, int pitch);

        @Override
        public void setAndroidDeviceInfo(String manufacturer, String model) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAndroidDeviceInfo(this.nativeRef, manufacturer, model);
        }
        private native void native_setAndroidDeviceInfo(long _nativeRef, String manufacturer, String model);

        @Override
        public void setPKChannelTs(long timestamp) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPKChannelTs(this.nativeRef, timestamp);
        }
        private native void native_setPKChannelTs(long _nativeRef, long timestamp);

        @Override
        public boolean inChannel() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean comes entirely from native state; Java keeps no copy of whether the
            // channel was joined.
            return native_inChannel(this.nativeRef);
        }
        private native boolean native_inChannel(long _nativeRef);

        @Override
        public HashMap<Short, String> initializeServerConfigCacheDir(String cacheDir) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The map is produced by native code and returned as is, with no copying or wrapping
            // here.
            return native_initializeServerConfigCacheDir(this.nativeRef, cacheDir);
        }
        private native HashMap<Short, String> native_initializeServerConfigCacheDir(long _nativeRef, String cacheDir);

        @Override
        public HashMap<Short, String> renewServerConfigToCache(short configType, String serverConfig) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Same path as initializeServerConfigCacheDir: the config type and string go to native
            // code, and its resulting Short-keyed map is returned directly.
            return native_renewServerConfigToCache(this.nativeRef, configType, serverConfig);
        }
        private native HashMap<Short, String> native_renewServerConfigToCache(long _nativeRef, short configType, String serverConfig);
    }
}
