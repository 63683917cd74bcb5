package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.view.TextureView;
import android.view.View;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import media.common.core.face.FaceDetector;
import app.sdk.VideoSdkHolder;
import app.log2.Logger;

public class YYVideo extends YYVideoInterface {
    public static final String TAG = "YYVideo";
    public static final int ANR_LIMIT_SECS = 5;
    public static final int OP_FIRST_IFRAME_ARRIVE = 5002;
    public static final int OP_NETWORK_CONNECTED = 5003;
    public static final int OP_NETWORK_DISCONNECTED = 5004;
    public static final int OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 5005;
    public static final int OP_CAMERA_RESOLUTION_SET = 5006;
    public static final int OP_CAMERA_OPEN_ERROR = 5007;
    public static final int OP_REFRESH_STATISTICS = 5008;
    public static final int OP_REFRESH_LOSS_RATE = 5009;
    public static final int OP_NETWORK_RECONNECTING = 5010;
    public static final int OP_NETWORK_REQUEST_REGET = 5011;
    public static final int OP_ENCODE_SIZE_CHANGED = 5012;
    public static final int OP_ENCODE_ASM_DISABLED = 5013;
    public static final int OP_ENCODE_OUTPUT_DELAYED = 5014;
    public static final int OP_DECODE_OUTPUT_DELAYED = 5015;
    public static final int OP_SWENCODER_OVERSIZED = 5016;
    public static final int OP_ENCODE_INVALID_CODEC = 5017;
    public static final int OP_AUDIOLIB_NOT_LOADED = 5018;
    public static final int OP_UNSUPPORTED_CODEC_TYPE = 5019;
    public static final int OP_CAMERA_PREVIEW_DRAWN = 5020;
    public static final int OP_FIRST_FRAME_ASSEMBLED = 5021;
    public static final int OP_FIRST_IFRAME_ASSEMBLED = 5022;
    public static final int OP_VIDEO_MIX_INFO_CHANGED = 5023;
    public static final int OP_VIDEO_CROP_INFO_CHANGED = 5024;
    public static final int OP_VIDEO_ORIENTATION_CHANGED = 5025;
    public static final int OP_VIDEO_BLEND_UID_CHANGED = 5026;
    public static final int OP_UPSTREAM_BANDWIDTH_LOW = 5027;
    public static final int OP_UPSTREAM_BANDWIDTH_NORMAL = 5028;
    public static final int OP_PLAY_RECORD_PROCESS_DONE = 5029;
    public static final int OP_PLAY_RECORD_PROCESS_PERCENT = 5030;
    public static final int OP_VIDEO_RENDER_MODE_CHANGED = 5031;
    public static final int OP_INVALID_CAMERA_INDEX = 6002;
    public static final int OP_FIRST_PACKET_RECEIVED = 6003;
    public static final int OP_NETWORK_CONNECTED_TCP = 6004;
    public static final int OP_VIDEO_FIRST_PACKET_SENDED = 6005;
    public static final int OP_STATE_P2P_CONNECTED = 9000;
    public static final int OP_STATE_P2P_DISCONNECTED = 9001;
    public static final int OP_LOW_VIDEO_QUALITY = 10000;
    public static final int OP_NORMAL_VIDEO_QUALITY = 10001;
    public static final int OP_REMOTE_OPEN_AUTO_FLESH = 11000;
    public static final int OP_LOCAL_OPEN_AUTO_FLESH = 11001;
    public static final int OP_CAMERA_ORIENTATION_SET = 12000;
    public static final int OP_CONNECT_ERROR = 12001;
    public static final int OP_PK_STREAM_STATE_CHANGED = 12002;
    public static final int OP_REDIRECT_DIRECTORIP = 13000;
    public static final int OP_LOGIN_DIRECTOR_RES = 13001;
    public static final int OP_PLAY_SMOOTH_STATUS = 14000;
    public static final int OP_SUCCESS_VS_IP_REPORT = 16001;
    public static final int OP_FAIL_VS_IP_REPORT = 16002;
    public static final int OP_MEDIA_VIDEO_FLAG_REPORT = 16003;
    public static final int OP_RENDER_ENV_INIT_FAILED = 17000;
    public static final int OP_VIDEO_MIC_INFO_UPDATE = 18001;
    public static final int OP_VIDEO_ROOM_USER_LIST = 18002;
    public static final int OP_VIDEO_ENABLE_MIC_RES = 18003;
    public static final int OP_VIDEO_ENABLE_MIC_FAILED = 18004;
    public static final int OP_VIDEO_GET_USER_ROOM_LIST_FAILED = 18005;
    public static final int OP_KICKED = 19001;
    public static final int OP_VIDEO_ON_SOMEBODY_JOINEDCHANNEL = 19002;
    public static boolean dumpVideoFrame = false;
    /**
     * 921600 equals 640 x 480 x 3.
     */
    public static final int DEFAULT_IMAGE_SIZE = 921600;
    public static final int MAX_CAPTURE_WIDTH = 2147483647;
    public static final int CAMERA_SIZE_ALIGN = 16;
    public static final int FRAMES_NEED_CHECKED = 10;
    /**
     * A uid of zero marks the local preview in uid-keyed lookups.
     */
    public static final long PREVIEW_UID = 0L;
    public static final int PROGRAM_COUNT = 1;
    public static final int RESET_METERING_DELAY = 3000;
    public static int BLACK_LEVEL = 32;
    public static float BLACK_RATIO = 0.95F;
    /**
     * An empty array used only as a lock object.
     */
    public Object lightLock = new byte[0];
    public LorleliaOrientation mUserSetVideoCaptureOrientation = null;
    public int mUserSetVideoCaptureOrientationType = -1;
    public boolean mIsSdkCreated = false;
    public boolean mIsHost = false;
    public int mMinCaptureWidth = 0;
    public int mCameraRawWidth = 0;
    public int mCameraRawHeight = 0;
    public int mCameraRawRegionWidth;
    public int mCameraRawRegionHeight;
    public int mMaxCaptureFrameRate = 0;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public int mEncodeWidth = 320;
    public int mEncodeHeight = 180;
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;
    public boolean mCameraSupportTorch = false;
    public int mDecodeWidth = 320;
    public int mDecodeHeight = 240;
    public boolean portrait = false;
    public boolean upsideDown = false;
    public boolean mFrontCamera = false;
    public boolean mFrontCameraMirrorImage = false;
    public byte[] cameraBufData = null;
    public Context mContext = null;
    public Messenger mMessenger = null;
    public HandlerThread mHandlerThread = null;
    public Handler mHandler = null;
    public boolean isCamera2Supported = detectCamera2Support();
    public volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public OnVideoStatusListener mVideoStatusListener = null;
    public IVideoFrameObserver mVideoFrameObserver = null;
    public int mCameraIndex = 0;
    public ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
    public ICameraCtrl mDefaultCaptureCtrl;
    public ICameraCtrl mCameraCtrl;
    public SurfaceTexture mSurfaceTexture;
    public GLSurfaceView mShowView;
    public RenderMode mShowViewRenderMode;
    public RenderModePriority mRenderModePriority;
    public GLES20ImageRender mShowViewGles20Render;
    public TextureView mTextureView;
    public TextureViewRender mRender;
    public boolean running;
    public boolean mUseAutoExposure;
    public Rect mMeteringArea;
    public int evFinal;
    public int evFrameCnt;
    public volatile boolean mIsVideoMuted;
    public int mFramesChecked;
    public boolean mCameraGranted;
    public boolean mEncodeASMDisabled;
    public boolean mEncodeOutputDelayed;
    public boolean mDecodeOutputDelayed;
    public boolean mSWEncoderOversized;
    public boolean mEncodeInvalidCodec;
    public boolean mAudioLibNotLoaded;
    public long mGPUPreProcessWaitTime;
    public boolean mCanEnableFaceBeauty;
    public boolean mEnableFaceBeauty;
    public int mLutBeautifyStrength;
    public int mSmoothStrength;
    public final EffectRender mEffectRender;
    public boolean mShouldClearLutParams;
    public boolean mEnableDumpFpsForDebug;
    public Yuv420pFrameProcessor mYuv420pFrameProcessor;
    public ICamera.FrameProcessor mYuv420pEmptyFrameProcessor;
    public byte[] mCustomTransformedData;
    public byte[] mCustomRgbaData;
    public RgbaRenderFilter mCustomRenderFilter;
    public FrameBuffer mCustomFramebuffer;
    public final Object mCustomVideoCaptureLock;
    public byte[] mCacheYuv;
    public GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback;
    public GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener;
    public GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener;
    public boolean mVideoPlaying;
    public List<Runnable> mFirstIFrameNotificationList;
    public boolean mPreviewDrawnNotify;
    public boolean mVideoMixInfoNotify;
    public boolean mBlendUidInfoNotify;
    public int mVideoMixInfo;
    public long[] mBlendUids;
    public CropInfo mCropInfo;
    public Orientation mOrientation;
    public OrientationFlag mOrientationFlag;
    public RenderMode mStreamRenderMode;
    public Orientation mDisplayOrientation;
    public AtomicBoolean mVideoStarted;
    public long mLastVideoStartTs;
    public long mLastVideoDuration;
    public boolean mIsStreamInPkMode;
    public YYVideoJniProxy.IDecodeCallback mDecodeCallback;
    public BackgroundData mBackgroundData;
    public ReentrantLock mBGDataLock;
    public RenderData glRenderData;
    public RenderData glRenderDataToShow;
    public ReentrantLock imageDataLock;
    public CountDownLatch mCameraOpenLatch;
    public volatile FrameInfo frameToBeProcessed;
    public volatile FrameInfo frameToBeRendered;
    public final Lock effectRenderLock;
    public final int mThreadNum;
    public final Lock beautifyInputLock;
    public final Lock beautifyOutputLock;
    public final Condition beautifyInput;
    public final Condition beautifyOutput;
    public volatile int beautifyNextSeqProcess;
    public volatile int beautifyNextSeqOutput;
    public BeautifyThread[] beautifyThreads;
    public int[] roiAndOrientationOutput;
    public FPSPrinter mEncodeFps;
    public final VideoConfigChangeListener mConfigChangeListenr;
    public boolean mIsInP2pMode;
    public Map<Long, MultiViewRenderCanvas> glSurfaceViewMap;
    public Map<Long, RenderData> renderDataMap;
    public Map<Long, RenderData> renderDataToShowMap;
    public Map<Long, GLES20ImageRender> mShowViewGles20RenderMap;
    public long mLocalUid;
    public boolean mIsCapturePaused;
    public boolean mDrawPaused;
    public ReentrantLock renderLock;
    public boolean mCameraSupportsFocusArea;
    public boolean mCameraSupportsMeteringArea;
    public boolean mCameraSupportsVideoContinuousFocus;
    public boolean mCameraSupportsAutoFocus;
    public Matrix mMatrix;
    public Matrix transformMatrix;
    public int mLeftMargin;
    public int mTopMargin;
    public int mViewWidth;
    public int mViewHeight;
    public int mScaledPreviewWidth;
    public int mScaledPreviewHeight;
    public int mSensorWidth;
    public int mSensorHeight;
    public Camera.AutoFocusCallback mFocusOnTouchCallback;
    public final int mMinZoom;
    public int mMaxZoom;
    public final float mMinScale;
    public float mMaxScale;
    public float mZoomRatio;
    public float mScale;
    public Runnable mResetMeteringAreaTask;
    public View.OnTouchListener mOnTouchListener;
    public GLSurfaceView.EGLConfigChooser mEglConfigChooser;
    public AtomicInteger mBlackFrameCounter;
    public AtomicInteger mOtherFrameCounter;
    public RenderStatusListener mRenderStatusListener;
    public boolean mInitAROnCameraThread;
    public ScreenCaptureController.ScreenCaptureCallback mCallback;
    public ScreenCaptureController mScreenCaptureController;
    public YYVideoInterface.OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
    public boolean mVideoPlaySmoothStatus;
    public ReentrantLock mUserInfoLock;
    public short mWidthBase;
    public short mHeightBase;
    public List<YYVideoInterface.InteractiveUserInfo> mInteractiveUserInfos;
    public boolean mAddedWatermark;
    public FaceDetector.FaceNumResultCallback getFaceNumResultCB;
    public boolean getFaceNumFlag;

