/*
 * Wraps an OpenGL ES 2.0 framebuffer object whose color attachment is an RGBA texture of a given
 * size, for off-screen drawing and pixel readback. init creates the FBO and its texture, checks
 * that the FBO is complete, and rebinds whatever framebuffer was bound before. bind saves the
 * current binding in mPreFbo and binds this FBO, and unbind restores the saved one. readPixels and
 * getPixels copy from whichever framebuffer is bound when they are called. drawWithTexture draws
 * the FBO texture into the current target through an RgbaRenderFilter it creates on first use.
 * Every method that touches GL needs a current context on the calling thread.
 */
package com.ralbevan.mobile.videosdk.render;

import android.opengl.GLES20;

import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;

import java.nio.ByteBuffer;

import app.log2.Logger;

public class FrameBuffer {

    public static final String TAG = "FrameBuffer";

    /**
     * These hold GL object names, and 0 means not created; release checks for 0 to skip deleting.
     */
    public int mFbo = 0;
    /**
     * The framebuffer that was bound when bind ran; unbind and release rebind it.
     */
    public int mPreFbo = 0;
    public int mFboTexture = 0;
    public int mDepthBuffer = 0;
    public int mWidth;
    public int mHeight;

    public ByteBuffer mRgbaBuffer;
    public boolean mIsInited = false;
    public boolean mIsBinded = false;

