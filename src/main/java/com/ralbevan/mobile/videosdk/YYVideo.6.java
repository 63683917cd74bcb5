package com.ralbevan.mobile.videosdk;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import com.ralbevan.mobile.util.SdkEnvironment;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import app.sdk.VideoSdkHolder;
import app.log2.Logger;

public class YYVideo extends YYVideoInterface {
    public boolean mIsHost = false;

    public int mMinCaptureWidth = 0;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public boolean mCameraSupportTorch = false;

    public boolean portrait = false;
    /* 前置摄像头，镜像翻转的表征量 */
    public boolean mFrontCameraMirrorImage = false;

    public volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public ICameraCtrl mDefaultCaptureCtrl;
    public ICameraCtrl mCameraCtrl;

    public GLSurfaceView mShowView;
    public RenderMode mShowViewRenderMode;
    public RenderModePriority mRenderModePriority;
    public GLES20ImageRender mShowViewGles20Render;
    public TextureView mTextureView;
    public TextureViewRender mRender;

    public boolean running;

    public final VideoConfigChangeListener mConfigChangeListenr;

    public class VideoConfigChangeListener implements SdkEnvironment.EnvConfig.ConfigListener {
        @Override
        public void onConfigChanged() {
            // Congestion control is applied only when reservedInt2 is positive; otherwise a config
            // change leaves it as it is.
            if (SdkEnvironment.CONFIG.reservedInt2 > 0) {
                enableCongestionControl(VideoSdkHolder.proxy.yyvideo_getCongestionControlMode() != 0);
            }
        }
    }

