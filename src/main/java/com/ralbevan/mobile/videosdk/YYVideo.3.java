package com.ralbevan.mobile.videosdk;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.media.host.HostChecker;
import app.sdk.VideoSdkHolder;
import app.log2.Logger;

public class YYVideo extends YYVideoInterface {

    public static final String TAG = "YYVideo";

    private static final int VIDEO_CONTROL_MSG_SET_VIDEOCAPTURE_ORIENTATION = 12000;

    public Object lightLock = new byte[0];
    public LorleliaOrientation mUserSetVideoCaptureOrientation = null;
    public int mUserSetVideoCaptureOrientationType = -1;
    public boolean mIsHost = false;
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public boolean mFrontCamera = false;
    public Handler mHandler = null;
    public OnVideoStatusListener mVideoStatusListener = null;
    public ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
    public ICameraCtrl mDefaultCaptureCtrl;
    public ICameraCtrl mCameraCtrl;
    public final EffectRender mEffectRender;
    public boolean mShouldClearLutParams;
    public boolean mEnableDumpFpsForDebug;
    public GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback;
    public GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener;
    public GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener;
    public ReentrantLock mBGDataLock;
    public RenderData glRenderData;
    public RenderData glRenderDataToShow;
    public ReentrantLock imageDataLock;
    public volatile FrameInfo frameToBeProcessed;
    public volatile FrameInfo frameToBeRendered;
    public final Lock effectRenderLock;
    public final Lock beautifyInputLock;
    public final Condition beautifyInput;
    public Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    public Map<Long, RenderData> renderDataMap;
    public Map<Long, RenderData> renderDataToShowMap;
    public ReentrantLock renderLock;
    public RenderStatusListener mRenderStatusListener;
    public boolean mInitAROnCameraThread;
    public ReentrantLock mUserInfoLock;
    public short mWidthBase;
    public short mHeightBase;
    public List<InteractiveUserInfo> mInteractiveUserInfos;

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int status);

        void onVideoStatusChange(int status, long value);

        void onVideoStatusChange(int status, long value, long value2);

        void onVideoStatusChange(int status, long value, long value2, short extra);

        void onVideoStatusChange(int status, List<IPInfo> ipList, long value, long value2, byte[] data, int extra, int extra2);

        void onVideoStatusChange(int status, long[] values);
    }

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);
        
        public int val = 2;

        private RenderMode(int value) {
            this.val = value;
        }

        public static RenderMode valueOf(int value) {
            if (value == 0) {
                return FIT_CENTER;
            }
            if (value == 1) {
                return CENTER_CROP;
            }
            return NONE;
        }
    }

    public interface RenderStatusListener {
        void informRenderFps(int fps);
    }

    public static long getSdkTimeStamp() {
        return VideoSdkHolder.proxy.yyvideo_get_millisecond_timestamp();
    }

    private void initRenderData() {
        this.imageDataLock.lock();
        try {
            if (this.glRenderData == null) {
                this.glRenderData = new RenderData();
                // Buffer size is 921600 luma bytes plus two 230400-byte chroma planes. That gives
                // a 4:2:0 layout, with each chroma plane a quarter of the luma size. The fill
                // writes -128 into the 460800 chroma bytes after the luma area.
                this.glRenderData.imageYuvData = ByteBuffer.allocateDirect(921600 + 230400 + 230400);
                // The chroma planes get the mid value while the luma is left at zero. The blank
                // frame therefore shows as black rather than green.
                YYVideoJniProxy.fillByteBuffer(this.glRenderData.imageYuvData, (byte) -128, 921600, 460800);
            }
        } finally {
            this.imageDataLock.unlock();
        }
        // The two buffers are guarded by different locks. imageDataLock covers incoming data and
        // renderLock covers displayed data, and each lock is taken and released on its own so
        // neither is held while waiting for the other.
        this.renderLock.lock();
        try {
            if (this.glRenderDataToShow == null) {
                this.glRenderDataToShow = new RenderData();
                // Unlike glRenderData, this buffer's chroma is not pre-filled.
                this.glRenderDataToShow.imageYuvData = ByteBuffer.allocateDirect(921600 + 230400 + 230400);
                // The display copy starts marked as rendered, so the first pass has no stale frame
                // to draw.
                this.glRenderDataToShow.rendered = true;
            }
        } finally {
            this.renderLock.unlock();
        }
    }

    /**
     * Rebuilds the layout of every surface in glSurfaceViewMap and pushes it to the native side.
     * Each view fills its own full-size rectangle starting at (0,0).
     */
    private void invalidLayoutParams() {
        int seatCount = this.glSurfaceViewMap.size();
        int[] seatIds = new int[seatCount];
        long[] peerUids = new long[seatCount];
        short[] lefts = new short[seatCount];
        short[] tops = new short[seatCount];
        short[] rights = new short[seatCount];
        short[] bottoms = new short[seatCount];
        short[] orientations = new short[seatCount];
        int i = 0;
        // mInteractiveUserInfos is cleared and refilled without taking mUserInfoLock here. The
        // render-mode getter reads it under that lock.
        this.mInteractiveUserInfos.clear();
        for (Map.Entry<Long, MultiViewRenderCanvas> entry : this.glSurfaceViewMap.entrySet()) {
            InteractiveUserInfo info = new InteractiveUserInfo();
            MultiViewRenderCanvas surface = (MultiViewRenderCanvas) entry.getValue();
            GLSurfaceView surfaceView = surface.mGLSurfaceView;
            // Seat ids follow the map's iteration order, not the uid. The same uid can get a
            // different seat if the map order changes.
            seatIds[i] = i;
            long longValue = ((Long) entry.getKey()).longValue();
            peerUids[i] = longValue;
            info.uid = longValue;
            lefts[i] = 0;
            info.left = 0;
            tops[i] = 0;
            info.top = 0;
            // The width and height are cast to short. A dimension above 32767 would wrap to a
            // negative value.
            rights[i] = (short) surfaceView.getWidth();
            info.right = (short) surfaceView.getWidth();
            bottoms[i] = (short) surfaceView.getHeight();
            info.bottom = (short) surfaceView.getHeight();
            orientations[i] = 0;
            info.orientation = 0;
            info.renderMode = surface.mRenderMode;
            i++;
            // mWidthBase and mHeightBase only ever grow here. They keep the largest view size
            // seen, even after that view is removed.
            if (surfaceView.getWidth() > this.mWidthBase) {
                this.mWidthBase = (short) surfaceView.getWidth();
            }
            if (surfaceView.getHeight() > this.mHeightBase) {
                this.mHeightBase = (short) surfaceView.getHeight();
            }
            this.mInteractiveUserInfos.add(info);
            Logger.logInfo(TAG, "onSurfaceChanged: seatIds (0,0," + surfaceView.getWidth() + "," + surfaceView.getHeight() + ")");
        }
        // The arrays are sized from the map before the loop. The map must not change during the
        // loop, or the indexes would go past the arrays.
        VideoSdkHolder.proxy.yyvideo_setInteractiveUids(seatIds, peerUids, lefts, tops, rights, bottoms, orientations, this.mWidthBase, this.mHeightBase, 0L);
        requstAllSubRender();
    }

    private void initRenderMapData(Long uid) {
        this.imageDataLock.lock();
        try {
            // Existing entries are kept, so calling this again for the same uid does not reset its
            // buffers.
            if (!this.renderDataMap.containsKey(uid)) {
                RenderData renderUserData = new RenderData();
                // This per-user input buffer is a heap ByteBuffer, while the display buffer below
                // is direct.
                renderUserData.imageYuvData = ByteBuffer.allocate(921600 + 230400 + 230400);
                YYVideoJniProxy.fillByteBuffer(renderUserData.imageYuvData, (byte) -128, 921600, 460800);
                this.renderDataMap.put(uid, renderUserData);
            }
        } finally {
            this.imageDataLock.unlock();
        }
        this.renderLock.lock();
        try {
            if (!this.renderDataToShowMap.containsKey(uid)) {
                RenderData renderUserDataToShow = new RenderData();
                renderUserDataToShow.imageYuvData = ByteBuffer.allocateDirect(921600 + 230400 + 230400);
                renderUserDataToShow.rendered = true;
                this.renderDataToShowMap.put(uid, renderUserDataToShow);
            }
        } finally {
            this.renderLock.unlock();
        }
    }

    private GLES20ImageRender genGLES20ImageRender(boolean isLocal) {
        return genGLES20ImageRender(0L, isLocal);
    }

    private GLES20ImageRender genGLES20ImageRender(long uid, boolean isLocal) {
        return new GLES20ImageRender(uid, isLocal, this.renderLock, this.imageDataLock, this.mBGDataLock, this.updateRenderUserInfoCallback, this.prepareRenderDataListener, this.notifyDrawEventListener, new HostChecker() {
            @Override
            public boolean isHost() {
                return YYVideo.this.mIsHost;
            }
        }, new GLES20ImageRender.ICameraPropertyGetter() {
            @Override
            public boolean isFrontCamera() {
                return YYVideo.this.mFrontCamera;
            }
        }).setRenderModeGetter(new IRenderModeGetter() {
            @Override
            public RenderMode get(long uid) {
                // A uid with no matching entry falls back to CENTER_CROP.
                RenderMode mode = RenderMode.CENTER_CROP;
                try {
                    // The lock is taken inside the try, but the unlock is after the catch.
                    YYVideo.this.mUserInfoLock.lock();
                    for (InteractiveUserInfo userInfo : YYVideo.this.mInteractiveUserInfos) {
                        if (userInfo.uid == uid) {
                            mode = userInfo.renderMode;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // any failure falls back to the default mode
                }
                YYVideo.this.mUserInfoLock.unlock();
                return mode;
            }
        });
    }

    /**
     * The width and height are only accepted here, not used. The decision depends on the config
     * flag and the maximum CPU frequency.
     */
    private boolean isFaceBeautifyUsableInternal(int width, int height) {
        int cpuCoreCount = CPUFeatures.getCpuCoreCount();
        int cpuFreq = CPUFeatures.getMaxCpuFreq();
        boolean ret = false;
        // A frequency of 1000000 or more passes, in the units CPUFeatures reports. A negative
        // value also passes and is treated as unknown, so a failed reading does not turn beautify
        // off.
        if (SdkEnvironment.CONFIG.faceBeautifyEnabled && (cpuFreq >= 1000000 || cpuFreq < 0)) {
            ret = true;
        }
        Logger.logInfo(TAG, "cpu core = " + cpuCoreCount + ", frequency = " + cpuFreq + ", use = " + ret);
        return ret;
    }

    public static byte[] getSecKeys() {
        // The native call fills a 16-byte array supplied by the caller. The array must be
        // allocated before the call.
        byte[] data = new byte[16];
        VideoSdkHolder.proxy.yyvideo_getAesSecKey(data);
        return data;
    }

    public static byte[] getSecSalt() {
        byte[] salt = new byte[16];
        VideoSdkHolder.proxy.yyvideo_getAesSalt(salt);
        return salt;
    }

    private boolean initEffectRender() {
        // mInitAROnCameraThread stops init from running twice. A repeat call logs and still
        // reports success.
        if (this.mInitAROnCameraThread) {
            Logger.logError(TAG, "[initEffectRender] init yet");
            return true;
        }
        Logger.logInfo(TAG, "[initEffectRender] begin ");
        // The frames swap like a double buffer. pushFrame stores the previous pending input as
        // mCachedRenderData. pullFrame later puts that cached frame in place of the consumed
        // output frame, so FrameInfo objects are reused rather than created for each frame.
        EffectRender.IFrameInfoTransfer frameInfoTransfer = new EffectRender.IFrameInfoTransfer() {
            public FrameInfo mCachedRenderData = new FrameInfo();

            @Override
            public FrameInfo pullFrame() {
                FrameInfo effectRenderedData = null;
                YYVideo.this.effectRenderLock.lock();
                try {
                    // A frame is handed out only when isNew is set. Otherwise pullFrame returns
                    // null and the caller gets nothing new.
                    if (YYVideo.this.frameToBeRendered.isNew) {
                        effectRenderedData = YYVideo.this.frameToBeRendered;
                        YYVideo.this.frameToBeRendered = this.mCachedRenderData;
                        // With no cached frame, because no push happened since the last pull, a
                        // fresh FrameInfo keeps frameToBeRendered non-null for the next isNew
                        // check.
                        if (YYVideo.this.frameToBeRendered == null) {
                            YYVideo.this.frameToBeRendered = new FrameInfo();
                        }
                        this.mCachedRenderData = null;
                    }
                    return effectRenderedData;
                } finally {
                    YYVideo.this.effectRenderLock.unlock();
                }
            }

            @Override
            public void pushFrame(FrameInfo frame) {
                YYVideo.this.beautifyInputLock.lock();
                try {
                    FrameInfo old = YYVideo.this.frameToBeProcessed;
                    YYVideo.this.frameToBeProcessed = frame;
                    this.mCachedRenderData = old;
                    // This wakes a thread waiting on beautifyInput for new input. The signal is
                    // sent while the lock is held, as Condition requires.
                    YYVideo.this.beautifyInput.signal();
                } finally {
                    YYVideo.this.beautifyInputLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
            }
        };
        RenderStatusCallback renderStatusListener = new RenderStatusCallback() {
            @Override
            public void informRenderFps(int fps) {
                RenderStatusListener listener = YYVideo.this.mRenderStatusListener;
                if (listener != null) {
                    listener.informRenderFps(fps);
                }
            }

            @Override
            public void envInitFailed() {
                OnVideoStatusListener listener = YYVideo.this.mVideoStatusListener;
                if (listener != null) {
                    // Status 17000 is sent when the effect environment fails to start.
                    listener.onVideoStatusChange(17000);
                }
            }
        };
        this.mEffectRender.init(frameInfoTransfer, renderStatusListener, this.mEnableDumpFpsForDebug);
        this.mInitAROnCameraThread = true;
        Logger.logInfo(TAG, "[initEffectRender] end ");
        return true;
    }

    private void releaseEffectRender() {
        Logger.logInfo(TAG, "releaseEffectRender");
        // The flag is cleared before release so a later initEffectRender runs the full setup
        // again.
        this.mInitAROnCameraThread = false;
        this.mEffectRender.release(this.mShouldClearLutParams);
    }

    /**
     * first must be exactly length long. second is only read up to length and must be at least
     * that long, or the read fails.
     */
    public static boolean arrayEquals(long[] first, long[] second, int length) {
        if (first.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    public void enableCustomVideoCapture(boolean enable) {
        if (enable) {
            // This only swaps which controller mCameraCtrl points to. It does not stop or start
            // the one in use.
            this.mCameraCtrl = this.mCustomCaptureCtrl;
        } else {
            this.mCameraCtrl = this.mDefaultCaptureCtrl;
        }
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
    }

    public void setJoinPKChannelTs(long time) {
        VideoCrossPlatformApi.instance().setPKChannelTs(time);
    }

    public void setVideoCaptureOrientation(int LiveVideoConfigType, LorleliaOrientation orientation) {
        synchronized (this.lightLock) {
            // The values are compared by reference. Setting the same orientation again does
            // nothing, even when LiveVideoConfigType has changed.
            if (this.mUserSetVideoCaptureOrientation != orientation) {
                this.mUserSetVideoCaptureOrientation = orientation;
                this.mUserSetVideoCaptureOrientationType = getResoultionTypeWidthOrientation(orientation, LiveVideoConfigType);
                // the size comes packed as (width << 16) | height
                int packedSize = VideoSdkHolder.proxy.yyvideo_getConfigResolutionSize(this.mUserSetVideoCaptureOrientationType);
                // For example, packed 0x014000B4 gives width 0x0140 = 320 and height 0x00B4 = 180.
                int width = packedSize >> 16;
                int height = packedSize & 0xffff;
                Logger.logInfo(TAG, "setVideoCaptureOrientation " + this.mUserSetVideoCaptureOrientationType + " width " + width + " height " + height);
                // When the native size is not positive, the previous preferred encode size stays
                // as it was.
                if (width > 0 && height > 0) {
                    this.mPreferEncodeWidth = width;
                    this.mPreferEncodeHeight = height;
                }
                Logger.logInfo(TAG, "mUserSetVideoCaptureOrientation " + this.mUserSetVideoCaptureOrientation + " mUserSetVideoCaptureOrientationType " + this.mUserSetVideoCaptureOrientationType);
                // Drawing is paused before the message is posted. The handler that processes it is
                // expected to resume drawing after the orientation is applied.
                setDrawPaused(true);
                this.mHandler.sendEmptyMessage(VIDEO_CONTROL_MSG_SET_VIDEOCAPTURE_ORIENTATION);
            }
        }
    }

    public boolean isLandScape(LorleliaOrientation orientation) {
        return orientation == LorleliaOrientation.ORIENTATION_90 || orientation == LorleliaOrientation.ORIENTATION_270;
    }

    /**
     * This maps a resolution type to its landscape form when the orientation is 90 or 270, and
     * back to portrait otherwise. Types with no pair come back unchanged.
     */
    public int getResoultionTypeWidthOrientation(LorleliaOrientation orientationType, int LiveVideoConfigType) {
        if (isLandScape(orientationType)) {
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high_landscape.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p_landscape.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p_landscape.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std_landscape.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent_landscape.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p_landscape.getValue();
            }
            return LiveVideoConfigType;
        } else if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high_landscape.getValue()) {
            return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high.getValue();
        } else {
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p_landscape.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_540p.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p_landscape.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_480p.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std_landscape.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent_landscape.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_fluent.getValue();
            }
            if (LiveVideoConfigType == VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p_landscape.getValue()) {
                return VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_180p.getValue();
            }
            return LiveVideoConfigType;
        }
    }
}
