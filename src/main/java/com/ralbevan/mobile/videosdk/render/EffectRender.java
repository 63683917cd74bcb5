/*
 * Runs an off-screen GL pipeline on an OffScreenRenderThread that, per render request, pulls an
 * I420 frame from an IFrameInfoTransfer and converts it to RGB in a framebuffer. It then
 * optionally applies a beauty LUT, a filter LUT and the EffectHelloSpi texture pass, draws the
 * result into an output framebuffer and reads it back as RGBA. The RGBA is converted into the
 * frame's data and the frame is pushed back. With PBO readback the output lags one frame, so a
 * cached frame is pushed in place of the current one. Setters on caller threads store requested
 * LUT styles and queue GL work onto the render thread. init must run before requestRender, and
 * release stops and joins the thread.
 */
package com.ralbevan.mobile.videosdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.ralbevan.mobile.videosdk.AutoToucherWrapper;
import com.ralbevan.mobile.videosdk.ISenseARHandler;
import com.ralbevan.mobile.videosdk.RenderStatusCallback;
import com.ralbevan.mobile.videosdk.effect.EffectHelloSpi;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusInitCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusLoadCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusUnloadCallback;
import com.ralbevan.mobile.videosdk.filter.FilterBase;
import com.ralbevan.mobile.videosdk.filter.LutEffect;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.filter.YuvRenderFilter;
import com.ralbevan.mobile.videosdk.utils.CipherUtil;
import com.ralbevan.mobile.videosdk.utils.OpenGLUtils;
import com.ralbevan.mobile.videosdk.utils.VideoCipherProvider;

import java.nio.ByteBuffer;
import java.util.Locale;

import app.log2.Logger;
import app.beautify.BeautifyConfig;
import app.audio2.MediaUtil;

/**
 * The render thread calls onInit, onRenderFrame and onRelease on its own thread, so every GL
 * resource field below is touched only from those callbacks or from tasks queued to that thread.
 */
public class EffectRender implements OffScreenRenderThread.onFrameRenderInterface {
    public static final String TAG = "EffectRender";

    public static final boolean DEFAULT_ENABLE_GLES30 = true;
    /**
     * PBO readback also needs mGLES30Enabled, which is only true when the thread actually created
     * a GLES 3.0 context.
     */
    public static final boolean DEFAULT_READ_BY_PBO = DEFAULT_ENABLE_GLES30;

    public OffScreenRenderThread mOffScreenRenderThread;
    public IFrameInfoTransfer mFrameInfoTransfer = null;

    /** 是否已经初始化 */
    public boolean mIsInited;

    /**
     * -1 means no frame has been sized yet, so the first frame with a real size takes the resize
     * branch in onRenderFrame and creates the size-dependent resources.
     */
    public int mWidth = -1;
    public int mHeight = -1;
    /**
     * Holds the frame whose pixels sit in a PBO and have not been read yet; onRenderFrame swaps it
     * with the current frame so the pushed frame is the one whose pixels were just read.
     */
    public FrameInfo mCachedFrameInfo = null;

    /** YUV渲染时的临时Buffer */
    public byte[] mYData, mUData, mVData;

    /**
     * Y, U and V plane textures; -1 marks planes not uploaded yet, and onRelease deletes all three
     * only when the first is not -1.
     */
    public int[] mYuvTextureIds;
    /**
     * renderYuvFrame picks BT.709 when index 0 is 1 and BT.601 otherwise, and full range when
     * index 1 is non-zero; onInit sets {0, 1}, which gives BT.601 full range.
     */
    public int[] mColorSpec;    // 颜色空间，包括颜色映射矩阵(BT.601, BT.709)和颜色范围(Full range, Video range)
    /**
     * Target of the YUV-to-RGB pass; its texture is the input to doEffectRender.
     */
    public FrameBuffer mPreFramebuffer;
    /**
     * Receives the final image and is the source of every pixel readback.
     */
    public FrameBuffer mOutFramebuffer;
    /**
     * Stays false when the double pixel buffer cannot be created, so readback falls back to
     * synchronous readPixels.
     */
    public boolean mUsedPBO = false;   // 初始化的时候填写，用于记录是否使用PBO方式读取RGBA
    /**
     * Sized width * height * 4 in createGLResourceSize; it is also the image handed to basic face
     * counting in getFaceNumRender.
     */
    public byte[] mRgbaData;   // RGBA数据

    public YuvRenderFilter mYuvRender = null;
    public RgbaRenderFilter mRgbaRenderFilter = null;

    /****************  美颜  ***************/
    public boolean mEnableBeautify = false;
    /**
     * Render targets for the two LUT passes, created lazily at frame size and released on every
     * resize.
     */
    public FrameBuffer mBeautyFramebuffer;
    public FrameBuffer mFilterFramebuffer;
    public LutEffect mBeautyLutEffect;
    public LutEffect mFilterLutEffect;

    /**
     * Cached results of createFaceBeautifyResource; while true, doEffectRender skips the creation
     * check.
     */
    public boolean mBeautyResCreated = false;
    public boolean mFilterResCreated = false;
    /**
     * GL texture ids of the loaded LUT images; -1 means no texture exists.
     */
    public int mBeautyLutTextureId = -1;
    public int mFilterLutTextureId = -1;