    /**
     * Makes a 16-bit depth renderbuffer of the given size, stores its name in mDepthBuffer and
     * leaves it bound to GL_RENDERBUFFER.
     */
    private int createRenderBuffer(int width, int height) {
        int[] renderBuffers = new int[1];
        //创建一个render buffer对象
        GLES20.glGenRenderbuffers(1, renderBuffers, 0);
        checkGlError("glGenRenderbuffers");
        mDepthBuffer = renderBuffers[0];
        //绑定一个激活的renderbuffer对象
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBuffer);
        checkGlError("glBindRenderbuffer " + mDepthBuffer);
        //创建并初始化了一个renderbuffer对象的数据存储
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        checkGlError("glRenderbufferStorage");
        return renderBuffers[0];
    }

    /**
     * Allocates an RGBA texture with no initial data, linear filtering and clamp-to-edge wrapping,
     * and leaves it bound to GL_TEXTURE_2D on the active unit.
     */
    private int createTexture(int width, int height) {
        int[] textures = new int[1];
        //生成纹理对象并保存名字
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        //绑定纹理对象
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        checkGlError("glBindTexture");

        //在显存创建纹理并传递数据
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("glTexImage2D");

        //设置纹理的放大缩小滤波器
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        //设置纹理的包裹方式
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri");

        return textures[0];
    }

    /**
     * Turns a pending GL error into a RuntimeException that carries op and the error code in hex.
     * It returns quietly on GL_NO_ERROR.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error == GLES20.GL_NO_ERROR) {
            return;
        }
        throw new RuntimeException("GL Operation '" + op + "' caused error "
                + Integer.toHexString(error) + "!");
    }

    /**
     * Returns the name of the framebuffer that is bound now; 0 is the default framebuffer.
     */
    public static int getCurrentFbo() {
        int[] ids = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ids, 0);
        return ids[0];
    }

    /**
     * Every status other than GL_FRAMEBUFFER_COMPLETE ends in a RuntimeException.
     * GL_FRAMEBUFFER_UNSUPPORTED breaks out of the switch and is thrown after it.
     */
    public static void checkFramebufferStatus() {
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            switch (status) {
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                    throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:" + Integer.toHexString(status));
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                    throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:" + Integer.toHexString(status));
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                    throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:" + Integer.toHexString(status));
                case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                    break;
                default:
                    throw new RuntimeException(":" + Integer.toHexString(status));
            }
            throw new RuntimeException("GL_FRAMEBUFFER_UNSUPPORTED:" + Integer.toHexString(status));
        }
    }

    /**
     * Returns false for a non-positive size and true with no changes if already initialized.
     * Otherwise it returns true only when every step succeeds, and it logs a failure rather than
     * throwing it.
     */
    public boolean init(int width, int height) {
        if (width <= 0 || height <= 0)
            return false;
        if (mIsInited) {
            Logger.logInfo(TAG, "already inited");
            return true;
        }

        try {
            // Reads and drops any error left by earlier GL calls, so the checks below report only
            // errors raised here.
            checkGlError("clear");
        } catch (RuntimeException e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(TAG, "clear failed", e);
        }

        mWidth = width;
        mHeight = height;

        // Saved so that the caller's binding is put back on both the success path and the failure
        // path.
        int preFbo = getCurrentFbo();
        try {
            //生成framebuffer的名字，也可以成为id。
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            checkGlError("glGenFramebuffers");

            mFbo = frameBuffers[0];

            //生成一个纹理，并绑定到fbo上
            mFboTexture = createTexture(width, height);

            //绑定一个激活的framebuffer对象
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo);
            checkGlError("glBindFramebuffer");

            //绑定一个纹理到一个激活的framebuffer对象的现有纹理图象，替代原有颜色缓冲区
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFboTexture, 0);
            checkGlError("glFramebufferTexture2D");

            //检查 framebuffer object
            checkFramebufferStatus();

            //切换到之前的FBO
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, preFbo);

            mIsInited = true;
            Logger.logInfo(TAG, " == init ==");
        } catch (RuntimeException e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(TAG, "init failed", e);
            // The caller's binding is restored and mIsInited stays false.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, preFbo);
        }

        return mIsInited;
    }

    /**
     * Returns at once unless initialized, so a second call does nothing. Otherwise it destroys the
     * filter, deletes the FBO and texture, and zeroes their names.
     */
    public void release() {
        Logger.logInfo(TAG, "=== release ===");
        if (!mIsInited) {
            return;
        }
        mIsInited = false;

        // If this FBO is still bound, the saved framebuffer is put back before the FBO is deleted.
        if (mIsBinded && mPreFbo > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPreFbo);
        }

        if (mRenderFilter != null) {
            mRenderFilter.destroy();
            mRenderFilter = null;
        }

        if (mFbo != 0) {
            int[] ids = new int[1];
            ids[0] = mFbo;
            GLES20.glDeleteFramebuffers(1, ids, 0);
            mFbo = 0;
        }
        if (mFboTexture != 0) {
            int[] ids = new int[1];
            ids[0] = mFboTexture;
            GLES20.glDeleteTextures(1, ids, 0);
            mFboTexture = 0;
        }
        mRgbaBuffer = null;
    }

    /**
     * Calls release when the object is collected, then runs the superclass finalizer even if
     * release throws.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public boolean isInitialized() {
        return mIsInited;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getRowStride() {
        // Four bytes per RGBA pixel with no row padding; a width of 1280 gives 5120.
        return (mWidth * 4); // rgba
    }

    /**
     * Fails if not initialized or already bound, so bind and unbind must alternate. The current
     * binding is saved before this FBO replaces it.
     */
    public boolean bind() {
        if (!mIsInited) {
            Logger.logError(TAG, "not init");
            return false;
        }
        if (mIsBinded) {
            Logger.logError(TAG, "already binded. can not bind again");
            return false;
        }

        mPreFbo = getCurrentFbo();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo);

        mIsBinded = true;
        return true;
    }

    /**
     * Works only after a successful bind; it rebinds the saved framebuffer and clears mPreFbo.
     */
    public boolean unbind() {
        if (mIsInited && mIsBinded) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPreFbo);
            mIsBinded = false;
            mPreFbo = 0;
            return true;
        } else {
            Logger.logError(TAG, "invalid status");
            return false;
        }
    }

    /**
     * Blocks until every GL command issued so far on the current context has completed.
     */
    public void waitForFinished() {
        if (!mIsInited) {
            Logger.logError(TAG, "invalid status");
            return;
        }
        GLES20.glFinish();
    }

    public boolean readPixels(byte[] dst) {
        // dst must hold width*height*4 bytes; for 1280x720 that is 3,686,400. GL fills it row by
        // row from the bottom-left corner at (0,0).
        if (dst == null || dst.length < (mWidth * mHeight * 4)) {
            return false;
        }

        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(dst));
        return true;
    }

    public RgbaRenderFilter mRenderFilter;

    public boolean drawWithTexture() {
        return drawWithTexture(false);
    }

    /**
     * isMirror becomes the filter's vertical flip. The target that is bound now is cleared to
     * opaque black, and then the FBO texture is drawn on texture unit 0.
     */
    public boolean drawWithTexture(boolean isMirror) {
        // The filter is built on first use and kept until release. If its init fails it is
        // dropped, so the next call tries again.
        if (mRenderFilter == null) {
            mRenderFilter = new RgbaRenderFilter();
            mRenderFilter.init();
            if (!mRenderFilter.isInitialized()) {
                mRenderFilter = null;
                Logger.logError(TAG, "create RgbaRenderFilter failed");
                return false;
            }
        }

        mRenderFilter.setFlipVertical(isMirror);
        mRenderFilter.useProgram();
        mRenderFilter.setAlpha(1.0f);
        mRenderFilter.setSize(mWidth, mHeight);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTexture);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        int[] textures = new int[1];
        textures[0] = mFboTexture;
        mRenderFilter.draw(textures, null, null, 0);
        mRenderFilter.unUseProgram();
        return true;
    }

    public int getFboId() {
        return mFbo;
    }

    public int getFboTexture() {
        return mFboTexture;
    }

    /**
     * Attaches texture accessSlot as color attachment 0 of the framebuffer bound now and reads it
     * back into rgba. The attachment is not restored here.
     */
    public boolean getPixels(int accessSlot, byte[] rgba) {
        if (rgba == null || rgba.length < (mWidth * mHeight * 4)) {
            return false;
        }

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, accessSlot, 0);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
        return true;
    }
}
