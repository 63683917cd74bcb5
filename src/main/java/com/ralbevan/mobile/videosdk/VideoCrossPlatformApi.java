/*
 * Declares the video session operations that Java code can call: channel state, role, a string
 * config map, listener registration, send frame rate and a channel timestamp. CppProxy routes each
 * one to native code. A CppProxy wraps a nonzero native handle, and every override passes that
 * handle with its arguments to a matching native method, after an assertion that the proxy has not
 * been destroyed. Destruction runs nativeDestroy at most once, whether it is called directly or
 * from finalize(). instance() obtains the object from native code.
 */
package com.ralbevan.mobile.videosdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoCrossPlatformApi {
    
    public abstract boolean inChannel();

    public abstract void preSetJoinChannelInfo(VideoChannelInfo info);


    public abstract void setRole(Role role);

    public abstract void setConfigs(HashMap<String, String> configs);

    public abstract void setMicSeatChangeListener(OnVsMicSeatChangeListener listener);
    
    public abstract void setVideoRoomStatsListener(OnVideoRoomStatsListener listener);

    public abstract void setLocalVideoStatsListener(OnLocalVideoStatsListener listener);

    public abstract double getSendFrameRate();

    public abstract void setPKChannelTs(long timestamp);


    /**
     * Delegates to the native static factory on CppProxy, so native code decides whether each call
     * returns a shared object or a new one.
     */
    public static VideoCrossPlatformApi instance() {
        return CppProxy.instance();
    }

    public static final class CppProxy extends VideoCrossPlatformApi {

        /**
         * Opaque handle to the native object. It is the first argument of every native call and is
         * released by nativeDestroy.
         */
        public final long nativeRef;
        /**
         * Starts false and is set to true once. Its atomic getAndSet decides which caller performs
         * the release.
         */
        public final AtomicBoolean destroyed = new AtomicBoolean(false);

        public CppProxy(long nativeRef) {
            // A zero handle is rejected at construction, so every later native call receives a
            // nonzero reference.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        @Override
        public boolean inChannel() {
            // This check runs only when Java assertions are enabled (-ea); without them the call
            // goes straight to native code. The same pattern is repeated in each override below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_inChannel(this.nativeRef);
        }

        private native boolean native_inChannel(long nativeRef);

        @Override
        public void preSetJoinChannelInfo(VideoChannelInfo info) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_preSetJoinChannelInfo(this.nativeRef, info);
        }

        private native void native_preSetJoinChannelInfo(long nativeRef, VideoChannelInfo info);


        @Override
        public void setRole(Role role) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRole(this.nativeRef, role);
        }

        private native void native_setRole(long nativeRef, Role role);

        @Override
        public void setConfigs(HashMap<String, String> configs) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setConfigs(this.nativeRef, configs);
        }

        private native void native_setConfigs(long nativeRef, HashMap<String, String> configs);

        @Override
        public void setMicSeatChangeListener(OnVsMicSeatChangeListener listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMicSeatChangeListener(this.nativeRef, listener);
        }

        private native void native_setMicSeatChangeListener(long nativeRef, OnVsMicSeatChangeListener listener);

        @Override
        public void setVideoRoomStatsListener(OnVideoRoomStatsListener listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setVideoRoomStatsListener(this.nativeRef, listener);
        }

        private native void native_setVideoRoomStatsListener(long nativeRef, OnVideoRoomStatsListener listener);
        
        @Override
        public void setLocalVideoStatsListener(OnLocalVideoStatsListener listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLocalVideoStatsListener(this.nativeRef, listener);
        }

        private native void native_setLocalVideoStatsListener(long nativeRef, OnLocalVideoStatsListener listener);

        @Override
        public double getSendFrameRate() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSendFrameRate(this.nativeRef);
        }

        private native double native_getSendFrameRate(long nativeRef);

        @Override
        public void setPKChannelTs(long timestamp) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPKChannelTs(this.nativeRef, timestamp);
        }

        private native void native_setPKChannelTs(long nativeRef, long timestamp);

        @Override
        public void finalize() throws Throwable {
            // Runs when the garbage collector finalizes the proxy. The destroyed flag turns this
            // into a no-op if _djinni_private_destroy was already called explicitly.
            _djinni_private_destroy();
            super.finalize();
        }

        public void _djinni_private_destroy() {
            // getAndSet returns the previous value, so only the first caller sees false and calls
            // nativeDestroy, whether that caller is explicit or finalize().
            if (!this.destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        private native void nativeDestroy(long nativeRef);

        public native static VideoCrossPlatformApi instance();
    }
}