    /**
     * The requested styles are written on the caller thread by updateLutParam and read by the
     * enable checks.
     */
    public ToBFilterData mBeautyStyle = new ToBFilterData();
    public ToBFilterData mFilterStyle = new ToBFilterData();
    /**
     * The applied styles are written only inside the queued render-thread task; the path in each
     * one decides whether a new LUT image must be loaded, and its progress sets the pass
     * intensity.
     */
    public ToBFilterData mCurrentBeautyStyle = new ToBFilterData();
    public ToBFilterData mCurrentFilterStyle = new ToBFilterData();
    /**
     * Receives the LUT load outcome under parameter index 3 with the first filter load key:
     * "succ", "failed" or "nullPath".
     */
    public final BeautifyConfig mBeautifyReportInfo = BeautifyConfig.getInstance();

    /****************  SenseAR  ***************/
    public Object mSenseARLock = new Object();
    /**
     * mSenseARLock guards mSenseARHandler; mVenusLock is held around the render-thread calls into
     * mEffectHelloSpi.
     */
    public Object mVenusLock = new Object();
    public ISenseARHandler mSenseARHandler = null;

    /****************  Venus  ***************/
    public EffectHelloSpi mEffectHelloSpi = null;
    /**
     * Single callback instances are reused for every init, load and unload request, so each holds
     * only the most recent result.
     */
    public final EffectVenusInitCallback mVenusInitCallback = new EffectVenusInitCallback();
    public final EffectVenusLoadCallback mVenusLoadCallback = new EffectVenusLoadCallback();
    public final EffectVenusUnloadCallback mVenusUnLoadCallback = new EffectVenusUnloadCallback();
    public boolean mNeedMirrored = false;

    /** 是否已经渲染了第一帧, 仅在使用PBO的情况下有效 */
    public boolean mFirstFrameRendered = false;
    /**
     * Records the two flags reported at engine init; enableVenusEngine asks for init again until
     * both are true.
     */
    public static class EffectVenusInitCallback implements IVenusInitCallback{
        public boolean ismEnableVenus = false;
        public boolean ismEnableBvt = false;

        private EffectVenusInitCallback() {}

        @Override
        public void onInitDone(boolean enableVenus, boolean evableBvt) {
            this.ismEnableVenus = enableVenus;
            this.ismEnableBvt = evableBvt;
        }
    }

    /**
     * Keeps the result and trigger flags of the latest material load.
     */
    public static class EffectVenusLoadCallback implements IVenusLoadCallback {
        public boolean mLoadResult = false;
        public int mTriggerFlags = -1;

        private EffectVenusLoadCallback() {}

        @Override
        public void onLoadDone(boolean loadResult, int triggerFlags) {
            mLoadResult = loadResult;
            mTriggerFlags = triggerFlags;
        }
    }
    /**
     * Keeps the result of the latest material unload.
     */
    public static class EffectVenusUnloadCallback implements IVenusUnloadCallback {
        public boolean mResult = false;

        private EffectVenusUnloadCallback() {}

        @Override
        public void onUnloadDone(boolean result) {
            mResult = result;
        }
    }

    /**
     * Copied from the render thread in onInit; together with DEFAULT_READ_BY_PBO it decides
     * whether PBO readback is attempted.
     */
    public boolean mGLES30Enabled = false;
    /**
     * Two pixel buffers used alternately: each frame starts an asynchronous read into one and
     * reads back the other, which holds the previous frame.
     */
    public DoublePixelBuffer mDoublePixelBuffer;
    /**
     * While true, each successful readback is checked for an all-black image and YUV conversion is
     * skipped; it turns false at the first non-black frame and is set true again in onInit.
     */
    public boolean mNeedTestBlackFrame = true;

    /**
     * pullFrame supplies the next input on the render thread, and pushFrame takes back the
     * processed frame, whose data has been overwritten with the converted image.
     */
    public interface IFrameInfoTransfer {
        FrameInfo pullFrame();

        void pushFrame(FrameInfo frameInfo);

        void onSkiped();
    }

    public EffectRender() {

    }

    /**
     * A second call returns true at once and ignores its new arguments; the method returns true on
     * every path. The cipher provider is registered before the thread starts because LUT bitmaps
     * are decoded through CipherUtil.
     */
    public boolean init(IFrameInfoTransfer frameInfoTransfer, RenderStatusCallback callback, boolean useGLES30) {
        if (mIsInited) {
            return true;
        }

        CipherUtil.init(new VideoCipherProvider());

        mFrameInfoTransfer = frameInfoTransfer;
        mOffScreenRenderThread = new OffScreenRenderThread(this, true, useGLES30);
        mOffScreenRenderThread.setRenderStatusCallback(callback);
        mOffScreenRenderThread.launch();
        mIsInited = true;
        return true;
    }

