/*
 * Holds one offscreen FrameBuffer sized to the render target and reports its fbo and texture as
 * the first pair, with -1 for the second pair. onInit builds the buffer, onResize releases it and
 * rebuilds it at the new size, and onDestroy releases it. finalize only logs if a buffer is still
 * held when the object is collected.
 */
package com.ralbevan.mobile.videosdk.effect.venus.resource;

import com.ralbevan.mobile.videosdk.render.FrameBuffer;

import java.util.Locale;

import app.log2.Logger;

public class FilterGLResource implements GLResource {
    public static final String LOCAL_TAG = "[" + FilterGLResource.class.getSimpleName() + "]";

    @Override
    public boolean onInit(int w, int h) {
        // The new buffer is kept only if init reports success; on failure it is dropped and
        // mFilterFrameBuffers keeps its previous value.
        FrameBuffer filterTexture = new FrameBuffer();
        filterTexture.init(w, h);

        if (filterTexture.isInitialized()) {
            mFilterFrameBuffers = filterTexture;
            Logger.logError(TAG, String.format(Locale.ENGLISH, LOCAL_TAG + "[onInit] tex %d %d on %d", mFilterFrameBuffers.getFboId(), mFilterFrameBuffers.getFboTexture(), Thread.currentThread().getId()));
            mInited = true;
            return true;
        }
        Logger.logError(TAG, LOCAL_TAG + "[onInit] create tex fail ! ");
        mInited = false;
        return false;
    }

    public boolean isInit() {
        return mInited;
    }

    @Override
    public int fbo0() {
        // -1 means no buffer is held, before onInit or after onDestroy.
        return mFilterFrameBuffers != null ? mFilterFrameBuffers.getFboId() : -1;
    }

    @Override
    public int tex0() {
        return mFilterFrameBuffers != null ? mFilterFrameBuffers.getFboTexture() : -1;
    }

    @Override
    public int fbo1() {
        // The second slot is not used by this resource.
        return -1;
    }

    @Override
    public int tex1() {
        return -1;
    }

    @Override
    public boolean onResize(int w, int h) {
        // Releasing first frees the old buffer before the new one is allocated; if onInit then
        // fails, no buffer remains and mInited is false.
        onDestroy();
        return onInit(w, h);
    }

    @Override
    public void onDestroy() {
        if (mFilterFrameBuffers != null) {
            Logger.logError(TAG, String.format(Locale.ENGLISH, LOCAL_TAG + "[onDestroy] tex %d %d on %d ", mFilterFrameBuffers.getFboId(), mFilterFrameBuffers.getFboTexture(), Thread.currentThread().getId()));
            mFilterFrameBuffers.release();
            // Clearing the field makes repeated onDestroy calls no-ops and makes fbo0 and tex0
            // return -1.
            mFilterFrameBuffers = null;
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Only the handles are logged; nothing is freed here.
        if (mFilterFrameBuffers != null) {
            Logger.logError(TAG, String.format(Locale.ENGLISH, LOCAL_TAG + "[finalize] OpenGL Memory Leak %d %d ", mFilterFrameBuffers.getFboId(), mFilterFrameBuffers.getFboTexture()));
        }
        super.finalize();
    }

    public FrameBuffer mFilterFrameBuffers = null;
    public boolean mInited = false;

}