    public interface ICameraCtrl {
        boolean openCamera();

        boolean openCamera(int width, int height, int fps) throws InvalidCameraIndexException;

        void pauseCapture();

        void resumeCapture();

        void safeReleaseCamera();

        boolean switchCamera(int cameraIndex);
    }

    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int width, int height, int format, int rotation, int flags, long timestamp);
    }

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int op);

        void onVideoStatusChange(int op, long value);

        void onVideoStatusChange(int op, long value1, long value2);

        void onVideoStatusChange(int op, long value1, long value2, short value3);

        void onVideoStatusChange(int op, List<IPInfo> ipInfos, long value1, long value2, byte[] data, int value3, int value4);

        void onVideoStatusChange(int op, long[] values);
    }

    public interface RenderStatusListener {
        void informRenderFps(int fps);
    }

    public class BackgroundData {
        public int height;
        public byte[] rgbaBuf;
        public boolean updated = false;
        public int width;
    }

    public class CustomCaptureCtrl implements ICameraCtrl {
        /**
         * Its methods do nothing: opening always reports failure, and switching always reports
         * success, so frames must come from elsewhere while this controller is active.
         */
        private CustomCaptureCtrl() {
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public boolean openCamera(int w, int h, int fps) throws InvalidCameraIndexException {
            return false;
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public boolean openCamera() {
            return false;
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public void safeReleaseCamera() {
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public void resumeCapture() {
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public boolean switchCamera(int cameraIndex) {
            // Returns true without changing any state, so callers see a switch as successful.
            return true;
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public void pauseCapture() {
        }
    }

    public static class CropInfo {
        public int cropBottom;
        public int cropLeft;
        public int cropRight;
        public int cropTop;
        public int heightBase;
        public int widthBase;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Produces the form "[widthBase x heightBase]left,top,right,bottom", for example
            // "[640x480]0,0,640,360".
            sb.append("[");
            sb.append(this.widthBase);
            sb.append("x");
            sb.append(this.heightBase);
            sb.append("]");
            sb.append(this.cropLeft);
            sb.append(",");
            sb.append(this.cropTop);
            sb.append(",");
            sb.append(this.cropRight);
            sb.append(",");
            sb.append(this.cropBottom);
            return sb.toString();
        }
    }

    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    public static enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);
        
        public int val;

        /**
         * Any value other than 0 or 1, including negative ones, maps to NONE.
         */
        public static RenderMode valueOf(int value) {
            switch (value) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }

        private RenderMode(int value) {
            // This first assignment is always overwritten by the constructor argument.
            this.val = 2;
            this.val = value;
        }
    }

    public static enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

        /**
         * Unknown values fall back to STREAM_RENDER_MODE_FIRST, the same as 0.
         */
        public static RenderModePriority valueOf(int value) {
            switch (value) {
                case 0:
                    return STREAM_RENDER_MODE_FIRST;
                case 1:
                    return SHOW_VIEW_RENDER_MODE_FIRST;
                default:
                    return STREAM_RENDER_MODE_FIRST;
            }
        }
    }

    public class VideoConfigChangeListener implements SdkEnvironment.EnvConfig.ConfigListener {
        @Override // com.ralbevan.mobile.util.SdkEnvironment.EnvConfig.ConfigListener
        public void onConfigChanged() {
            // Congestion control is re-applied only while reservedInt2 is positive; otherwise a
            // config change leaves it untouched.
            if (SdkEnvironment.CONFIG.reservedInt2 > 0) {
                // Any nonzero mode from the native side counts as enabled.
                YYVideo.this.enableCongestionControl(VideoSdkHolder.proxy.yyvideo_getCongestionControlMode() != 0);
            }
        }
    }

    // The custom capture controller is active when it is the current camera controller.
    private boolean isCustomCapture() {
        return this.mCustomCaptureCtrl == this.mCameraCtrl;
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    // Dumps a raw frame to external storage when frame dumping is enabled.
    public static final void writeYuv(byte[] image, String fileName) {
        // Does nothing unless the static dumpVideoFrame flag is set; a missing target directory or
        // a write error is only printed, never thrown.
        if (dumpVideoFrame) {
            try {
                FileOutputStream outputStream1 = new FileOutputStream(new File("/sdcard/pic/" + fileName));
                outputStream1.write(image);
                // The stream is not closed when write throws, because close sits inside the try
                // after the write.
                outputStream1.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    public static final void printArray(byte[] array) {
        int index = 0;
        while (true) {
            int current = index;
            if (current < array.length) {
                byte value = array[current];
                index = current + 1;
            } else {
                return;
            }
        }
    }

    private void drawWithTexture(int textureId) {
        // The filter takes an array of textures, so the single id is wrapped in a one-element
        // array.
        int[] textures = new int[]{textureId};
        this.mCustomRenderFilter.useProgram();
        // Clears to opaque black first so areas the filter does not cover show black instead of
        // the previous frame.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        this.mCustomRenderFilter.draw(textures, null, null, 0);
        this.mCustomRenderFilter.unUseProgram();
    }

    // Camera2 is considered supported only on releases newer than 5.1.0.
    private boolean detectCamera2Support() {
        int[] min_support_camera2_version = {5, 1, 0};
        String[] os_version = Build.VERSION.RELEASE.split("\\.");
        int i = 0;
        while (i < os_version.length) {
            try {
                int ver = Integer.parseInt(os_version[i]);
                if (ver > min_support_camera2_version[i]) {
                    // A component above the minimum decides at once; e.g. "6.0" returns true on
                    // its first component.
                    return true;
                }
                // A lower component decides at once, e.g. "4.4.2" returns false on its first
                // component.
                if (ver < min_support_camera2_version[i]) {
                    return false;
                }
                // An equal component defers to the next one; "5.1" runs out of components after
                // two equal parts and falls through to false, as does "5.1.0".
                i++;
            } catch (RuntimeException e) {
                Logger.logError(TAG, "failed to parse Build.VERSION.RELEASE:\t" + Build.VERSION.RELEASE, e);
                if (Build.VERSION.SDK_INT > 22) {
                    return true;
                }
                return false;
            }
        }
        // Reached only when every component matched the minimum, so an exact 5.1.0 is treated as
        // unsupported.
        return false;
    }

    private void setConfigEncParam(int maxVideoEncoderConfiguration, int maxFrameRate, boolean forceReset) {
        // The encoder configuration is first combined with the user's capture orientation; the log
        // and the native call both see that combined value, not the raw argument.
        int conf = getResoultionTypeWidthOrientation(this.mUserSetVideoCaptureOrientation, maxVideoEncoderConfiguration);
        Logger.logInfo(TAG, "set maxVideoEncoderConfiguration:" + conf + " ,maxFrameRate:" + maxFrameRate);
        // Zero or negative rates become -1 and anything above 30 is clamped to 30, so the stored
        // capture rate is always -1 or within 1..30.
        if (maxFrameRate <= 0) {
            maxFrameRate = -1;
        } else if (maxFrameRate > 30) {
            maxFrameRate = 30;
        }
        // The clamped value is stored before it is passed on, so the field and the native
        // configuration always agree.
        this.mMaxCaptureFrameRate = maxFrameRate;
        VideoSdkHolder.proxy.yyvideo_setConfigEncParam(conf, this.mMaxCaptureFrameRate, forceReset);
    }

    private void selectResolutionType(int resolutionType, boolean isHost) {
        // The orientation-adjusted type is used for both the size lookup and the native setting,
        // so both describe the same resolution.
        int typeWithOrientation = getResoultionTypeWidthOrientation(this.mUserSetVideoCaptureOrientation, resolutionType);
        // The size holds the width in the high 16 bits and the height in the low 16 bits.
        int resolutionSize = VideoSdkHolder.proxy.yyvideo_getConfigResolutionSize(typeWithOrientation);
        // Example: 0x050002D0 gives width 0x0500 = 1280 and height 0x02D0 = 720. A negative size
        // would make the shifted width negative, which the check below rejects.
        int encodeWidth = resolutionSize >> 16;
        int encodeHeight = resolutionSize & 65535;
        Logger.logInfo(TAG, "setConfigResolutionType " + typeWithOrientation + " width " + encodeWidth + " height " + encodeHeight);
        // A zero or negative dimension leaves the previous preferred encode size in place, but the
        // resolution type is still sent to the native side.
        if (encodeWidth > 0 && encodeHeight > 0) {
            this.mPreferEncodeWidth = encodeWidth;
            this.mPreferEncodeHeight = encodeHeight;
        }
        VideoSdkHolder.proxy.yyvideo_setConfigResolutionType(typeWithOrientation, isHost);
    }

    private void requstAllSubRender() {
        try {
            // Taking the lock inside the try means a failure to lock would still reach the unlock
            // in finally; the map is only iterated while this lock is held.
            this.imageDataLock.lock();
            for (Map.Entry<Long, MultiViewRenderCanvas> entry : this.glSurfaceViewMap.entrySet()) {
                // Only asks each view to render; the drawing itself happens later on that view's
                // GL thread.
                entry.getValue().mGLSurfaceView.requestRender();
            }
        } finally {
            this.imageDataLock.unlock();
        }
    }
}
