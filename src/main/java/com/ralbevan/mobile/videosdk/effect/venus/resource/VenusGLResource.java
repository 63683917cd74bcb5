/*
 * Keeps two framebuffers with colour textures, built together by onInit, rebuilt by onResize and
 * freed by onDestroy; the fbo and tex accessors read them, giving -1 for an empty slot.
 */
package com.ralbevan.mobile.videosdk.effect.venus.resource;

import com.ralbevan.mobile.videosdk.render.FrameBuffer;

import java.util.Locale;

import app.log2.Logger;

/**
 * The two framebuffers that the effect engine renders into.
 */
public class VenusGLResource implements GLResource {
    public static final String LOCAL_TAG = "[" + VenusGLResource.class.getSimpleName() + "]";

    /**
     * Slot 0 backs fbo0 and tex0, slot 1 backs fbo1 and tex1; null means not built.
     */
    public FrameBuffer[] mFrameBuffers = new FrameBuffer[2];

    /**
     * Builds both framebuffers at w by h; if either fails, neither is kept.
     */
    @Override
    public boolean onInit(int w, int h) {
        for (int i = 0; i < mFrameBuffers.length; i++) {
            FrameBuffer frameBuffer = new FrameBuffer();
            frameBuffer.init(w, h);
            if (!frameBuffer.isInitialized()) {
                Logger.logError(TAG, LOCAL_TAG + "[onInit] create tex " + i + " fail ! ");
                // Releases any slot already built, such as slot 0 when slot 1 fails, so a failed
                // init leaves both slots null.
                onDestroy();
                return false;
            }
            mFrameBuffers[i] = frameBuffer;
            Logger.logError(TAG, String.format(Locale.ENGLISH, LOCAL_TAG + "[onInit] tex %d %d on %d",
                    frameBuffer.getFboId(), frameBuffer.getFboTexture(), Thread.currentThread().getId()));
        }
        return true;
    }

    @Override
    public int fbo0() {
        return mFrameBuffers[0] != null ? mFrameBuffers[0].getFboId() : -1;
    }

    @Override
    public int tex0() {
        return mFrameBuffers[0] != null ? mFrameBuffers[0].getFboTexture() : -1;
    }

    @Override
    public int fbo1() {
        return mFrameBuffers[1] != null ? mFrameBuffers[1].getFboId() : -1;
    }

    @Override
    public int tex1() {
        return mFrameBuffers[1] != null ? mFrameBuffers[1].getFboTexture() : -1;
    }

    @Override
    public boolean onResize(int w, int h) {
        // Always tears down and rebuilds, even when w and h are unchanged; a failed rebuild leaves
        // both slots empty.
        onDestroy();
        return onInit(w, h);
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < mFrameBuffers.length; i++) {
            if (mFrameBuffers[i] != null) {
                mFrameBuffers[i].release();
                // Nulling the slot makes a later onDestroy or accessor skip it.
                mFrameBuffers[i] = null;
            }
        }
    }
}
