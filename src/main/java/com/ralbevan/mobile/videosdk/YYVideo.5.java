package com.ralbevan.mobile.videosdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import app.sdk.VideoSdkHolder;
import app.log2.Logger;

public class YYVideo extends YYVideoInterface {

    // Guards the user-set capture orientation fields
    public Object lightLock = new byte[0];

    public LorleliaOrientation mUserSetVideoCaptureOrientation = null;
    public int mUserSetVideoCaptureOrientationType = -1;

    public boolean mIsSdkCreated = false;
    public boolean mIsHost = false;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mDecodeWidth = 320;
    public int mDecodeHeight = 240;
    public boolean portrait = false;
    public Context mContext = null;

    public Messenger mMessenger = null;
    public HandlerThread mHandlerThread = null;
    public Handler mHandler = null;
    public OnVideoStatusListener mVideoStatusListener = null;
    public int mCameraIndex = 0;

    public SurfaceTexture mSurfaceTexture;
    public GLSurfaceView mShowView;
    public GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;
    public byte[] mCustomTransformedData;
    public byte[] mCustomRgbaData;
    public RgbaRenderFilter mCustomRenderFilter;
    public FrameBuffer mCustomFramebuffer;
    public final Object mCustomVideoCaptureLock;
    public CropInfo mCropInfo;
    public Orientation mOrientation;
    public OrientationFlag mOrientationFlag;
    public RenderMode mStreamRenderMode;
    public Orientation mDisplayOrientation;
    public AtomicBoolean mVideoStarted;
    public long mLastVideoStartTs;
    public long mLastVideoDuration;
    public YYVideoJniProxy.IDecodeCallback mDecodeCallback;
    public ReentrantLock imageDataLock;
    public boolean mIsInP2pMode;
    public Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    public Map<Long, RenderData> renderDataMap;
    public Map<Long, RenderData> renderDataToShowMap;
    public Map<Long, GLES20ImageRender> mShowViewGles20RenderMap;
    public long mLocalUid;
    public boolean mAddedWatermark;

    // Status callback
    public interface OnVideoStatusListener {
        void onVideoStatusChange(int action, long ssrc, long locType, short naltype);
        void onVideoStatusChange(int fps, List<IPInfo> ips, long tx, long rx, byte[] srcId, int ssrc, int decType);
        void onVideoStatusChange(int action, long ssrc, long frameNum);
        void onVideoStatusChange(int action, long ssrc);
        void onVideoStatusChange(int action, long[] ssrc);
        void onVideoStatusChange(int toUse);
    }

    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE;

        OrientationFlag() {}
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE;