    /**
     * Stops the render thread and waits for it to end, then drops the transfer. Only isDestroy
     * clears the LUT styles and sticker state; without it the requested styles survive a later
     * init.
     */
    public void release(boolean isDestroy) {
        Logger.logInfo(TAG, "release");
        if (!mIsInited) {
            return;
        }

        if (mOffScreenRenderThread != null) {
            mOffScreenRenderThread.stopRunning();
            try {
                // An interrupted join is only printed, and teardown continues.
                mOffScreenRenderThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mOffScreenRenderThread = null;
        }

        mIsInited = false;
        mNeedMirrored = false;
        mFrameInfoTransfer = null;

        if (isDestroy) {
            clearLutBeautifyParams();
        }

    }

    /**
     * Gates only the beauty LUT; isLutFilterEnabled does not check this flag.
     */
    public void enableLutBeautify(boolean enable) {
        Logger.logInfo(TAG, "enableLutBeautify " + enable);
        mEnableBeautify = enable;
    }

    /**
     * Records the requested style at once, then queues a render-thread task that loads the LUT
     * image when its path differs from the applied one. For example, FILTER with "a.png" and level
     * 60 sets mFilterStyle to that path and progress; the task sees the applied path "" differ,
     * creates the texture and enables the pass. A NONE_TYPE request is dropped.
     */
    public void updateLutParam(final lutProcessType type, final String path, final int level) {
        final ToBFilterData fTmpFilterStyle;
        final ToBFilterData fTmpCurrentFilterStyle;
        final int finalTmpLutTextureId;
        switch (type) {
            case FACE_BEAUTIFY:
                fTmpFilterStyle = mBeautyStyle;
                fTmpCurrentFilterStyle = mCurrentBeautyStyle;
                // The texture id is captured at call time, so the task decides between create and
                // update by the id as it was when the request was made.
                finalTmpLutTextureId = mBeautyLutTextureId;
                break;
            case FILTER:
                fTmpFilterStyle = mFilterStyle;
                fTmpCurrentFilterStyle = mCurrentFilterStyle;
                finalTmpLutTextureId = mFilterLutTextureId;
                break;
            default:
                return;
        }

        // The request is stored even without a render thread, but no texture is loaded until a
        // later call queues a task.
        fTmpFilterStyle.setFilterData(type, path, level);

        final OffScreenRenderThread offScreenRenderThread = mOffScreenRenderThread;
        if (offScreenRenderThread == null) {
            return;
        }

        offScreenRenderThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Reload happens only on a path change. The applied path starts as "" rather than
                // null, so the first request always enters, and repeating the same path only
                // updates progress.
                if ((fTmpCurrentFilterStyle.mLutImgPath != null)
                        && (!fTmpCurrentFilterStyle.mLutImgPath.equals(path))) {
                    // The requested style is marked disabled while loading, so the enable checks
                    // stay false if the load fails.
                    fTmpFilterStyle.mLutEnabled = false;

                    if (path != null) {
                        if (finalTmpLutTextureId == -1) {
                            // On create failure the applied style is left unchanged, so a later
                            // request with the same path tries again.
                            if (!createTextureForLutImage(type, path)) {
                                mBeautifyReportInfo.setParam(
                                        3, BeautifyConfig.filterLoadKeys[0], "failed");
                                return;
                            }
                        } else {
                            if (!updateTextureData(type, path)) {
                                // On update failure the applied style still takes the new path
                                // with the pass disabled, so repeating that path does not retry
                                // the upload.
                                fTmpCurrentFilterStyle.copyFilterData(fTmpFilterStyle);
                                fTmpCurrentFilterStyle.mLutImgPath = path;
                                mBeautifyReportInfo.setParam(
                                        3, BeautifyConfig.filterLoadKeys[0], "failed");
                                return;
                            }
                        }

                        mBeautifyReportInfo.setParam(3, BeautifyConfig.filterLoadKeys[0], "succ");

                        fTmpFilterStyle.mLutEnabled = true;
                        Logger.logInfo(TAG, "LutProcessType: " + fTmpFilterStyle.mLutProcessType
                                + " , updateLutImgPath: " + fTmpFilterStyle.mLutImgPath);
                    }

                    // The copy includes mLutEnabled, so the applied style shares the requested
                    // style's enabled state.
                    fTmpCurrentFilterStyle.copyFilterData(fTmpFilterStyle);
                    fTmpCurrentFilterStyle.mLutImgPath = path;

                    // A null path is stored as "" so the null check above keeps working and any
                    // later real path counts as a change.
                    if (fTmpCurrentFilterStyle.mLutImgPath == null) {
                        fTmpCurrentFilterStyle.mLutImgPath = "";
                        mBeautifyReportInfo.setParam(3, BeautifyConfig.filterLoadKeys[0], "nullPath");
                    }

                }

                // Progress is taken from the requested style as it is when the task runs, so level
                // changes apply without reloading the image.
                if (fTmpCurrentFilterStyle.mProgress != fTmpFilterStyle.mProgress) {
                    fTmpCurrentFilterStyle.mProgress = fTmpFilterStyle.mProgress;
                }

            }
        });
    }

    /**
     * Creates the engine once, only when a context is given, and repeats the init request while
     * either callback flag is still false. The log shows whichever flags the callback has recorded
     * so far.
     */
    public void enableVenusEngine(Context context, String licenceUri, String licenceKey) {
        if (mEffectHelloSpi == null && context != null) {
            mEffectHelloSpi = new EffectHelloSpi(context);
        }

        if ((!mVenusInitCallback.ismEnableVenus || !mVenusInitCallback.ismEnableBvt) && mEffectHelloSpi != null) {
            mEffectHelloSpi.initVenusEngine(mVenusInitCallback, context, "", licenceUri, licenceKey);
        }

        Logger.logInfo(TAG, "mVenusInitCallback, ismEnableVenus:" + mVenusInitCallback.ismEnableVenus
                + " ,ismEnableBvt: " + mVenusInitCallback.ismEnableBvt);
    }

    /**
     * Calls here and in the next three methods do nothing until enableVenusEngine has created the
     * engine.
     */
    public void setFaceliftLevel(int type, int value) {
        if (mEffectHelloSpi != null) {
            mEffectHelloSpi.setFaceliftLevel(type, value);
        }
    }

    public void loadStickerMaterial(String dir) {
        if (mEffectHelloSpi != null) {
            Logger.logInfo("loadStickerMaterial", "materialDir:" + dir);
            mEffectHelloSpi.loadMaterial(dir, mVenusLoadCallback);
        }
    }

    public void unloadMaterial() {
        if (mEffectHelloSpi != null) {
            mEffectHelloSpi.unloadMaterial(mVenusUnLoadCallback);
        }
    }

    public boolean isEffectHelloEnabled() {
        return mEffectHelloSpi != null && mEffectHelloSpi.isWorking();
    }

    /**
     * The pass runs only when globally enabled, the requested style loaded successfully, the
     * progress is above 0 and the path is not null; a level of 0 therefore turns the pass off
     * without unloading the texture.
     */
    public boolean isLutBeautifyEnabled() {
        return this.mEnableBeautify
                && mBeautyStyle.mLutEnabled
                && mBeautyStyle.mProgress > 0
                && mBeautyStyle.mLutImgPath != null;
    }

    public boolean isLutFilterEnabled() {
        return mFilterStyle.mLutEnabled
                && mFilterStyle.mProgress > 0
                && mFilterStyle.mLutImgPath != null;
    }

    /**
     * The lock keeps the render thread's isSenseARWorking and releaseSenseARResource from seeing a
     * handler that is swapped midway.
     */
    public void setSenseARHandler(ISenseARHandler senseARHandler) {
        Logger.logInfo(TAG, "setSenseARHandler. handler = " + senseARHandler);
        synchronized (mSenseARLock) {
            mSenseARHandler = senseARHandler;
        }
    }

    /**
     * The task is silently dropped when no render thread exists.
     */
    public void runOnRenderThread(Runnable task) {
        Logger.logInfo(TAG, "runOnRenderThread");
        if (mOffScreenRenderThread != null) {
            mOffScreenRenderThread.queueEvent(task);
        }
    }

    /**
     * True only when the thread is running and at least one of the four effects is active.
     */
    public boolean isEffectRenderWorking() {
        return mOffScreenRenderThread != null
                && mOffScreenRenderThread.isWorking()
                && (isLutBeautifyEnabled() || isLutFilterEnabled() || isSenseARWorking() || isEffectHelloEnabled());
    }

    /**
     * The value is passed only to the EffectHelloSpi texture pass, and release resets it to false.
     */
    public void setImageMirrored(boolean mirrored) {
        this.mNeedMirrored = mirrored;
    }

    public void requestRender() {
        if (!mIsInited) {
            Logger.logError(TAG, "not init");
            return;
        }

        // The thread responds by calling onRenderFrame on itself.
        mOffScreenRenderThread.requestRender();
    }

    /**
     * Called on the render thread once its context exists. If either filter fails to initialize,
     * setup stops before the texture ids and color spec are assigned.
     */
    @Override
    public void onInit(boolean gles30Enabled) {
        Logger.logInfo(TAG, "onInit. GL30enabled = " + gles30Enabled);
        mGLES30Enabled = gles30Enabled;

        mYuvRender = new YuvRenderFilter(true);
        mYuvRender.init();
        if (!mYuvRender.isInitialized()) {
            Logger.logError(TAG, "Failed to initialize yuv filter");
            return;
        }

        mRgbaRenderFilter = new RgbaRenderFilter(true);
        mRgbaRenderFilter.init();
        if (!mRgbaRenderFilter.isInitialized()) {
            Logger.logError(TAG, "failed to initialize RgbaRenderFilter");
            return;
        }

        mYuvTextureIds = new int[]{-1, -1, -1};
        mColorSpec = new int[]{0, 1};

        // Each new context starts by testing for black frames again.
        mNeedTestBlackFrame = true;

        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onRelease() {
        Logger.logInfo(TAG, "onRelease");

        // Texture and buffer fields are nulled after release so a later onInit and the next
        // frame's resize start from scratch.
        if (mYuvTextureIds != null && mYuvTextureIds[0] != -1) {
            GLES20.glDeleteTextures(3, mYuvTextureIds, 0);
            mYuvTextureIds = null;
        }

        if (mYuvRender != null) {
            mYuvRender.destroy();
            mYuvRender = null;
        }

        if (mRgbaRenderFilter != null) {
            mRgbaRenderFilter.destroy();
            mRgbaRenderFilter = null;
        }

        if (mPreFramebuffer != null) {
            mPreFramebuffer.release();
            mPreFramebuffer = null;
        }

        if (mOutFramebuffer != null) {
            mOutFramebuffer.release();
            mOutFramebuffer = null;
        }

        if (mDoublePixelBuffer != null) {
            mDoublePixelBuffer.release();
            mDoublePixelBuffer = null;
        }

        mUsedPBO = false;
        mFirstFrameRendered = false;

        mCachedFrameInfo = null;

        mVData = null;
        mUData = null;
        mYData = null;

        mRgbaData = null;

        // LUT effects, LUT textures and SenseAR resources are released here on the GL thread; the
        // Venus release runs under mVenusLock so it cannot overlap a processWithTexture call.
        releaseFaceBeautifyResource();
        releaseSenseARResource();

        synchronized (mVenusLock) {
            if (mEffectHelloSpi != null) {
                mEffectHelloSpi.releaseRenderResource();
            }
        }

        // Resetting the size forces the next rendered frame to recreate the size-dependent
        // resources.
        mWidth = mHeight = -1;
    }

    /** 在渲染线程中每次调用requestRender()时触发 */
    @Override
    public void onRenderFrame() {
        // Each call converts one pulled frame, applies the enabled effects, reads the result back
        // and pushes one frame out, except the PBO priming frame, which is only cached.
        boolean needRenderEffect;

        FrameInfo frameInfo = null;
        if (mFrameInfoTransfer != null) {
            frameInfo = mFrameInfoTransfer.pullFrame();
        }

        // With no frame, nothing is drawn and nothing is pushed.
        if (frameInfo == null) {
            Logger.logError(TAG, "can not pull frame");
            return;
        }

        int w = frameInfo.width;
        int h = frameInfo.height;
        byte[] byteData = frameInfo.data;

        // A size change, for example 1280x720 to 720x1280, rebuilds both framebuffers, the PBO
        // pair, the plane and RGBA arrays and, through releaseFaceBeautifyFramebuffers, the LUT
        // render targets.
        if (w != mWidth || h != mHeight) {
            Logger.logError(TAG, String.format(Locale.ENGLISH, "[onRenderFrame] resize (%d,%d)->(%d,%d)",
                    mWidth, mHeight, w, h));

            destroyGlResourceSize();
            createGLResourceSize(w, h);

            mWidth = w;
            mHeight = h;
        }

        // Re-arms PBO priming, so the next readback again starts with a skipped frame.
        if (frameInfo.changeRenderAndCpu) {
            mFirstFrameRendered = false;
        }

        GLES20.glViewport(0, 0, w, h);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        /*
         * 初步渲染（YUV -> RGB）
         * */
        mPreFramebuffer.bind();
        YuvRenderFilter renderFilter = mYuvRender;
        renderYuvFrame(renderFilter, byteData, w, h, 1.0f, mColorSpec);
        mPreFramebuffer.unbind();

        // doEffectRender hands back its input texture when no pass ran, so a different id means at
        // least one effect drew into its own target.
        int oldFboId = mPreFramebuffer.getFboTexture();
        int fboId = doEffectRender(oldFboId, frameInfo);
        needRenderEffect = fboId != oldFboId;

        /*
         * 截图（到RGBA）
         * */
        boolean readOk = false;

        mOutFramebuffer.bind();
        if (needRenderEffect) {
            drawWithTexture(fboId);
        } else {
            // Without effects, the pre framebuffer's own texture is copied into the output
            // framebuffer.
            mPreFramebuffer.drawWithTexture(true);
        }
        // With PBO, binding the pixel buffer while the output framebuffer is bound starts an
        // asynchronous read of this frame; otherwise the pixels are read synchronously into
        // mRgbaData.
        if (mUsedPBO) {
            mDoublePixelBuffer.bind();
        } else {
            readOk = mOutFramebuffer.readPixels(mRgbaData);
        }
        mOutFramebuffer.unbind();

        if (mUsedPBO) {
            mDoublePixelBuffer.unbind();
            // The first PBO frame has no earlier read to collect, so it is only cached and nothing
            // is pushed; any frame cached before is replaced here without being pushed.
            if (!mFirstFrameRendered) {
                mFirstFrameRendered = true;
                mDoublePixelBuffer.swap();
                mCachedFrameInfo = frameInfo;
                // 第一帧跳过
                Logger.logInfo(TAG, "skip first frame");
                return;
            }
            // This read returns the previous frame's pixels from the other buffer, and the swap
            // makes the buffer just filled the next one to be read.
            readOk = mDoublePixelBuffer.readPixels(mRgbaData);
            mDoublePixelBuffer.swap();
        }

        // 使用PBO时读到的是上一帧的像素，因此输出缓存的上一帧，并缓存当前帧
        if (mCachedFrameInfo != null) {
            // Without PBO the cache stays null, so the current frame itself is output.
            FrameInfo cachedFrameInfo = mCachedFrameInfo;
            mCachedFrameInfo = frameInfo;
            frameInfo = cachedFrameInfo;
        } else {
            if (mUsedPBO) {
                Logger.logError(TAG, "can not get mCachedFrameInfo");
            }
        }

        // On a failed read the frame is still pushed, carrying its data as pulled.
        if (readOk) {
            if (mNeedTestBlackFrame) {
                mNeedTestBlackFrame = detectBlackFrame(mRgbaData);
                Logger.logInfo(TAG, "mNeedTestBlackFrame = " + mNeedTestBlackFrame);
            }
            if (!mNeedTestBlackFrame) {
                // The converted image is written into the data array of the frame about to be
                // pushed, using the current frame's width as the row stride.
                AutoToucherWrapper.bigo_rgbaToYuv420(frameInfo.data, ByteBuffer.wrap(mRgbaData), w, h, w, 601);
            }
        } else {
            Logger.logError(TAG, "read pixel failed");
        }

        if (mFrameInfoTransfer != null) {
            mFrameInfoTransfer.pushFrame(frameInfo);
        }
    }

    /**
     * Returns -1 without an engine, the advanced count while the texture pass is active, otherwise
     * a basic count on the last RGBA readback, or 0 before any frame has set a size.
     */
    public int getFaceNumRender() {
        if (mEffectHelloSpi == null) {
            return -1;
        }

        if (isEffectHelloEnabled()) {
            return mEffectHelloSpi.getFaceNumAdvanced();
        }

        if (mWidth > 0 && mHeight > 0) {
            return mEffectHelloSpi.getFaceNumBasis(mWidth, mHeight, 0, mRgbaData);
        } else {
            return 0;
        }
    }

    /**
     * Counts faces on caller-supplied data with the same -1 and 0 results as getFaceNumRender.
     */
    public int getFaceNumNone(int videoWidth, int videoHeight, int stride, byte[] videoData) {
        if (mEffectHelloSpi == null) {
            return -1;
        }
        if (videoWidth > 0 && videoHeight > 0) {
            return mEffectHelloSpi.getFaceNumBasis(videoWidth, videoHeight, stride, videoData);
        } else {
            return 0;
        }
    }

    /**
     * One LUT style. Progress is divided by 100 for the pass intensity, so 50 gives 0.5.
     */
    public class ToBFilterData {
        public lutProcessType mLutProcessType = lutProcessType.NONE_TYPE;
        public String mLutImgPath = "";
        public int mProgress = 0;
        public boolean mLutEnabled = false;

        /**
         * Leaves mLutEnabled untouched; only the render-thread task and copyFilterData change it.
         */
        public void setFilterData(lutProcessType lutProcessType, String lutImgPath, int progress) {
            this.mLutProcessType = lutProcessType;
            this.mLutImgPath = lutImgPath;
            this.mProgress = progress;
        }

        /**
         * Copies all four fields, including the enabled flag.
         */
        public void copyFilterData(ToBFilterData filterData) {
            this.mLutProcessType = filterData.mLutProcessType;
            this.mLutImgPath = filterData.mLutImgPath;
            this.mProgress = filterData.mProgress;
            this.mLutEnabled = filterData.mLutEnabled;
        }

        /**
         * Restores defaults with an empty path rather than null, keeping the path comparison in
         * updateLutParam valid.
         */
        public void clear() {
            mLutProcessType = lutProcessType.NONE_TYPE;
            mLutImgPath = "";
            mProgress = 0;
            mLutEnabled = false;
        }
    }

    /**
     * NONE_TYPE is the default style type, and updateLutParam returns at once for it.
     */
    public enum lutProcessType {
        FACE_BEAUTIFY, FILTER, NONE_TYPE
    }

    /**
     * Decodes the LUT image through CipherUtil and uploads it, passing the current id so
     * OpenGLUtils.loadTexture can reuse it. The stored id is whatever loadTexture returns, and
     * success means that id is not -1.
     */
    private boolean createTextureForLutImage(lutProcessType type, String lutImgPath) {
        if (lutImgPath == null) {
            return false;
        }

        Bitmap bitmap = CipherUtil.getDecodeBitmap(lutImgPath);

        if (bitmap == null) {
            return false;
        }

        if (type == lutProcessType.FACE_BEAUTIFY) {
            mBeautyLutTextureId = OpenGLUtils.loadTexture(bitmap, mBeautyLutTextureId);
            return mBeautyLutTextureId != -1;
        } else if (type == lutProcessType.FILTER) {
            mFilterLutTextureId = OpenGLUtils.loadTexture(bitmap, mFilterLutTextureId);
            return mFilterLutTextureId != -1;
        }

        return false;
    }

    /**
     * Uploads a new image into an existing LUT texture instead of creating one; it fails for a
     * null path, an undecodable image, a negative id or NONE_TYPE.
     */
    private boolean updateTextureData(lutProcessType type, String lutImgPath) {
        if (lutImgPath == null) {
            return false;
        }

        Bitmap bitmap = CipherUtil.getDecodeBitmap(lutImgPath);

        if (bitmap == null) {
            return false;
        }

        switch (type) {
            case FACE_BEAUTIFY:
                if (mBeautyLutTextureId < 0) {
                    return false;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBeautyLutTextureId);
                break;
            case FILTER:
                if (mFilterLutTextureId < 0) {
                    return false;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterLutTextureId);
                break;
            case NONE_TYPE:
                return false;
        }

        // Level 0 with no border, and the texture is left bound to GL_TEXTURE_2D afterwards.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    /* ======================================================================
     *                             Other Module
     *
     */
    private void clearLutBeautifyParams() {
        // Runs from release(true) on the caller thread after the render thread has been joined. It
        // resets all four styles to defaults, unloads any sticker material and sets facelift type
        // 0 to level 0.
        Log.i(TAG, "clearLutBeautifyParams");

        mEnableBeautify = false;
        mBeautyStyle.clear();
        mFilterStyle.clear();
        mCurrentBeautyStyle.clear();
        mCurrentFilterStyle.clear();

        unloadMaterial();
        setFaceliftLevel(0, 0);
    }

    /* ======================================================================
     *                             Render
     *
     */
    private void createGLResourceSize(int width, int height) {
        // If either framebuffer fails, the method returns before the PBO and the plane arrays are
        // allocated for the new size.
        mPreFramebuffer = createFramebuffer(width, height);
        mOutFramebuffer = createFramebuffer(width, height);
        if (mPreFramebuffer == null || mOutFramebuffer == null) {
            Logger.logError(TAG, "init frameBuffer failed");
            return;
        }

        // A PBO creation failure leaves mUsedPBO false and readback falls back to readPixels.
        if (mGLES30Enabled && DEFAULT_READ_BY_PBO) {
            mDoublePixelBuffer = createDoublePixelBuffer(width, height);
            mUsedPBO = mDoublePixelBuffer != null;
            Logger.logError(TAG, "use PBO = " + mUsedPBO);
        }

        // I420 plane sizes: at 1280x720 the Y array is 921600 bytes, U and V are 230400 each, and
        // RGBA is 3686400.
        mYData = new byte[width * height];
        mUData = new byte[width * height / 4];
        mVData = new byte[width * height / 4];
        mRgbaData = new byte[width * height * 4];

        // A new size invalidates the PBO contents, so readback primes again.
        mFirstFrameRendered = false;
    }

    /**
     * The fields are not nulled here because createGLResourceSize replaces them right after in
     * onRenderFrame; the LUT render targets and their created flags are cleared so effects are
     * rebuilt at the new size.
     */
    private void destroyGlResourceSize() {
        if (mPreFramebuffer != null) {
            mPreFramebuffer.release();
        }
        if (mOutFramebuffer != null) {
            mOutFramebuffer.release();
        }
        if (mDoublePixelBuffer != null) {
            mDoublePixelBuffer.release();
        }
        releaseFaceBeautifyFramebuffers();
    }

    /**
     * Splits the I420 frame into planes, uploads them, and draws with the color matrix and offset
     * chosen from colorSpec into whatever framebuffer is bound.
     */
    private void renderYuvFrame(YuvRenderFilter filter, byte[] byteData, int w, int h,
                                float alpha, int[] colorSpec) {
        filter.useProgram();
        filter.setAlpha(alpha);
        filter.setSize(w, h);

        // 将 I420 数据拆分为 Y、U、V 三个平面
        System.arraycopy(byteData, 0, mYData, 0, w * h);
        // U starts after the w*h luma bytes and V after another quarter; for a 4x2 frame Y is
        // bytes 0 to 7, U is 8 and 9, and V is 10 and 11, since 4*2*5/4 = 10.
        System.arraycopy(byteData, w * h, mUData, 0 , w * h / 4);
        System.arraycopy(byteData, w * h * 5 / 4, mVData, 0, w * h / 4);

        // The returned ids are stored for the next frame and for deletion in onRelease.
        mYuvTextureIds = MediaUtil.uploadYuvTextures(mYData, mUData, mVData, w, h, mYuvTextureIds);
        float[] colorSpecMat;
        float[] colorOffset;
        if (colorSpec[0] == 1) {
            if (colorSpec[1] != 0) {
                colorSpecMat = FilterBase.colorMatBt709Fullrange;
                colorOffset = FilterBase.colorOffsetFullRange;
            } else {
                colorSpecMat = FilterBase.colorMatBt709Videorange;
                colorOffset = FilterBase.colorOffsetVideoRange;
            }
        } else {
            if (colorSpec[1] != 0) {
                colorSpecMat = FilterBase.colorMatBt601Fullrange;
                colorOffset = FilterBase.colorOffsetFullRange;
            } else {
                colorSpecMat = FilterBase.colorMatBt601Videorange;
                colorOffset = FilterBase.colorOffsetVideoRange;
            }
        }
        filter.draw(mYuvTextureIds, colorOffset, colorSpecMat, 0);

        filter.unUseProgram();
    }

    /**
     * Chains the beauty LUT, then the filter LUT, then the EffectHelloSpi pass, each taking the
     * previous texture. LUT resources are created lazily on the first frame that needs them. If a
     * native call is missing, the error is printed and the texture reached so far is returned.
     */
    private int doEffectRender(int textureId, FrameInfo frameInfo) {

        try {
            boolean lutBeautifyEnabled = isLutBeautifyEnabled();
            if (lutBeautifyEnabled) {
                if (mBeautyResCreated
                        || createFaceBeautifyResource(lutProcessType.FACE_BEAUTIFY, frameInfo.width, frameInfo.height)) {
                    // Intensity uses the applied style's progress, so 80 gives 0.8.
                    mBeautyLutEffect.setIntensity(mCurrentBeautyStyle.mProgress / 100f);
                    Logger.logInfo("test", "[EffectRender] process beauty lut effect. strength = " + mCurrentBeautyStyle.mProgress);
                    textureId = mBeautyLutEffect.processEffect(
                            textureId,
                            mBeautyLutTextureId,
                            frameInfo.width,
                            frameInfo.height,
                            mBeautyFramebuffer.getFboId(),
                            mBeautyFramebuffer.getFboTexture()
                    );
                }
            }

            boolean lutFilterEnabled = isLutFilterEnabled();
            if (lutFilterEnabled) {
                if (mFilterResCreated
                        || createFaceBeautifyResource(lutProcessType.FILTER, frameInfo.width, frameInfo.height)) {
                    mFilterLutEffect.setIntensity(mCurrentFilterStyle.mProgress / 100f);
                    Logger.logInfo("test", "[EffectRender] process filter lut effect. strength = " + mCurrentFilterStyle.mProgress);
                    textureId = mFilterLutEffect.processEffect(
                            textureId,
                            mFilterLutTextureId,
                            frameInfo.width,
                            frameInfo.height,
                            mFilterFramebuffer.getFboId(),
                            mFilterFramebuffer.getFboTexture()
                    );
                }
            }

            synchronized (mVenusLock) {
                if (isEffectHelloEnabled()) {
                    // The pass also receives the frame's YUV data and the mirror flag.
                    textureId = mEffectHelloSpi.processWithTexture(frameInfo.data
                            , textureId, frameInfo.width, frameInfo.height, mNeedMirrored);
                }
            }

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return textureId;
    }

    /**
     * Builds the effect, LUT texture and render target for one LUT type, each only if missing, and
     * caches whether all three exist. A failed init leaves the effect null so the next enabled
     * frame tries again.
     */
    private boolean createFaceBeautifyResource(lutProcessType lutType, int width, int height) {
        Logger.logInfo(TAG, "createFaceBeautifyResource, lutType = " + lutType);
        switch (lutType) {
            case FACE_BEAUTIFY:
                if (mBeautyLutEffect == null) {
                    mBeautyLutEffect = new LutEffect();

                    if (!mBeautyLutEffect.initEffect(null)) {
                        mBeautyLutEffect = null;
                    }

                }

                // A texture is created here from the applied path when none exists yet, for
                // example after onRelease deleted it.
                if (mBeautyLutTextureId <= 0 && mCurrentBeautyStyle != null) {
                    createTextureForLutImage(lutType, mCurrentBeautyStyle.mLutImgPath);
                }

                if (mBeautyFramebuffer == null) {
                    mBeautyFramebuffer = createFramebuffer(width, height);
                }

                // All three resources must exist before the effect is used. The flag is cached
                // and is cleared when the frame size changes.
                mBeautyResCreated = mBeautyLutEffect != null
                        && mBeautyLutTextureId > 0
                        && mBeautyFramebuffer != null;
                return mBeautyResCreated;

            case FILTER:
                if (mFilterLutEffect == null) {
                    mFilterLutEffect = new LutEffect();

                    if (!mFilterLutEffect.initEffect(null)) {
                        mFilterLutEffect = null;
                    }

                }

                if (mFilterLutTextureId <= 0 && mCurrentFilterStyle != null) {
                    createTextureForLutImage(lutType, mCurrentFilterStyle.mLutImgPath);
                }

                if (mFilterFramebuffer == null) {
                    mFilterFramebuffer = createFramebuffer(width, height);
                }

                // Same three-part rule as the beauty branch.
                mFilterResCreated = mFilterLutEffect != null
                        && mFilterLutTextureId > 0
                        && mFilterFramebuffer != null;
                return mFilterResCreated;
        }

        return false;
    }

    private void releaseFaceBeautifyResource() {
        Logger.logInfo(TAG, "releaseFaceBeautifyResource");

        // Framebuffers are released first, which also clears both created flags so the next
        // enabled frame rebuilds everything.
        releaseFaceBeautifyFramebuffers();
        if (mBeautyLutEffect != null) {
            mBeautyLutEffect.releaseEffect();
            mBeautyLutEffect = null;
        }

        if (mFilterLutEffect != null) {
            mFilterLutEffect.releaseEffect();
            mFilterLutEffect = null;
        }

        // Setting -1 after deletion lets updateLutParam choose texture creation on its next
        // request.
        if (mBeautyLutTextureId > -1) {
            int[] textureIds = new int[1];
            textureIds[0] = mBeautyLutTextureId;
            GLES20.glDeleteTextures(1, textureIds, 0);
            mBeautyLutTextureId = -1;
        }

        if (mFilterLutTextureId > -1) {
            int[] textureIds = new int[1];
            textureIds[0] = mFilterLutTextureId;
            GLES20.glDeleteTextures(1, textureIds, 0);
            mFilterLutTextureId = -1;
        }
    }

    /**
     * The effects are marked not created and their framebuffers released, so the next frame
     * creates them again at its own size.
     */
    private void releaseFaceBeautifyFramebuffers() {
        mBeautyResCreated = false;
        mFilterResCreated = false;
        if (mBeautyFramebuffer != null) {
            mBeautyFramebuffer.release();
            mBeautyFramebuffer = null;
        }

        if (mFilterFramebuffer != null) {
            mFilterFramebuffer.release();
            mFilterFramebuffer = null;
        }
    }

    /**
     * Clears to opaque black, then draws the texture through the RGBA filter into the bound
     * framebuffer.
     */
    private void drawWithTexture(int texture) {
        /*
         * 重新渲染到帧缓冲区
         * */
        int[] textures = new int[1];
        textures[0] = texture;
        mRgbaRenderFilter.useProgram();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mRgbaRenderFilter.draw(textures, null, null, 0);
        mRgbaRenderFilter.unUseProgram();
    }

    private FrameBuffer createFramebuffer(int width, int height) {
        FrameBuffer fb = new FrameBuffer();
        fb.init(width, height);
        // A framebuffer that fails to initialize is discarded and null is returned.
        return fb.isInitialized() ? fb : null;
    }

    /**
     * Returns null when the pixel buffers cannot be created, which makes createGLResourceSize fall
     * back to readPixels.
     */
    private DoublePixelBuffer createDoublePixelBuffer(int width, int height) {
        DoublePixelBuffer db = new DoublePixelBuffer();
        db.init(width, height);
        if (!db.isInitialized()) {
            Logger.logError(TAG, "DoublePixelBuffer init failed");
            return null;
        }
        return db;
    }

    /**
     * Checks R, G and B of each RGBA pixel, ignores alpha, and stops at the first non-zero byte;
     * for example, pixel bytes 0,0,0,255 still count as black. The buffer length is a multiple of
     * 4, so i + 2 stays in range.
     */
    private boolean detectBlackFrame(byte[] buf) {
        int rgbaLen = 4;
        boolean blackFrame = true;
        for (int i = 0; i < buf.length; i += rgbaLen)
            if (buf[i] != 0 || buf[i + 1] != 0 || buf[i + 2] != 0) {
                blackFrame = false;
                break;
            }
        return blackFrame;
    }

    /* ======================================================================
     *                             SenseAR Module
     *
     */
    private void releaseSenseARResource() {
        // Handler exceptions are logged so the rest of GL teardown in onRelease still runs.
        synchronized (mSenseARLock) {
            if (mSenseARHandler != null) {
                try {
                    mSenseARHandler.releaseRenderResource();
                } catch (Exception e) {
                    Logger.logError(TAG, "Call releaseRenderResource failed with exception:" + e);
                }
            }
        }
    }

    /**
     * Read under the lock so a handler set from another thread is seen whole.
     */
    private boolean isSenseARWorking() {
        synchronized (mSenseARLock) {
            return mSenseARHandler != null && mSenseARHandler.isWorking();
        }
    }
}