    public interface OnSurfaceChangedListener {
        public void onSurfaceChanged(long uid, int width, int height);
    }

    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    /**
     * 画面显示方向
     */
    public enum Orientation {
        PORTRAIT, // 纵向
        LANDSCAPE // 横向
    }

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);

        public int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Unknown values map to NONE.
         */
        public static RenderMode valueOf(int val) {
            RenderMode mode = NONE;
            switch (val) {
                case 0:
                    mode = FIT_CENTER;
                    break;
                case 1:
                    mode = CENTER_CROP;
                    break;
            }
            return mode;
        }
    }

    public enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

        /**
         * Unknown values map to STREAM_RENDER_MODE_FIRST.
         */
        public static RenderModePriority valueOf(int val) {
            RenderModePriority mode = STREAM_RENDER_MODE_FIRST;
            switch (val) {
                case 0:
                    mode = STREAM_RENDER_MODE_FIRST;
                    break;
                case 1:
                    mode = SHOW_VIEW_RENDER_MODE_FIRST;
                    break;
            }
            return mode;
        }
    }

    public boolean mUseAutoExposure;
    public int evFinal;
    public int evFrameCnt;
    public boolean mShouldClearLutParams;


    public void setupRemoteView(long uid, GLSurfaceView glsurfaceView, int renderMode) {
        imageDataLock.lock();
        try {
            // A null view unregisters every per-uid entry, and the layout is rebuilt without it.
            if (glsurfaceView == null) {
                glSurfaceViewMap.remove(uid);
                mShowViewGles20RenderMap.remove(uid);
                renderDataMap.remove(uid);
                renderDataToShowMap.remove(uid);
                invalidLayoutParams();
                return;
            }
            if (glSurfaceViewMap.containsKey(uid)) {
                MultiViewRenderCanvas canvas = glSurfaceViewMap.get(uid);
                // Only the same view with a new mode is updated in place. Every other case,
                // including the same view with the same mode, falls through and sets a renderer
                // again. That call throws IllegalStateException on a view that already has one,
                // which is caught and logged below.
                boolean sameView = glsurfaceView == canvas.mGLSurfaceView;
                boolean modeChanged = canvas.mRenderMode.val != renderMode;
                // same view with another render mode: only update the mode
                if (sameView && modeChanged) {
                    canvas.mRenderMode = RenderMode.valueOf(renderMode);
                    glSurfaceViewMap.put(uid, canvas);
                    invalidLayoutParams();
                    return;
                }
            }
        } finally {
            imageDataLock.unlock();
        }

        // just set, no render
        initRenderMapData(uid);
        try {
            glsurfaceView.setEGLContextClientVersion(2);
            glsurfaceView.setEGLConfigChooser(mEglConfigChooser);
            GLES20ImageRender render = genGLES20ImageRender(uid, false);
            Logger.logError("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());
            render.setOnSurfaceChanged(new OnSurfaceChangedListener() {
                @Override
                public void onSurfaceChanged(long uid, int width, int height) {
                    Logger.logInfo("YYVideo", "onSurfaceChanged() called with: uid = [" + uid + "], w = [" + width + "], h = [" + height + "]");

                    // The listener is called on the GL thread, so the layout is invalidated under
                    // imageDataLock like every other map change.
                    try {
                        imageDataLock.lock();
                        invalidLayoutParams();
                    } finally {
                        imageDataLock.unlock();
                    }
                }
            });
            render.setDrawPreview(mIsHost);

            glsurfaceView.setRenderer(render);
            // Frames are drawn only on requestRender(), not continuously.
            glsurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            imageDataLock.lock();
            try {
                mShowViewGles20RenderMap.put(uid, render);
                glSurfaceViewMap.put(uid, new MultiViewRenderCanvas(glsurfaceView, RenderMode.valueOf(renderMode)));
            } finally {
                imageDataLock.unlock();
            }
        } catch (IllegalStateException e) {
            Logger.logErrorWithThrowable("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }
    }

    @Override
    public void setShowView(GLSurfaceView view) {
        Logger.logError("YYVideo", "[setShowView] showView=" + System.identityHashCode(view) + ", " + Thread.currentThread().getName());

        if (view == null) {
            this.mShowView = null;
            this.mShowViewGles20Render = null;
        } else {
            // just set, no render
            initRenderData();
            try {
                view.setEGLContextClientVersion(2);
                view.setEGLConfigChooser(mEglConfigChooser);
                mShowViewGles20Render = genGLES20ImageRender(false);
                Logger.logError("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());
                mShowViewGles20Render.setDrawPreview(mIsHost);
                view.setRenderer(mShowViewGles20Render);
                view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                this.mShowView = view;
            } catch (IllegalStateException e) {
                Logger.logErrorWithThrowable("YYVideo", "[setShowView] GLSurfaceView render already set", e);
            }
        }
    }

    public void setShowView(TextureView textureView) {
        Logger.logInfo("YYVideo", "setTexturePreviewView showView=" + System.identityHashCode(textureView));
        this.mTextureView = textureView;
        if (textureView == null) {
            this.mRender = null;
            return;
        }
        Object tag = textureView.getTag();
        Logger.logInfo("YYVideo", "setShowView tag=" + System.identityHashCode(tag) + " mRender=" + System.identityHashCode(this.mRender));
        // The view's tag holds a render left from an earlier call, so the existing render is
        // reused for that view; a new image render is created only when the instance changes.
        if (tag instanceof TextureViewRender) {
            // reuse the render already attached to the view
            if (this.mRender != tag) {
                this.mRender = (TextureViewRender) tag;
                this.mRender.update(genGLES20ImageRender(true));
            }
        } else if (this.mRender != null && this.mRender.view() != textureView) {
            this.mRender = null;
        }
        initRenderData();
        if (this.mRender == null) {
            this.mRender = new TextureViewRender(textureView);
            this.mRender.update(genGLES20ImageRender(true));
        }
        this.mRender.setDrawPreview(mIsHost);
    }

    public void setShowViewRenderMode(RenderMode renderMode) {
        Logger.logInfo("YYVideo", "setShowViewRenderMode " + renderMode);
        // The display is refreshed only on a real change.
        if (this.mShowViewRenderMode != renderMode) {
            this.mShowViewRenderMode = renderMode;
            if (this.mShowViewGles20Render != null) {
                this.mShowViewGles20Render.updateDisplay();
            }
        }
    }

    public void setmRenderModePriority(RenderModePriority priority) {
        Logger.logInfo("YYVideo", "setmRenderModePriority" + priority);
        if (this.mRenderModePriority != priority) {
            this.mRenderModePriority = priority;
            if (this.mShowViewGles20Render != null) {
                this.mShowViewGles20Render.updateDisplay();
            }
        }
    }

    public volatile boolean mIsVideoMuted; // all user's video has been set mute or unmute status

    public boolean mVideoPlaying;
    public List<Runnable> mFirstIFrameNotificationList;

    public boolean mIsCapturePaused;
    public boolean mIsInP2pMode;
    public boolean mDrawPaused;

    public boolean mVideoMixInfoNotify;
    public boolean mBlendUidInfoNotify;
    public int mVideoMixInfo;
    public long[] mBlendUids;
    public Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    public Map<Long, RenderData> renderDataMap;
    public Map<Long, RenderData> renderDataToShowMap;
    public Map<Long, GLES20ImageRender> mShowViewGles20RenderMap;
    public RenderData glRenderData;
    public RenderData glRenderDataToShow;
    public ReentrantLock imageDataLock;
    public ReentrantLock renderLock;

    public Orientation mDisplayOrientation;
    public long mLastVideoStartTs;
    public long mLastVideoDuration;

    @Override
    public void startVideo() {
        super.startVideo();
        mIsInP2pMode = false;
        mVideoPlaying = false;
        synchronized (mFirstIFrameNotificationList) {
            mFirstIFrameNotificationList.clear();
        }
        mVideoMixInfo = 0;
        mVideoMixInfoNotify = false;
        // Nine slots for blend uids, cleared on every start.
        mBlendUids = new long[9];
        mBlendUidInfoNotify = false;
        // orientation PORTRAIT, flag NONE, render mode NONE
        setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) 0, (byte) 2, (byte) 2);
        mDisplayOrientation = Orientation.PORTRAIT;
        running = true;
        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mIsStreamInPkMode = false;

        Logger.logInfo("YYVideo", "VideoSdk start service");
    }

    public BackgroundData mBackgroundData;
    public ReentrantLock mBGDataLock;
    public AtomicBoolean mVideoStarted;
    public boolean mIsStreamInPkMode;

    public void stopVideo() {
        Logger.logInfo("YYVideo", "VideoSdk stop service");

        mScreenCaptureController.stopCapture();
        // The listener is removed before the native instance is released, so onConfigChanged
        // cannot reach a released SDK.
        SdkEnvironment.CONFIG.configListeners.remove(mConfigChangeListenr);
        VideoSdkHolder.proxy.unInitHardwareCodec();
        VideoSdkHolder.proxy.yyvideo_releaseVideoSdkIns();
        VideoSdkHolder.proxy.setDecodeCallback(null);
        Logger.setFileLogEnabled(false);

        running = false;
        mFrontCameraMirrorImage = false;
        // The flag is raised only around the camera release, so the release path can see that LUT
        // params should be cleared.
        mShouldClearLutParams = true;
        mCameraCtrl.safeReleaseCamera();
        mShouldClearLutParams = false;

        {
            imageDataLock.lock();
            glRenderData = null;
            imageDataLock.unlock();
        }
        {
            renderLock.lock();
            glRenderDataToShow = null;
            renderLock.unlock();
        }
        {
            mBGDataLock.lock();
            mBackgroundData = null;
            mBGDataLock.unlock();
        }

        // getAndSet keeps the duration from being added twice if stop runs more than once.
        if (mVideoStarted.getAndSet(false)) {
            if (mLastVideoStartTs > 0) {
                mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
                mLastVideoStartTs = 0;
            }
        }

    }

    /**
     * 将视频sdk在后台模式下停止
     */
    public void stopVideoForResident() {
        Logger.logInfo("YYVideo", "VideoSdk stop service 2");

        // Falling back to the default controller drops any custom capture controller before the
        // camera is released.
        mCameraCtrl = mDefaultCaptureCtrl;
        mScreenCaptureController.stopCapture();

        VideoSdkHolder.proxy.yyvideo_releaseAll();
        Logger.setFileLogEnabled(false);
        running = false;
        mFrontCameraMirrorImage = false;

        mShouldClearLutParams = true;
        mCameraCtrl.safeReleaseCamera();
        mShouldClearLutParams = false;

        {
            imageDataLock.lock();
            glRenderData = null;
            imageDataLock.unlock();
        }
        {
            renderLock.lock();
            glRenderDataToShow = null;
            renderLock.unlock();
        }
        {
            mBGDataLock.lock();
            mBackgroundData = null;
            mBGDataLock.unlock();
        }
        if (mVideoStarted.getAndSet(false)) {
            if (mLastVideoStartTs > 0) {
                mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
                mLastVideoStartTs = 0;
            }
        }

        // Unlike stopVideo, this also resets mute, capture width and exposure state, so the next
        // start begins clean.
        mIsVideoMuted = false;
        mMinCaptureWidth = 0;
        evFinal = 0;
        evFrameCnt = 0;
        mUseAutoExposure = false;
    }

    public void resetView() {
        imageDataLock.lock();
        try {
            if (glRenderData != null) {
                if (glRenderData.imageYuvData != null) {
                    // black luma plane, neutral chroma planes
                    int lumaSize = glRenderData.width * glRenderData.height;
                    YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte) 0, 0, lumaSize);
                    YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte) -128, lumaSize, lumaSize / 2);
                }
                // Clearing the flag makes the next draw show the blanked frame.
                glRenderData.rendered = false;
            }
        } finally {
            imageDataLock.unlock();
        }
        if (mShowView != null) {
            // Needed because the view renders only when dirty.
            mShowView.requestRender();
        }
    }

    @Override
    public void pauseCapture() {
        mCameraCtrl.pauseCapture();
    }

    @Override
    public void resumeCapture() {
        mCameraCtrl.resumeCapture();
    }

    public boolean isCapturePaused() {
        return mIsCapturePaused;
    }

    public void setDrawPaused(boolean paused) {
        this.mDrawPaused = paused;
    }

    public void clearPlayingFlag() {
        mVideoPlaying = false;
        synchronized (mFirstIFrameNotificationList) {
            mFirstIFrameNotificationList.clear();
        }
        mDrawPaused = false;
        mVideoMixInfo = 0;
        mVideoMixInfoNotify = false;
        mBlendUids = new long[9];
        mBlendUidInfoNotify = false;

        mIsStreamInPkMode = false;
        // orientation PORTRAIT, flag NONE, render mode NONE
        setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) 0, (byte) 2, (byte) 2);
    }

    @Override
    public boolean switchCamera(int layout) {
        return mCameraCtrl.switchCamera(layout);
    }


    public int getPlayDelay() {
        return 0;
    }

    @Override
    public int getVideoDuration() {
        long duration = mLastVideoDuration;
        // A positive start stamp means a session is running, so its time so far is added. Duration
        // is cut to int milliseconds.
        if (mLastVideoStartTs > 0) {
            duration += SystemClock.uptimeMillis() - mLastVideoStartTs;
        }
        return (int) duration;
    }


    public void initPointTransform(Matrix focusMatrix, int point_w, int point_h) {
        // When portrait is false, width and height are swapped, so the sizes below are in view
        // orientation.
        int portraitHeights = portrait ? mCaptureHeight : mCaptureWidth;
        int portraitWidth = portrait ? mCaptureWidth : mCaptureHeight;

        int scale_w = point_w;
        int scale_h = point_h;
        int imageWidth = portraitWidth;
        int imageHeight = portraitHeights;
        // Scale the preview up, keeping its aspect ratio, until it covers the view on both axes
        // (centre-crop). E.g. a 240x320 preview in a 480x800 view: the width pass gives 480x640,
        // then the height pass gives 600x800, with left margin 60 and top margin 0.
        if (scale_w > imageWidth) {
            // Integer division; imageWidth or imageHeight of zero would throw ArithmeticException.
            imageHeight = (scale_w * imageHeight / imageWidth);
            imageWidth = scale_w;
        }
        if (scale_h > imageHeight) {
            imageWidth = (scale_h * imageWidth / imageHeight);
            imageHeight = scale_h;
        }
        mLeftMargin = (imageWidth - point_w) / 2;
        mTopMargin = (imageHeight - point_h) / 2;
        mViewWidth = point_w;
        mViewHeight = point_h;
        mScaledPreviewWidth = imageWidth;
        mScaledPreviewHeight = imageHeight;

        // The focus matrix maps camera coordinates in a 2000x2000 range onto the scaled preview,
        // then shifts the origin to its centre; its inverse, kept in mMatrix, takes view points
        // back to camera coordinates.
        focusMatrix.postScale(imageWidth / 2000f, imageHeight / 2000f);
        focusMatrix.postTranslate(mScaledPreviewWidth / 2f, mScaledPreviewHeight / 2f);
        focusMatrix.invert(mMatrix);
    }

    public Matrix mMatrix;
    public int mLeftMargin;
    public int mTopMargin;
    public int mViewWidth;
    public int mViewHeight;
    public int mScaledPreviewWidth;
    public int mScaledPreviewHeight;
    public View.OnTouchListener mOnTouchListener;
    public GLSurfaceView.EGLConfigChooser mEglConfigChooser;
    public ScreenCaptureController mScreenCaptureController;


    public boolean onTouch(View v, MotionEvent event) {
        return mOnTouchListener.onTouch(v, event);
    }

    public boolean cameraSupportTorch() {
        return mCameraSupportTorch;
    }

    public void enableTorch(boolean enable) {
        if (!mCameraSupportTorch) {
            Logger.logError("YYVideo", "enableTorch camera does not support torch");
            return;
        }

        // The lock keeps the camera from being released or swapped during the torch call. Failures
        // are only logged.
        cameraLock.lock();
        try {
            if (mCamera != null) {
                mCamera.enableTorch(enable);
            }
        } catch (Exception e) {
            Logger.logWarn("YYVideo", "enableTorch " + enable + " failed");
        } finally {
            cameraLock.unlock();
        }
    }

    public boolean snapshot(int quality, OutputStream out) {
        byte[] imageData;
        int width, height;
        imageDataLock.lock();
        try {
            if (!mVideoPlaying) {
                return false;
            }
            if (glRenderData == null) {
                return false;
            }

            if (glRenderData.imageYuvData != null) {
                width = glRenderData.width;
                height = glRenderData.height;

                // Copy a Y plane plus two quarter-size chroma planes while holding imageDataLock,
                // so encoding later runs without the lock; e.g. 640x480 gives 460800 bytes.
                int nSize = width * height * 3 / 2;
                imageData = new byte[nSize];
                // Rewind first, because get() reads from the current position and an earlier
                // reader may have moved it.
                glRenderData.imageYuvData.position(0);
                glRenderData.imageYuvData.get(imageData, 0, nSize);
            } else {
                // With no raw YUV buffer the frame lives only in the atlas; zero rendered frames
                // means there is nothing to blend yet.
                if (glRenderData.mRenderFrameNum == 0) {
                    return false;
                }
                // mBackgroundData is read here under imageDataLock, not mBGDataLock.
                AtlasImageBlender imageBlender = new AtlasImageBlender(glRenderData, mBackgroundData);
                if (imageBlender.blend()) {
                    imageData = imageBlender.getData();
                    width = imageBlender.getWidth();
                    height = imageBlender.getHeight();
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.logWarn("YYVideo", "snapshot failed");
            return false;
        } finally {
            imageDataLock.unlock();
        }

        // JPEG encoding needs an I420 buffer of exactly width*height*3/2 bytes with even sides so
        // the chroma planes line up; e.g. 320x240 needs 115200 bytes. Any other size, zero or odd
        // sides makes it return false instead of encoding.
        if (imageData == null || width == 0 || height == 0 || width % 2 != 0 || height % 2 != 0 || imageData.length != width * height * 3 / 2) {
            Logger.logWarn("YYVideo", "snapshot failed imageData.length=" + (imageData != null ? imageData.length : 0) + " width=" + width + " height=" + height);
            return false;
        }

        try {
            // The buffer is rearranged in place from planar 420 to NV21, because YuvImage only
            // gets NV21 here; imageData is a private copy, so the render buffer is not touched.
            VideoTransform.convert420ptoNv21(imageData, width, height);

            YuvImage yuvImage = new YuvImage(imageData, ImageFormat.NV21, width, height, null);
            return yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        } catch (Exception e) {
            Logger.logWarnWithThrowable("YYVideo", "snapshot failed", e);
        }
        return false;
    }

}