        Orientation() {}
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
         * Any value other than 0 or 1 maps to NONE, including negative values.
         */
        public static RenderMode valueOf(int i) {
            if (i != 0) {
                if (i != 1) {
                    return NONE;
                }
                return CENTER_CROP;
            }
            return FIT_CENTER;
        }
    }

    public void setCaptureSize(){
        // The capture size is swapped by orientation, the same way as getCameraOpenWidth and
        // getCameraOpenHeight, so the native size matches the camera open size.
        VideoSdkHolder.proxy.yyvideo_setSize(-1, -1, portrait ? mCaptureWidth : mCaptureHeight,
                portrait ? mCaptureHeight : mCaptureWidth);
    }

    public void setVideoStatusListener(OnVideoStatusListener l) {
        this.mVideoStatusListener = l;
    }

    public void setAppId(int appId) {
        VideoSdkHolder.proxy.yyvideo_setAppId(appId);
    }

    public void setAppType(AppType appType, AppSubType subappType) {
        VideoSdkHolder.proxy.currentAppType = appType;
        VideoSdkHolder.proxy.currentAppSubType = subappType;
        VideoSdkHolder.proxy.yyvideo_setAppType(appType.ordinal(), subappType.ordinal());
    }

    public void setAppSubType(AppSubType subappType) {
        VideoSdkHolder.proxy.currentAppSubType = subappType;
    }

    public void setFixGameOrientation(boolean fix) {
        VideoSdkHolder.proxy.fixGameOrientation = fix;
    }

    public final VideoConfigChangeListener mConfigChangeListenr;

    public class VideoConfigChangeListener implements SdkEnvironment.EnvConfig.ConfigListener {
        @Override
        public void onConfigChanged() {
            // The congestion-control mode is re-applied only while reservedInt2 is positive;
            // otherwise a config change leaves it as it is.
            if (SdkEnvironment.CONFIG.reservedInt2 > 0) {
                enableCongestionControl(VideoSdkHolder.proxy.yyvideo_getCongestionControlMode() != 0);
            }
        }
    }

    /**
     * start SDK and thread
     */
    public synchronized void bind() {
        // Binding needs a context; without one the instance must be created again.
        if (mContext == null) {
            throw new IllegalStateException("context==null when bind(),plz re-create YYVideo with context");
        }
        // A repeated bind returns early, so the handler thread, messenger and SurfaceTexture are
        // created once per bind/unbind cycle.
        if (mIsSdkCreated) {
            Logger.logDebug("YYVideo", "sdk has been created...");
            return;
        }
        mUseAutoExposure = false;
        VideoSdkHolder.proxy.yyvideo_set_build_info(
            5055,
            "1.0.47",
            "release-build",
                false,
            "Android",
                android.os.Build.VERSION.SDK_INT
        );
        // The native instance takes the app type and sub-type set earlier through setAppType, so
        // that call has to come before bind.
        VideoSdkHolder.proxy.yyvideo_createVideoSdkIns(VideoSdkHolder.proxy.currentAppType.ordinal(), VideoSdkHolder.proxy.currentAppSubType.ordinal());
        SdkEnvironment.CONFIG.configListeners.add(mConfigChangeListenr);

        Logger.logInfo("YYVideo", "versionCode " + 5055 + " versionName " + "1.0.47" + " versionTag " + "release-build" + " DEBUG " + false + " Android Version " + android.os.Build.VERSION.SDK_INT);
        Logger.logInfo("YYVideo", "YYVideo start, thread Id " + Thread.currentThread().getId());

        mHandlerThread = new HandlerThread("YYVideo Handler Thread");
        mHandlerThread.start();
        mHandler = new EventHandler(mHandlerThread.getLooper());
        mMessenger = new Messenger(mHandler);
        VideoSdkHolder.proxy.registerMessenger(mMessenger);
        // The ssrc id is the current epoch seconds cut to one byte, so it varies between runs but
        // repeats every 256 seconds.
        setSsrcId((byte)(System.currentTimeMillis() / 1000));
        VideoSdkHolder.proxy.setDecodeCallback(mDecodeCallback);

        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // The created flag is set last, so it is true only once every resource above exists.
        mIsSdkCreated = true;
    }

    public void unbind() {
        Logger.logInfo("YYVideo", "YYVideo release");
        if (!mIsSdkCreated) {
            Logger.logDebug("YYVideo", "has no sdk to release...");
            return;
        }
        // Video is stopped before the messenger is unregistered and the handler thread quits, so
        // no further native messages are handed to a dead looper.
        stopVideo();
        VideoSdkHolder.proxy.unregisterMessenger();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mHandler = null;
        mMessenger = null;
        // The SurfaceTexture is released here; bind creates a new one.
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        mShowView = null;
        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);
        mIsSdkCreated = false;
    }

    /**
     * Unlike unbind, the handler thread, messenger and SurfaceTexture stay alive; only per-session
     * view, render and orientation state is reset.
     */
    public void unbindForResident() {
        Logger.logInfo("YYVideo", "YYVideo release resident");
        if (!mIsSdkCreated) {
            Logger.logDebug("YYVideo", "has no sdk to release2...");
            return;
        }

        stopVideoForResident();

        imageDataLock.lock();
        try {
            mLocalUid = 0;
            // Fresh maps are assigned under imageDataLock, so readers holding the lock see either
            // the old maps or the new empty ones.
            glSurfaceViewMap = new LinkedHashMap<>();
            renderDataMap = new LinkedHashMap<>();
            renderDataToShowMap = new LinkedHashMap<>();
            mShowViewGles20RenderMap = new LinkedHashMap<>();
        } finally {
            imageDataLock.unlock();
        }

        mShowView = null;
        mShowViewGles20Render = null;
        mDisplayOrientation = Orientation.PORTRAIT;
        if(mCropInfo != null){
            mCropInfo = null;
        }
        mOrientation = Orientation.PORTRAIT;
        mOrientationFlag = OrientationFlag.NONE;
        mStreamRenderMode = RenderMode.NONE;
        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);
        // Custom-capture GL objects are destroyed under mCustomVideoCaptureLock, so a capture
        // holding that lock cannot use a filter or framebuffer that is being freed.
        synchronized (mCustomVideoCaptureLock) {
            if (mCustomRenderFilter != null) {
                mCustomRenderFilter.destroy();
                mCustomRenderFilter = null;
            }

            if(mCustomFramebuffer != null) {
                mCustomFramebuffer.release();
                mCustomFramebuffer = null;
            }

            mCustomRgbaData = null;
            mCustomTransformedData = null;
        }
        if (mAddedWatermark) {
            removeWaterMark();
        }
        // The user-set orientation goes back to unset, with -1 as the type, under lightLock like
        // every other access to these fields.
        synchronized (lightLock) {
            mUserSetVideoCaptureOrientation = null;
            mUserSetVideoCaptureOrientationType = -1;
        }
    }

    public void enablePlayRecord(boolean enable,int type) {
        Logger.logInfo("YYVideo", "enablePlayRecord "+enable+" "+type);
        VideoSdkHolder.proxy.yyvideo_enablePlayRecord(enable,type);
    }

    public int retrieveRecordVideoSize() {
        return VideoSdkHolder.proxy.yyvideo_retrieveRecordVideoSize();
    }

    public void playRecorderStart(long uuid, int bitrate, List<Watermark> ls) {
        Logger.logInfo("YYVideo", "playRecorderStart "+uuid+" "+bitrate);
        // A null list is treated as no watermarks; all arrays are then empty and the native call
        // still runs.
        int count = ls != null ? ls.size() : 0;
        int[] timeRangeType = new int[count];
        int[] width = new int[count];
        int[] height = new int[count];
        byte[][] rgba = new byte[count][0];
        byte[] startAlpha = new byte[count];
        int[] startX = new int[count];
        int[] startY = new int[count];
        boolean[] keepSame = new boolean[count];
        byte[] endAlpha = new byte[count];
        int[] endX = new int[count];
        int[] endY = new int[count];

        // Each watermark is spread into parallel arrays at the same index, so index i in every
        // array describes the same watermark.
        for (int i = 0; i < count; i++) {
            Watermark mark = ls.get(i);
            timeRangeType[i] = mark.timeRangeType.ordinal();
            width[i] = mark.width;
            height[i] = mark.height;
            rgba[i] = mark.rgba;
            startAlpha[i] = mark.startAlpha;
            startX[i] = mark.startX;
            startY[i] = mark.startY;
            keepSame[i] = mark.keepSame;
            endAlpha[i] = mark.endAlpha;
            endX[i] = mark.endX;
            endY[i] = mark.endY;
        }
        VideoSdkHolder.proxy.yyvideo_playRecorderStart(uuid, bitrate, timeRangeType,
                width, height, rgba, startAlpha, startX, startY,
                keepSame, endAlpha, endX, endY);
    }

    public void playRecorderStartProcess() {
        Logger.logInfo("YYVideo", "playRecorderStartProcess");
        VideoSdkHolder.proxy.yyvideo_playRecorderStartProcess();
    }

    public void playRecorderCancelProcess() {
        Logger.logInfo("YYVideo", "playRecorderCancelProcess");
        VideoSdkHolder.proxy.yyvideo_playRecorderCancelProcess();
    }

    public void setCustomImageToBlend(byte[] data, int width, int height, long ts) {
        // Width and height are rounded down to even values, since 4:2:0 chroma covers 2x2 pixel
        // blocks; 641x479 becomes 640x478.
        int w = (width / 2) * 2;
        int h = (height / 2) * 2;
        // A 4:2:0 buffer takes w*h luma bytes plus a quarter of that for each chroma plane:
        // 640x478 gives 458,880 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        // The original width is passed as the row stride, so odd-sized RGBA input is still read
        // row by row correctly while only the even-cropped area is converted.
        AutoToucherWrapper.bigo_rgbaToYuv420(yuv, ByteBuffer.wrap(data), w, h, width, 601);
        VideoSdkHolder.proxy.yyvideo_setCustomImageToBlend(yuv, w, h, 0, ts);
    }

    public void removeCustomImageToBlend(long ts) {
        VideoSdkHolder.proxy.yyvideo_removeCustomImageToBlend(ts);
    }

    public static class Watermark {
        public VideoWatermarkRageType timeRangeType;

        // 水印宽高
        public int width;
        public int height;

        // 水印rgba数据
        public byte[] rgba;

        public byte startAlpha;
        public int startX;
        public int startY;

        public boolean keepSame;

        public byte endAlpha;
        public int endX;
        public int endY;

    }

    public void setLogLevel(int level) {
        Logger.noop();
    }

    public void setCameraIndex(int index) {
        mCameraIndex = index;
    }

    @Override
    public int getRemoteWidth() {
        return mDecodeWidth;
    }

    @Override
    public int getRemoteHeight() {
        return mDecodeHeight;
    }

    @Override
    public int getCameraOpenWidth() {
        return portrait ? mCaptureWidth : mCaptureHeight;
    }

    @Override
    public int getCameraOpenHeight() {
        return portrait ? mCaptureHeight : mCaptureWidth;
    }

    @Override
    public int getEncodeWidth() {
        // Both getters fetch width and height from native code at call time; the values are not
        // cached.
        int[] wh = new int[2];
        VideoSdkHolder.proxy.yyvideo_getEncodeSizes(wh);
        return wh[0];
    }

    @Override
    public int getEncodeHeight() {
        int[] wh = new int[2];
        VideoSdkHolder.proxy.yyvideo_getEncodeSizes(wh);
        return wh[1];
    }

    public int getVsIp() {
        return VideoSdkHolder.proxy.yyvideo_getVsIp();
    }

    @Override
    public int getKeyTcpAVSwitch() {
        return VideoSdkHolder.proxy.yyvideo_getKeyTcpAVSwitch();
    }

    @Override
    public int getKeyLoginPackageLengthRandom() {
        return VideoSdkHolder.proxy.yyvideo_getKeyLoginPackageLengthRandom();
    }

    public int getDecoderConfig() {
        return VideoSdkHolder.proxy.getDecoderCfg();
    }

    public boolean isInP2pMode() {
        return mIsInP2pMode;
    }

    public boolean mUseAutoExposure;

    public void setIsHost(boolean isHost) {
        mIsHost = isHost;
        Logger.logError("YYVideo", "[setIsHost] mIsHost " + Thread.currentThread().getName());
        Logger.logError("YYVideo","[setIsHost] mShowViewGles20Render " + mShowViewGles20Render + " mIsHost " + mIsHost);
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setDrawPreview(mIsHost);
        }
        Logger.logError("YYVideo","[setIsHost] mRender " + mRender + " mIsHost " + mIsHost);
        if (mRender != null) {
            mRender.setDrawPreview(mIsHost);
        }
    }

    public void updatePreviewUid(long uid) {
        // Only acts while no local uid is set; a canvas stored under key 0 is moved to the given
        // uid through setupLocalView.
        if (mLocalUid == 0) {
            MultiViewRenderCanvas mvrc = null;

            imageDataLock.lock();
            try {
                if(glSurfaceViewMap.containsKey(mLocalUid)) {
                    mvrc = glSurfaceViewMap.get(mLocalUid);
                }
            } finally {
                imageDataLock.unlock();
            }
            // The lookup is done under imageDataLock, but setupLocalView runs after the lock is
            // released, because it takes the same lock itself.
            if (mvrc != null) {
                setupLocalView(uid, mvrc.mGLSurfaceView, mvrc.mRenderMode.val);
            }
        }
    }

    public void setupLocalView(long uid, GLSurfaceView localSurfaceView, int mode) {
        if (localSurfaceView != null && mLocalUid >= 0) {
            MultiViewRenderCanvas multiViewRenderCanvas = null;

            imageDataLock.lock();
            try {
                if(glSurfaceViewMap.containsKey(mLocalUid)) {
                    multiViewRenderCanvas = glSurfaceViewMap.get(mLocalUid);
                }

                // Same surface view already bound to the local uid: only move it to the new uid
                if(multiViewRenderCanvas != null && multiViewRenderCanvas.mGLSurfaceView == localSurfaceView) {
                    // Only reached when the canvas under mLocalUid holds this exact surface view;
                    // its four map entries are re-keyed to the new uid under imageDataLock, so a
                    // render pass never sees them split across two keys.
                    multiViewRenderCanvas = glSurfaceViewMap.remove(mLocalUid);
                    multiViewRenderCanvas.mRenderMode = RenderMode.valueOf(mode);
                    glSurfaceViewMap.put(uid, multiViewRenderCanvas);
                    RenderData renderData = renderDataMap.remove(mLocalUid);
                    // renderDataMap may hold no entry for the old uid; remove then returns null
                    // and the new uid is mapped to null rather than left absent.
                    renderDataMap.put(uid, renderData);

                    RenderData renderDataToShow = renderDataToShowMap.remove(mLocalUid);
                    renderDataToShowMap.put(uid, renderDataToShow);

                    GLES20ImageRender gles20ImageRender = mShowViewGles20RenderMap.remove(mLocalUid);
                    if(gles20ImageRender != null) {
                        gles20ImageRender.setUid(uid);
                    }
                    // The entry is put back even when the removed render was null, so the map
                    // always gains a key for the new uid here.
                    mShowViewGles20RenderMap.put(uid, gles20ImageRender);

                    // mLocalUid changes only after all maps are re-keyed, so the early return
                    // leaves the maps and mLocalUid consistent without calling setupRemoteView.
                    mLocalUid = uid;
                    setUid(uid);
                    invalidLayoutParams();
                    Logger.logWarn("YYVideo", "setupLocalView() " +
                            "called with: uid = [" + uid + "], surfaceView = [" + localSurfaceView + "] same glsurfaceview , just update uid");
                    return;
                }
            } finally {
                imageDataLock.unlock();
            }
        }
        // Reached for a null view, a negative mLocalUid, no canvas under mLocalUid, or a different
        // surface view; the view is then set up through the remote-view path under the new uid.
        mLocalUid = uid;
        setUid(uid);
        this.setupRemoteView(mLocalUid, localSurfaceView, mode);
    }
}
