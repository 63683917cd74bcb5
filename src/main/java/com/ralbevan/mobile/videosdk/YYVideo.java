/*
 * Wraps the native video SDK proxy (VideoSdkHolder.proxy) with camera capture, frame processing,
 * hand-off to the encoder, and GL rendering of local and remote video. Camera frames enter
 * Yuv420pFrameProcessor, which scales, rotates and mirrors them in a shared buffer. It then swaps
 * that buffer either into frameToBeRendered for the effect renderer or into frameToBeProcessed for
 * two BeautifyThread workers, which optionally smooth the frame, encode it in sequence order and,
 * for the host, copy it into glRenderData for preview. Decoded remote frames arrive through
 * mDecodeCallback and are written into glRenderData or into per-uid entries of renderDataMap under
 * imageDataLock; each GLES20ImageRender pulls them through prepareRenderDataListener, which swaps
 * the pending buffer with the shown one. Native status messages reach EventHandler on the
 * HandlerThread that bind() creates, and that same thread runs camera open and release, so bind()
 * must come before any camera or handler use.
 */
package com.ralbevan.mobile.videosdk;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.filter.ILutEffect;
import com.ralbevan.mobile.videosdk.filter.LutEffect;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import app.beautify.BeautifyEvents;
import app.log2.Logger;
import app.media.host.HostChecker;
import app.sdk.VideoSdkHolder;

/**
 * 音视频接口
 */
@SuppressWarnings({"unused", "deprecation"})
public class YYVideo extends YYVideoInterface {
    public static final String TAG = "YYVideo";
    public static final int ANR_LIMIT_SECS = 5;
    // Status codes. EventHandler receives them as msg.what through the Messenger registered in
    // bind() and forwards them as the op argument of OnVideoStatusListener. Some are raised
    // directly from Java as well: OP_CAMERA_OPEN_ERROR from the camera path,
    // OP_REMOTE_VIDEO_RESOLUTION_CHANGED and OP_PK_STREAM_STATE_CHANGED from the decode callbacks,
    // and OP_VIDEO_CROP_INFO_CHANGED from setCropInfoOrientation.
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
    // Static switch read by writeYuv. While it is true, every instance writes the frames passed to
    // writeYuv to files, on the calling frame or decode thread.
    public static boolean dumpVideoFrame = false;
    // Equals 1280 * 720. The render buffers below are sized as this many luma bytes plus two
    // quarter-size chroma planes.
    public static final int DEFAULT_IMAGE_SIZE = 921600;
    // Integer.MAX_VALUE. The size selector stores this value in mMinCaptureWidth when it has to
    // fall back, and onEmptyFrame tests for the same value to stop retrying.
    public static final int MAX_CAPTURE_WIDTH = 2147483647;
    // The selector rounds the preferred encode size up to a multiple of this value with a bit
    // mask, so it must stay a power of two for that rounding to be correct.
    public static final int CAMERA_SIZE_ALIGN = 16;
    // Number of leading frames onNonemptyFrame scans for any non-zero byte. If all of them are
    // zero, OP_CAMERA_OPEN_ERROR is reported once.
    public static final int FRAMES_NEED_CHECKED = 10;
    public static final long PREVIEW_UID = 0L;
    public static final int PROGRAM_COUNT = 1;
    public static final int RESET_METERING_DELAY = 3000;
    // Luma threshold and share of dark pixels passed to every IsBlackFrame call. Both are mutable
    // statics, so a change affects every instance and every capture path at once.
    public static int BLACK_LEVEL = 32;
    public static float BLACK_RATIO = 0.95F;
    // Guards mUserSetVideoCaptureOrientation and its type. setVideoCaptureOrientation and
    // unbindForResident write them, and doWithOrientation reads them while a camera is opening.
    public Object lightLock = new byte[0];
    // Null together with type -1 means the user set no capture orientation, and doWithOrientation
    // then derives the rotation from the display.
    public LorleliaOrientation mUserSetVideoCaptureOrientation = null;
    public int mUserSetVideoCaptureOrientationType = -1;
    public boolean mIsSdkCreated = false;
    public boolean mIsHost = false;
    // Lower bound on the camera preview width used by the size selector. onEmptyFrame raises it to
    // the current capture width so the next open picks a larger size; Integer.MAX_VALUE marks that
    // the selector already fell back.
    public int mMinCaptureWidth = 0;
    // Raw preview size chosen by the selector, already swapped to portrait order for a landscape
    // camera. The region fields give the part of the raw frame that onNonemptyFrame scales to the
    // capture size when the two sizes differ.
    public int mCameraRawWidth = 0;
    public int mCameraRawHeight = 0;
    public int mCameraRawRegionWidth;
    public int mCameraRawRegionHeight;
    // Either -1 (no limit) or a frame rate from 1 to 30, as clamped by setConfigEncParam. It is
    // passed to configPreviewSize on the next open.
    public int mMaxCaptureFrameRate = 0;
    // Size of frames after scaling but before rotation. portrait decides whether the frame handed
    // to the encoder keeps this order or swaps it.
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    // Preferred encode size. setEncodeResolution, selectResolutionType and
    // setVideoCaptureOrientation set it; openCamera and the size selector read it on the next
    // camera open.
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public int mEncodeWidth = 320;
    public int mEncodeHeight = 180;
    // Picture size inside the encoded frame. EventHandler updates it on OP_ENCODE_SIZE_CHANGED,
    // the selector updates it on open, and updateFrameInfo copies it into each FrameInfo for
    // preview sizing.
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;
    public boolean mCameraSupportTorch = false;
    // Size of the last decoded remote frame. A change triggers a display update and
    // OP_REMOTE_VIDEO_RESOLUTION_CHANGED in onDecodeCallback; the atlas path stores the size of
    // the first tile.
    public int mDecodeWidth = 320;
    public int mDecodeHeight = 240;
    // Set by doWithOrientation from the final rotation angle: 0 gives portrait, 90 landscape, 180
    // portrait upside down and 270 landscape upside down. The frame processor rotates or flips
    // each frame to match.
    public boolean portrait = false;
    public boolean upsideDown = false;
    public boolean mFrontCamera = false;
    // When true and the camera faces front, the frame processor mirrors the pixels itself.
    // Otherwise the mirroring is left to the effect renderer or the display.
    public boolean mFrontCameraMirrorImage = false;
    // Working capture buffer that the camera fills. Its array is swapped with scratch buffers and
    // FrameInfo slots on every frame, so the object it points to changes from frame to frame.
    public byte[] cameraBufData = null;
    public Context mContext = null;
    public Messenger mMessenger = null;
    public HandlerThread mHandlerThread = null;
    public Handler mHandler = null;
    // Chooses CameraImpl2 with YUV_420_888 or CameraImpl with NV21 when a camera is opened.
    // enableCamera2API can later narrow it.
    public boolean isCamera2Supported = detectCamera2Support();
    // Volatile because frame, focus and release code read it on different threads. Opening and
    // releasing the camera happen under cameraLock.
    public volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public OnVideoStatusListener mVideoStatusListener = null;
    public IVideoFrameObserver mVideoFrameObserver = null;
    public int mCameraIndex = 0;
    // mCameraCtrl points at one of these two controllers, and isCustomCapture compares by
    // identity. Switching controllers does not release an open camera.
    public ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
    public ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    public ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;
    public SurfaceTexture mSurfaceTexture;
    public GLSurfaceView mShowView;
    public RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    public RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;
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
    public boolean mCanEnableFaceBeauty = true;
    public boolean mEnableFaceBeauty;
    public int mLutBeautifyStrength;
    public int mSmoothStrength;
    public final EffectRender mEffectRender = new EffectRender();
    public boolean mShouldClearLutParams;
    public boolean mEnableDumpFpsForDebug;
    // The empty processor is installed in doSafeReleaseCamera before stopPreview, so frames
    // delivered during release reach no processing code.
    public Yuv420pFrameProcessor mYuv420pFrameProcessor = new Yuv420pFrameProcessor();
    public ICamera.FrameProcessor mYuv420pEmptyFrameProcessor = new ICamera.FrameProcessor.EmptyFrameProcessor();
    // Scratch buffers for the custom capture paths, guarded by mCustomVideoCaptureLock and
    // released in unbindForResident. mCacheYuv holds the RGBA-to-YUV result of
    // sendCustomVideoCaptureDrawData.
    public byte[] mCustomTransformedData;
    public byte[] mCustomRgbaData;
    public RgbaRenderFilter mCustomRenderFilter;
    public FrameBuffer mCustomFramebuffer;
    public final Object mCustomVideoCaptureLock = new byte[0];
    public byte[] mCacheYuv;
    // Called by a renderer before drawing. Under mUserInfoLock it copies the layout bases and, for
    // each blended uid, the matching seat rectangle from mInteractiveUserInfos into
    // glRenderDataToShow, so tiles follow the latest setInteractiveUids layout.
    public GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback = new GLES20ImageRender.UpdateRenderUserInfoCallback() {
        @Override
        public void updateRenderUserInfo() {
            mUserInfoLock.lock();
            try {
                // Null before initRenderData and after stopVideo or stopVideoForResident.
                if (glRenderDataToShow == null) {
                    return;
                }

                if (glRenderDataToShow.mRenderWidthBase != mWidthBase || glRenderDataToShow.mRenderHeightBase != mHeightBase) {
                    Logger.logInfo("YYVideo", "widthBase(" + glRenderDataToShow.mRenderWidthBase + " -> " + mWidthBase + ")");
                    Logger.logInfo("YYVideo", "heightBase(" + glRenderDataToShow.mRenderHeightBase + " -> " + mHeightBase + ")");
                    glRenderDataToShow.mRenderWidthBase = mWidthBase;
                    glRenderDataToShow.mRenderHeightBase = mHeightBase;
                }

                // Only the first mRenderFrameNum tiles are matched. Each tile scans the whole user
                // list for its uid, and a tile with no match keeps its previous rectangle.
                for (int i = 0; i < glRenderDataToShow.mRenderFrameNum; i++) {
                    boolean isUidAdjusted = false;

                    for (InteractiveUserInfo info : mInteractiveUserInfos) {
                        if (info.uid == glRenderDataToShow.mBlendUids[i]) {
                            glRenderDataToShow.mRenderLeftArray[i] = info.left;
                            glRenderDataToShow.mRenderRightArray[i] = info.right;
                            glRenderDataToShow.mRenderBottomArray[i] = info.bottom;
                            glRenderDataToShow.mRenderTopArray[i] = info.top;
                            isUidAdjusted = true;
                            break;
                        }
                    }

                    if (!isUidAdjusted) {
                        Logger.logError("YYVideo", "can not adjust the rect of uid: " + glRenderDataToShow.mBlendUids[i]);
                    }
                }

                // 处理render数据错误的情况
                if (mInteractiveUserInfos.isEmpty()) {
                    glRenderDataToShow.mRenderFrameNum = 0;
                }
            } catch(Exception e) {
                Logger.logWarnWithThrowable("YYVideo", "update Render UserInfo failed", e);
            } finally {
                mUserInfoLock.unlock();
            }
        }
    };
    // Per-draw hand-off to a GLES20ImageRender. It passes the background image, promotes the
    // newest pending RenderData to the shown slot by swapping, and pushes the current display
    // settings. Returning false tells the renderer there is nothing valid to draw.
    public GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener = new GLES20ImageRender.PrepareRenderDataListener() {
        @Override
        public boolean onPreparingRenderData(long uid, GLES20ImageRender render, boolean drawPreview) {
            mBGDataLock.lock();
            try {
                render.setmBackgroundData(mBackgroundData);
            } finally {
                mBGDataLock.unlock();
            }

            // Data is rejected when nothing is pending or its preview flag differs from what this
            // renderer draws. A uid with its own renderDataMap entry is still accepted; for
            // example, a remote tile with drawPreview true passes through the map branch.
            boolean isPrepareDataInvalid = (glRenderData == null || glRenderData.preview != drawPreview);
            if(isPrepareDataInvalid) {
                isPrepareDataInvalid = !renderDataMap.containsKey(uid);
            }
            if(isPrepareDataInvalid) {
                Logger.logDebug("YYVideo", "onPreparingRenderData() is bad condition: uid = [" + uid + "], drawPreview = [" + drawPreview + "], contain uids = [" + renderDataMap.get(uid) + "]");
                return false;
            }

            RenderData nowToRenderingData;
            imageDataLock.lock();
            try {
                // The pending buffer becomes the shown one, and the previously shown buffer
                // becomes the next write target. The decoder and the GL thread therefore never
                // write and read the same RenderData, and no pixels are copied.
                if (renderDataMap.containsKey(uid)) {
                    if(!renderDataMap.get(uid).rendered){
                        RenderData nowToShowRenderingData = renderDataToShowMap.get(uid); // 交换待画数据与上一次显示的数据
                        renderDataToShowMap.put(uid, renderDataMap.get(uid));
                        renderDataMap.put(uid, nowToShowRenderingData);
                    }else{
                        Logger.logInfo("YYVideo", "redraw last frame");
                    }
                } else {
                    if(!glRenderData.rendered){
                        RenderData tmpRenderData = glRenderDataToShow; // 交换待画数据与上一次显示的数据
                        glRenderDataToShow = glRenderData;
                        glRenderData = tmpRenderData;
                    }else{
                        Logger.logInfo("YYVideo", "redraw last frame");
                    }
                }
                if (renderDataMap.containsKey(uid)) {
                    nowToRenderingData = renderDataToShowMap.get(uid);
                } else {
                    nowToRenderingData = glRenderDataToShow;
                }
            } finally {
                imageDataLock.unlock();
            }

            if (nowToRenderingData == null) {
                Logger.logInfo("YYVideo", "onPreparingRenderData nowToRenderingData is null");
                return false;
            }

            // Marks this frame consumed so the next call without new data redraws it instead of
            // swapping.
            nowToRenderingData.rendered = true;
            render.setRenderDataToShow(nowToRenderingData);
            render.setmFrontCamera(nowToRenderingData.isFrontCamera);
            render.setmDisplayOrientation(mDisplayOrientation);
            render.setmCropInfo(mCropInfo);
            render.setmStreamRenderMode(mStreamRenderMode);
            render.setmShowViewRenderMode(mShowViewRenderMode);
            render.setmRenderModePriority(mRenderModePriority);
            render.setmFrontCameraMirrorImage(nowToRenderingData.mNeedMirrored);
            // mMirrorSwitched is set when the mirror flag flipped between frames, and the vertex
            // buffer must then be rebuilt for the new orientation.
            if (nowToRenderingData.mMirrorSwitched) {
                render.updateVertexBuffer();
            }

            return true;
        }
    };
    // Runs after a renderer draws. It sends notifications that were held back until a frame was
    // actually on screen, then clears each one-shot flag so every event is reported once.
    public GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener = new GLES20ImageRender.NotifyDrawEventListener() {

        @Override
        public void notifyDrawEvent() {
            // Queued first-I-frame notifications run while the list lock is held, so their
            // listener calls must not add to this list on the same thread.
            synchronized (mFirstIFrameNotificationList) {
                Iterator<Runnable> it = mFirstIFrameNotificationList.iterator();
                while (it.hasNext()) {
                    Runnable r = it.next();
                    r.run();
                }
                mFirstIFrameNotificationList.clear();
            }
            // mPreviewDrawnNotify is set by the frame processor on the first camera frame; the mix
            // and blend flags are set by setVideoMixInfo.
            if (mPreviewDrawnNotify) {
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(OP_CAMERA_PREVIEW_DRAWN);
                }
                mPreviewDrawnNotify = false;
            }
            if (mVideoMixInfoNotify) {
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(OP_VIDEO_MIX_INFO_CHANGED, mVideoMixInfo);
                }
                mVideoMixInfoNotify = false;
            }
            if (mBlendUidInfoNotify) {
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(OP_VIDEO_BLEND_UID_CHANGED);
                }
                mBlendUidInfoNotify = false;
            }
        }
    };
    // Set by the first decoded frame and cleared by startVideo and clearPlayingFlag. snapshot
    // refuses to run while it is false.
    public boolean mVideoPlaying;
    // Guarded by synchronizing on the list itself. EventHandler appends one runnable per
    // OP_FIRST_IFRAME_ARRIVE, and notifyDrawEvent drains the list.
    public List<Runnable> mFirstIFrameNotificationList = new ArrayList<Runnable>();
    public boolean mPreviewDrawnNotify;
    public boolean mVideoMixInfoNotify;
    public boolean mBlendUidInfoNotify;
    public int mVideoMixInfo;
    // Starts as nine zeros. setVideoMixInfo replaces it with a copy sized to the latest blend
    // count, so its length is the current count.
    public long[] mBlendUids = new long[9];
    public CropInfo mCropInfo;
    public Orientation mOrientation = Orientation.PORTRAIT;
    public OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    public RenderMode mStreamRenderMode = RenderMode.NONE;
    public Orientation mDisplayOrientation = Orientation.PORTRAIT;
    // Set on the first unmuted encode and cleared by stop and pause, which add the elapsed time to
    // mLastVideoDuration. getAndSet makes that addition happen only once per run.
    public AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    public long mLastVideoStartTs;
    public long mLastVideoDuration;
    public boolean mIsStreamInPkMode;
    // Registered with the proxy in bind() and unregistered in stopVideo. The native decoder
    // delivers either one frame (onDecodeCallback) or several streams packed into one buffer
    // (onDecodeCallbackAtlas).
    public YYVideoJniProxy.IDecodeCallback mDecodeCallback = new YYVideoJniProxy.IDecodeCallback() {
        @Override
        public void onDecodeCallback(final YYVideoJniProxy.OutputBuffer buffer, final long ts,
                                     int width, int height, byte mixInfoFlag, int renderFrameNum,
                                     long[] renderUidArray, int cropLeft, int cropTop, int cropRight, int cropBottom,
                                     int cropWidthBase, int cropHeightBase, int colorMatrix, int fullRangeFlag,
                                     byte orientation, byte orientationFlag, byte renderMode,
                                     boolean isInPKMode, boolean needMirror) {
            
            // With no GLSurfaceView or TextureView there is nothing to draw into, so the decoded
            // frame is dropped before any buffer work.
            if (mShowView == null && mTextureView == null) {
                Logger.logWarn("YYVideo", "setSurfaceView is not called yet");
                return;
            }
            if(mDrawPaused) {
                Logger.logWarn("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }

            // Reported only on a transition, with 1 for entering PK mode and 0 for leaving it.
            if(mIsStreamInPkMode != isInPKMode) {
                Logger.logInfo("YYVideo", "stream state changed to " + isInPKMode);
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(OP_PK_STREAM_STATE_CHANGED, isInPKMode ? 1L : 0L);
                }
                mIsStreamInPkMode = isInPKMode;
            }

            imageDataLock.lock();
            // Counts 3 bytes per pixel, so half of it is the YUV420 size. For 640x360: 691200 / 2
            // = 345600 bytes.
            int decodeImageSize = width * height * 3;
            try {
                // A buffer that is already large enough is reused, even when it is bigger than
                // needed.
                if (glRenderData == null || glRenderData.imageYuvData == null || glRenderData.imageYuvData.capacity() < decodeImageSize / 2) {
                    glRenderData = new RenderData();
                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(decodeImageSize / 2);
                }

                // On a resolution change both renderers recompute their layout before the new
                // frame is drawn. The listener is called while imageDataLock is still held.
                if ((width != mDecodeWidth || height != mDecodeHeight)) {
                    mDecodeWidth = width;
                    mDecodeHeight = height;
                    if (mShowViewGles20Render != null) {
                        mShowViewGles20Render.updateDisplay();
                    }
                    if (mRender != null) {
                        mRender.updateDisplay();
                    }
                    OnVideoStatusListener listenerLocal = mVideoStatusListener;
                    if (listenerLocal != null) {
                        listenerLocal.onVideoStatusChange(OP_REMOTE_VIDEO_RESOLUTION_CHANGED);
                    }
                }

                if (glRenderData == null) {
                    Logger.logWarn("YYVideo", "renderData=null");
                    return;
                }
                // Copies the decoded bytes into the direct buffer that the renderer reads.
                buffer.copy(glRenderData.imageYuvData);
                glRenderData.preview = false;
                glRenderData.rendered = false;
                glRenderData.width = width;
                glRenderData.height = height;
                // encWidthForShow of zero marks a decoded frame; only the host preview path fills
                // it.
                glRenderData.encWidthForShow = 0; // clear
                glRenderData.encHeightForShow = 0; // clear
                // colorMatrix 1 selects the BT.709 flag; any other value clears it. A non-zero
                // fullRangeFlag marks full-range samples.
                glRenderData.isBt709 = (colorMatrix == 1);
                glRenderData.isFullRange = (fullRangeFlag != 0);
                // 显示模块的提供的简单镜像处理
                glRenderData.mNeedMirrored = needMirror;
            } finally {
                imageDataLock.unlock();
            }

            // Runs after the lock is released. It may set the mix and blend notify flags, which
            // notifyDrawEvent reports after the next draw.
            setVideoMixInfo(mixInfoFlag, renderFrameNum, renderUidArray);

            setCropInfoOrientation(cropWidthBase, cropHeightBase, cropLeft, cropTop, cropRight, cropBottom, orientation, orientationFlag, renderMode);

            // The first decoded frame of a session tells the native side that playback started.
            if (!mVideoPlaying) {
                mVideoPlaying = true;
                VideoSdkHolder.proxy.yyvideo_setVideoPlaying(true);
            }

            // Both views render only on request, so without these calls the new frame would not
            // appear.
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
        }

        // The decoder delivers several streams in one buffer as consecutive YUV420 tiles of width
        // * height * 3 / 2 bytes each, in the order of the arrays. Each tile is split into the
        // RenderData of its uid, and the whole atlas is kept in glRenderData.
        @Override
        public void onDecodeCallbackAtlas(final YYVideoJniProxy.OutputBuffer buffer, int renderFrameNum,
                                          long mainRenderUid, int atlasRenderWidthBase, int atlasRenderHeightBase,
                                          int[] renderWidthArray, int[] renderHeightArray,
                                          int[] renderIndexArray,
                                          long[] blendUidArray,
                                          int[] renderLeftArray, int[] renderRightArray, int[] renderTopArray, int[] renderBottomArray,
                                          int[] colorMatrixArray,
                                          int[] isFullRangeArray,
                                          int[] renderModeArrayAtlas,
                                          boolean isFrontCamera) {
            // The atlas can still be drawn through per-uid canvases, so it is dropped only when no
            // view of any kind is set.
            if (mShowView == null && mTextureView == null && glSurfaceViewMap.isEmpty()) {
                Logger.logWarn("YYVideo", "setSurfaceView is not called yet");
                return;
            }

            if(mDrawPaused) {
                Logger.logWarn("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }

            int totalAtlasSize = 0;
            int indexChannel = 0;

            // Sums the tile sizes and builds a bitmask of render indexes. For two 360x640 tiles at
            // indexes 0 and 2: 345600 * 2 = 691200 bytes and indexChannel 0b101 = 5.
            for(int i=0; i<renderFrameNum; i++) {
                totalAtlasSize = totalAtlasSize + renderWidthArray[i]*renderHeightArray[i]*3/2;
                indexChannel = indexChannel | (1 << renderIndexArray[i]);
            }

            imageDataLock.lock();
            try {
                if (glRenderData == null || glRenderData.imageAtlasData == null || glRenderData.imageAtlasData.capacity() < totalAtlasSize) {
                    glRenderData = new RenderData();
                    glRenderData.imageAtlasData = ByteBuffer.allocateDirect(totalAtlasSize);
                }

                // The reported remote size is that of the first tile, or 0x0 when there are no
                // tiles.
                if (renderFrameNum > 0) {
                    mDecodeWidth = renderWidthArray[0];
                    mDecodeHeight = renderHeightArray[0];
                } else {
                    mDecodeWidth = 0;
                    mDecodeHeight = 0;
                }

                // clear() resets the position so the copy starts at byte 0.
                glRenderData.imageAtlasData.clear();
                buffer.copy(glRenderData.imageAtlasData);
                byte[] data = glRenderData.imageAtlasData.array();
                ICamera camera = mCamera;
                YYVideo.writeYuv(data, " render " + ((camera == null)?0:camera.getCaptureFrameNum()) + ".yuv");

                int renderImageDataOffset = 0;

                // 按uid拆分融合数据到各自的RenderData
                if(!renderDataMap.isEmpty()) {
                    for (int i = 0; i < renderFrameNum; i++) {

                        RenderData itRenderData = renderDataMap.get(blendUidArray[i]);

                        // A uid with no entry in renderDataMap is skipped, but its bytes are
                        // still counted in the offset, so the next tile's slice is read from its
                        // own position.
                        if (itRenderData == null) {
                            Logger.logError("YYVideo", "onDecodeCallbackAtlas: uid " + blendUidArray[i] + " is already not exist, skip");
                            renderImageDataOffset += renderWidthArray[i] * renderHeightArray[i] * 3 / 2;
                            continue;
                        }

                        // Each uid gets a one-tile RenderData whose base is its own rectangle. For
                        // a tile at left 0, right 360, top 0, bottom 640 the base is 360x640.
                        itRenderData.mRenderFrameNum = 1;
                        itRenderData.mUidToMirror = mainRenderUid;
                        itRenderData.mRenderWidthBase = renderRightArray[i] - renderLeftArray[i];
                        itRenderData.mRenderHeightBase = renderBottomArray[i] - renderTopArray[i];
                        itRenderData.mRenderWidthArray[0] = renderWidthArray[i];
                        itRenderData.mRenderHeightArray[0] = renderHeightArray[i];
                        itRenderData.mRenderLeftArray[0] = renderLeftArray[i];
                        itRenderData.mRenderRightArray[0] = renderRightArray[i];
                        itRenderData.mRenderTopArray[0] = renderTopArray[i];
                        itRenderData.mRenderBottomArray[0] = renderBottomArray[i];
                        itRenderData.mColorMatrixArray[0] = colorMatrixArray[i];
                        itRenderData.mIsFullRangeArray[0] = isFullRangeArray[i];
                        itRenderData.mRenderModeArrayAtlas[0] = renderModeArrayAtlas[i];
                        itRenderData.mBlendUids[0] = blendUidArray[i];

                        itRenderData.preview = false;
                        itRenderData.rendered = false;

                        itRenderData.width = 0;
                        itRenderData.height = 0;
                        itRenderData.encWidthForShow = 0; // clear
                        itRenderData.encHeightForShow = 0; // clear

                        itRenderData.isFrontCamera = isFrontCamera;

                        // The per-uid buffer grows only when it is smaller than the size
                        // RenderData reports for this tile, and larger buffers are reused.
                        if(itRenderData.imageAtlasData == null || itRenderData.imageAtlasData.capacity() < itRenderData.yuvBufferSize()){
                            itRenderData.imageAtlasData = ByteBuffer.allocateDirect(itRenderData.yuvBufferSize());
                        }

                        itRenderData.imageAtlasData.clear();
                        // Copies this tile's slice. The per-uid pending buffers come from
                        // ByteBuffer.allocate in initRenderMapData, so array() returns their
                        // backing array.
                        System.arraycopy(glRenderData.imageAtlasData.array(), renderImageDataOffset, itRenderData.imageAtlasData.array(), 0, itRenderData.yuvBufferSize());
                        renderImageDataOffset += itRenderData.yuvBufferSize();
                        itRenderData.imageAtlasData.clear();
                    }
                }

                {
                    // The full atlas and all tile arrays stay in glRenderData for the main view
                    // and snapshot. Each destination array must hold at least renderFrameNum
                    // entries or arraycopy throws.
                    glRenderData.mRenderFrameNum = renderFrameNum;
                    glRenderData.mUidToMirror = mainRenderUid;
                    glRenderData.mRenderWidthBase = atlasRenderWidthBase;
                    glRenderData.mRenderHeightBase = atlasRenderHeightBase;
                    glRenderData.isFrontCamera = isFrontCamera;

                    System.arraycopy(renderWidthArray, 0, glRenderData.mRenderWidthArray, 0, renderFrameNum);
                    System.arraycopy(renderHeightArray, 0, glRenderData.mRenderHeightArray, 0, renderFrameNum);
                    System.arraycopy(renderLeftArray, 0, glRenderData.mRenderLeftArray, 0, renderFrameNum);
                    System.arraycopy(renderRightArray, 0, glRenderData.mRenderRightArray, 0, renderFrameNum);
                    System.arraycopy(renderTopArray, 0, glRenderData.mRenderTopArray, 0, renderFrameNum);
                    System.arraycopy(renderBottomArray, 0, glRenderData.mRenderBottomArray, 0, renderFrameNum);
                    System.arraycopy(colorMatrixArray, 0, glRenderData.mColorMatrixArray, 0, renderFrameNum);
                    System.arraycopy(isFullRangeArray, 0, glRenderData.mIsFullRangeArray, 0, renderFrameNum);
                    System.arraycopy(renderModeArrayAtlas, 0, glRenderData.mRenderModeArrayAtlas, 0, renderFrameNum);
                    System.arraycopy(blendUidArray, 0, glRenderData.mBlendUids, 0, renderFrameNum);

                    if (glRenderData == null) {
                        Logger.logWarn("YYVideo", "renderData=null");
                        return;
                    }

                    glRenderData.preview = false;
                    glRenderData.rendered = false;
                    glRenderData.width = 0;
                    glRenderData.height = 0;
                    glRenderData.encWidthForShow = 0; // clear
                    glRenderData.encHeightForShow = 0; // clear
                }
            } finally {
                imageDataLock.unlock();
            }

            // The index bitmask is used as the mix info, so any change in the set of active
            // indexes raises a mix-info notification.
            setVideoMixInfo(indexChannel, renderFrameNum, blendUidArray);

            // Zero sizes fail crop validation and clear the crop; orientation 0 is PORTRAIT, flag
            // 2 is OrientationFlag.NONE and render mode 2 is RenderMode.NONE.
            setCropInfoOrientation(0, 0, 0, 0, 0, 0,(byte)0, (byte)2, (byte)2);

            if (!mVideoPlaying) {
                mVideoPlaying = true;
                VideoSdkHolder.proxy.yyvideo_setVideoPlaying(true);
            }

            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }

            // 完成渲染数据的处理后，唤醒各路流的渲染
            requstAllSubRender();
        }
    };
    // RGBA background image given to each renderer in prepareRenderDataListener. It is guarded by
    // mBGDataLock, and stopVideo clears it.
    public BackgroundData mBackgroundData;
    public ReentrantLock mBGDataLock = new ReentrantLock();
    // glRenderData is the pending frame written by decoders, the beautify threads and the
    // screen-capture setup under imageDataLock. glRenderDataToShow is the frame being drawn; the
    // two are swapped in prepareRenderDataListener.
    public RenderData glRenderData;
    public RenderData glRenderDataToShow;
    public ReentrantLock imageDataLock = new ReentrantLock();
    // Counted down by the open task posted to the handler thread. Callers on other threads wait up
    // to 4 seconds on it.
    public CountDownLatch mCameraOpenLatch;
    // Single-slot mailboxes between the frame processor and its consumers. Producers swap their
    // buffer into a slot and set isNew; consumers swap it out. A newer frame replaces one that was
    // never taken.
    public volatile FrameInfo frameToBeProcessed = new FrameInfo();
    public volatile FrameInfo frameToBeRendered = new FrameInfo();
    public final Lock effectRenderLock = new ReentrantLock();
    public final int mThreadNum = 2;
    public final Lock beautifyInputLock = new ReentrantLock();
    public final Lock beautifyOutputLock = new ReentrantLock();
    public final Condition beautifyInput = beautifyInputLock.newCondition();
    public final Condition beautifyOutput = beautifyOutputLock.newCondition();
    // Each BeautifyThread takes beautifyNextSeqProcess when it grabs a frame and may encode only
    // when its number equals beautifyNextSeqOutput. This keeps encode order even when smoothing on
    // one thread finishes early.
    public volatile int beautifyNextSeqProcess;
    public volatile int beautifyNextSeqOutput;
    public BeautifyThread[] beautifyThreads = new BeautifyThread[mThreadNum];
    // Seven ints filled by the native encode call. BeautifyThread reads them as crop width base,
    // height base, left, top, right, bottom and orientation for setCropInfoOrientation.
    public int[] roiAndOrientationOutput = new int[7];
    public FPSPrinter mEncodeFps;
    public final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();
    public boolean mIsInP2pMode;
    // Keyed by uid and guarded by imageDataLock. Insertion order of glSurfaceViewMap gives each
    // canvas its seat index in invalidLayoutParams; unbindForResident replaces all four maps with
    // empty ones.
    public Map<Long, MultiViewRenderCanvas> glSurfaceViewMap = new LinkedHashMap<>();
    public Map<Long, RenderData> renderDataMap = new LinkedHashMap<>();
    public Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<>();
    public Map<Long, GLES20ImageRender> mShowViewGles20RenderMap = new LinkedHashMap<>();
    // Uid under which the local preview canvas is registered. It is 0 until setupLocalView or
    // updatePreviewUid assigns a real uid.
    public long mLocalUid;
    // Starts true so the first resumeCapture opens the camera.
    public boolean mIsCapturePaused = true;
    // While true, both decode callbacks drop frames. setVideoCaptureOrientation sets it until the
    // handler has reopened the camera.
    public boolean mDrawPaused;
    public ReentrantLock renderLock = new ReentrantLock();
    public boolean mCameraSupportsFocusArea;
    public boolean mCameraSupportsMeteringArea;
    public boolean mCameraSupportsVideoContinuousFocus;
    public boolean mCameraSupportsAutoFocus;
    // Inverse of the focus transform built by initPointTransform, which inverts into it, so it
    // must be non-null at that call. doSafeReleaseCamera clears it.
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
    // After a touch-triggered focus finishes, the camera goes back to continuous-video focus when
    // supported. A failure is only logged and leaves the current mode.
    public Camera.AutoFocusCallback mFocusOnTouchCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // 触摸对焦完成后恢复连续对焦
            if (mCameraSupportsVideoContinuousFocus) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode("continuous-video");
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    Logger.logWarn("YYVideo", "reset to continuous video focus failed");
                }
            }
        }
    };
    // Zoom limits set by initZoom on each camera open; mZoomRatio maps a scale step back onto the
    // camera's zoom index range.
    public final int mMinZoom = 1;
    public int mMaxZoom = 1;
    public final float mMinScale = 1.0f;
    public float mMaxScale = 1.0f;
    public float mZoomRatio = 1.0f;
    public float mScale = 1.0f;
    // Holds cameraLock so the camera cannot be released halfway through the reset; errors are
    // logged and swallowed.
    public Runnable mResetMeteringAreaTask = new Runnable() {
        @Override
        public void run() {
            cameraLock.lock();
            try {
                if (mCamera != null && mCameraSupportsMeteringArea) {
                    mCamera.resetMeteringArea();
                }
            } catch (Exception e) {
                Logger.logWarnWithThrowable("YYVideo", "reset metering area failed", e);
            } finally {
                cameraLock.unlock();
            }
        }
    };
    // Always returns false, so onTouch never consumes a touch event.
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };
    // 选择RGB各8位、支持OpenGL ES 2.0的配置
    public GLSurfaceView.EGLConfigChooser mEglConfigChooser = new GLSurfaceView.EGLConfigChooser() {
        // Calls eglChooseConfig once to count matches and once to fetch them, then returns the
        // first config with exactly 8 red, green and blue bits. It returns null when none
        // qualifies, and throws when the count query fails or finds nothing.
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] configSpec = new int[] {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    12352, 4, // EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
                    EGL10.EGL_NONE
            };
            int[] numConfig = new int[1];
            if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            int numConfigs = numConfig[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            int[] value = new int[1];
            for (int i = 0; i < numConfigs; i++) {
                EGLConfig config = configs[i];
                int red = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value)) {
                    red = value[0];
                }
                int green = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value)) {
                    green = value[0];
                }
                int blue = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value)) {
                    blue = value[0];
                }
                // Configs with more than 8 bits per channel do not match and are skipped.
                if (red == 8 && green == 8 && blue == 8) {
                    return config;
                }
            }
            return null;
        }
    };
    // Black versus other frame counts from screen capture, both custom capture paths and the
    // camera processor. blackFrameRatio reads and resets them.
    public AtomicInteger mBlackFrameCounter;
    public AtomicInteger mOtherFrameCounter;
    public RenderStatusListener mRenderStatusListener;
    // True between initEffectRender and releaseEffectRender, so a second camera open does not
    // initialise the effect renderer twice.
    public boolean mInitAROnCameraThread;
    public ScreenCaptureController.ScreenCaptureCallback mCallback;
    public ScreenCaptureController mScreenCaptureController;
    public YYVideoInterface.OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
    public boolean mVideoPlaySmoothStatus;
    // mUserInfoLock guards mInteractiveUserInfos and the layout bases for setInteractiveUids and
    // the render callbacks. The bases start at 720x1280.
    public ReentrantLock mUserInfoLock;
    public short mWidthBase;
    public short mHeightBase;
    public List<YYVideoInterface.InteractiveUserInfo> mInteractiveUserInfos;
    public boolean mAddedWatermark;
    // When the effect renderer is idle, getFaceNum sets getFaceNumFlag, and the frame processor
    // counts faces on the next frame that takes its rotation branch, then answers through this
    // callback.
    public BeautifyEvents.IntEventListener getFaceNumResultCB;
    public boolean getFaceNumFlag;

    // Shares the value 12000 with OP_CAMERA_ORIENTATION_SET, so EventHandler handles any message
    // with that code in this case.
    private static final int VIDEO_CONTROL_MSG_SET_VIDEOCAPTURE_ORIENTATION = 12000;

    // Capture source strategy. CameraCtrl drives a device camera and CustomCaptureCtrl is a no-op
    // for frames pushed by the app; mCameraCtrl picks one.
    public interface ICameraCtrl {
        boolean openCamera();

        boolean openCamera(int width, int height, int fps) throws InvalidCameraIndexException;

        void pauseCapture();

        void resumeCapture();

        void safeReleaseCamera();

        boolean switchCamera(int cameraIndex);
    }

    // Called on the camera frame thread with the processor's working buffer. That array is swapped
    // and overwritten by later frames, so an observer that keeps data must copy it.
    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int width, int height, int format, int rotation, int flags, long timestamp);
    }

    // One overload per payload shape. Calls arrive from the handler thread, the decode thread, the
    // GL thread in notifyDrawEvent and the camera frame thread, so implementations must tolerate
    // several threads.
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

    // RGBA image of width * height * 4 bytes; the buffer may be larger than that. updated is set
    // whenever setBackgroundDisplay stores new pixels.
    public class BackgroundData {
        public int height;
        public byte[] rgbaBuf;
        public boolean updated = false;
        public int width;
    }

    // Controller for app-supplied frames: the open methods return false, switchCamera returns
    // true, and the rest do nothing, since frames arrive through the sendCustomVideoCapture
    // methods.
    public class CustomCaptureCtrl implements ICameraCtrl {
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
            return true;
        }

        @Override // com.ralbevan.mobile.videosdk.YYVideo.ICameraCtrl
        public void pauseCapture() {
        }
    }

    // Crop rectangle in a widthBase x heightBase coordinate space; toString prints it as
    // "[WxH]left,top,right,bottom".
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

    // Ordinals 0, 1 and 2 are the values exchanged with the native side and accepted by
    // setCropInfoOrientation.
    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    // val equals the ordinal. The int overload of valueOf maps 0 and 1 and turns any other value
    // into NONE.
    public static enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);
        
        public int val;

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
            this.val = 2;
            this.val = value;
        }
    }

    // Tells the renderer whether the stream's render mode or the show view's mode wins; unknown
    // ints fall back to STREAM_RENDER_MODE_FIRST.
    public static enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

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

    // Registered in bind() and removed in stopVideo. On each config change with reservedInt2 above
    // 0 it reapplies the congestion control mode reported by the proxy.
    public class VideoConfigChangeListener implements SdkEnvironment.EnvConfig.ConfigListener {
        @Override // com.ralbevan.mobile.util.SdkEnvironment.EnvConfig.ConfigListener
        public void onConfigChanged() {
            if (SdkEnvironment.CONFIG.reservedInt2 > 0) {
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
        if (dumpVideoFrame) {
            try {
                FileOutputStream outputStream1 = new FileOutputStream(new File("/sdcard/pic/" + fileName));
                outputStream1.write(image);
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

    // Clears the bound target to opaque black, then draws the texture through the custom RGBA
    // filter. The caller must have a current GL context and the framebuffer bound.
    private void drawWithTexture(int textureId) {
        int[] textures = new int[]{textureId};
        this.mCustomRenderFilter.useProgram();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        this.mCustomRenderFilter.draw(textures, null, null, 0);
        this.mCustomRenderFilter.unUseProgram();
    }

    // Camera2 is considered supported only on releases newer than 5.1.0.
    private boolean detectCamera2Support() {
        // Compares the release string part by part against 5.1.0. For example "5.1.1" returns true
        // at the third part, "5.1" runs out of parts and returns false, and "6" returns true at
        // once. A non-numeric part, or a fourth part after three equal ones, raises a
        // RuntimeException, and the check falls back to SDK_INT above 22.
        int[] min_support_camera2_version = {5, 1, 0};
        String[] os_version = Build.VERSION.RELEASE.split("\\.");
        int i = 0;
        while (i < os_version.length) {
            try {
                int ver = Integer.parseInt(os_version[i]);
                if (ver > min_support_camera2_version[i]) {
                    return true;
                }
                if (ver < min_support_camera2_version[i]) {
                    return false;
                }
                i++;
            } catch (RuntimeException e) {
                Logger.logErrorWithThrowable(TAG, "failed to parse Build.VERSION.RELEASE:\t" + Build.VERSION.RELEASE, e);
                if (Build.VERSION.SDK_INT > 22) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void setConfigEncParam(int maxVideoEncoderConfiguration, int maxFrameRate, boolean forceReset) {
        // Maps the configuration type to its portrait or landscape variant for the user-set
        // orientation. The frame rate is clamped: for example 60 becomes 30 and 0 becomes -1.
        int conf = getResoultionTypeWidthOrientation(this.mUserSetVideoCaptureOrientation, maxVideoEncoderConfiguration);
        Logger.logInfo(TAG, "set maxVideoEncoderConfiguration:" + conf + " ,maxFrameRate:" + maxFrameRate);
        if (maxFrameRate <= 0) {
            maxFrameRate = -1;
        } else if (maxFrameRate > 30) {
            maxFrameRate = 30;
        }
        this.mMaxCaptureFrameRate = maxFrameRate;
        VideoSdkHolder.proxy.yyvideo_setConfigEncParam(conf, this.mMaxCaptureFrameRate, forceReset);
    }

    private void selectResolutionType(int resolutionType, boolean isHost) {
        // Resolves the type against the user-set orientation, records its size as the preferred
        // encode size, and forwards the type. The size is used only when both halves are positive.
        int typeWithOrientation = getResoultionTypeWidthOrientation(this.mUserSetVideoCaptureOrientation, resolutionType);
        // The size holds the width in the high 16 bits and the height in the low 16 bits.
        int resolutionSize = VideoSdkHolder.proxy.yyvideo_getConfigResolutionSize(typeWithOrientation);
        // For example 0x02D00500 gives width 720 and height 1280.
        int encodeWidth = resolutionSize >> 16;
        int encodeHeight = resolutionSize & 65535;
        Logger.logInfo(TAG, "setConfigResolutionType " + typeWithOrientation + " width " + encodeWidth + " height " + encodeHeight);
        if (encodeWidth > 0 && encodeHeight > 0) {
            this.mPreferEncodeWidth = encodeWidth;
            this.mPreferEncodeHeight = encodeHeight;
        }
        VideoSdkHolder.proxy.yyvideo_setConfigResolutionType(typeWithOrientation, isHost);
    }

    // Requests a redraw of every per-uid canvas. imageDataLock is reentrant, so callers already
    // holding it, such as setupLocalView and the onDecodeCallbackAtlas path, can call this.
    private void requstAllSubRender() {
        try {
            this.imageDataLock.lock();
            for (Map.Entry<Long, MultiViewRenderCanvas> entry : this.glSurfaceViewMap.entrySet()) {
                entry.getValue().mGLSurfaceView.requestRender();
            }
        } finally {
            this.imageDataLock.unlock();
        }
    }

    // Only prepares Java-side state: the screen-capture frame counter, the layout bases and the
    // app type on the shared proxy. The native SDK and handler thread are created later by bind().
    public YYVideo(Context mContext, AppType currentAppType, boolean mEnableDumpFpsForDebug) {
        mBlackFrameCounter = new AtomicInteger(0);
        mOtherFrameCounter = new AtomicInteger(0);
        mInitAROnCameraThread = false;
        mCallback = new ScreenCaptureController.ScreenCaptureCallback() {
            @Override
            public void onCaptureFrame(byte[] data, int width, int height) {
                if (AutoToucherWrapper.IsBlackFrame(data, width, height, BLACK_LEVEL, BLACK_RATIO)) {
                    mBlackFrameCounter.incrementAndGet();
                } else {
                    mOtherFrameCounter.incrementAndGet();
                }
            }
        };
        mScreenCaptureController = new ScreenCaptureController(mCallback);
        mOnVideoPlaySmoothStatusListener = null;
        mVideoPlaySmoothStatus = false;
        mUserInfoLock = new ReentrantLock();
        mWidthBase = 720;
        mHeightBase = 1280;
        mInteractiveUserInfos = new ArrayList<>();
        mAddedWatermark = false;
        getFaceNumFlag = false;
        this.mEnableDumpFpsForDebug = mEnableDumpFpsForDebug;
        this.mContext = mContext;
        VideoSdkHolder.getProxy().currentAppType = currentAppType;
        if (this.mEnableDumpFpsForDebug) {
            mEncodeFps = FPSPrinterFactory.getFpsPrinterByTag("enc");
        }
    }

    // Millisecond clock of the native SDK, the same one used to timestamp frames for the encoder.
    public static long getSdkTimeStamp() {
        return VideoSdkHolder.proxy.yyvideo_get_millisecond_timestamp();
    }

    // Creates the pending and shown render buffers once, each with 921600 luma bytes plus two
    // 230400-byte chroma planes (1382400 in total). Existing buffers are kept.
    private void initRenderData() {
        this.imageDataLock.lock();
        try {
            if (this.glRenderData == null) {
                this.glRenderData = new RenderData();
                this.glRenderData.imageYuvData = ByteBuffer.allocateDirect(921600 + 230400 + 230400);
                // allocateDirect zero-fills, so setting only the chroma region from offset 921600
                // to -128 (0x80) makes the first pending frame black with neutral colour.
                YYVideoJniProxy.fillByteBuffer(this.glRenderData.imageYuvData, (byte) -128, 921600, 460800);
            }
        } finally {
            this.imageDataLock.unlock();
        }
        this.renderLock.lock();
        try {
            if (this.glRenderDataToShow == null) {
                this.glRenderDataToShow = new RenderData();
                this.glRenderDataToShow.imageYuvData = ByteBuffer.allocateDirect(921600 + 230400 + 230400);
                // Marked rendered so the renderer treats it as already consumed until a real frame
                // arrives.
                this.glRenderDataToShow.rendered = true;
            }
        } finally {
            this.renderLock.unlock();
        }
    }

    // Rebuilds the seat layout from the registered canvases in map order. Seat i covers (0,0) to
    // its view's width and height with orientation 0 and the canvas render mode. The bases only
    // grow, to the largest view. The result goes to the native side and every canvas redraws; view
    // sizes above 32767 wrap in the short casts.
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
        this.mInteractiveUserInfos.clear();
        for (Map.Entry<Long, MultiViewRenderCanvas> entry : this.glSurfaceViewMap.entrySet()) {
            InteractiveUserInfo info = new InteractiveUserInfo();
            MultiViewRenderCanvas surface = entry.getValue();
            GLSurfaceView surfaceView = surface.mGLSurfaceView;
            seatIds[i] = i;
            long uid = entry.getKey();
            peerUids[i] = uid;
            info.uid = uid;
            lefts[i] = 0;
            info.left = 0;
            tops[i] = 0;
            info.top = 0;
            rights[i] = (short) surfaceView.getWidth();
            info.right = (short) surfaceView.getWidth();
            bottoms[i] = (short) surfaceView.getHeight();
            info.bottom = (short) surfaceView.getHeight();
            orientations[i] = 0;
            info.orientation = 0;
            info.renderMode = surface.mRenderMode;
            i++;
            if (surfaceView.getWidth() > this.mWidthBase) {
                this.mWidthBase = (short) surfaceView.getWidth();
            }
            if (surfaceView.getHeight() > this.mHeightBase) {
                this.mHeightBase = (short) surfaceView.getHeight();
            }
            this.mInteractiveUserInfos.add(info);
            Logger.logInfo(TAG, "onSurfaceChanged: seatIds (0,0," + surfaceView.getWidth() + "," + surfaceView.getHeight() + ")");
        }
        // The trailing 0L is the uid argument, which setInteractiveUids fills from its caller.
        VideoSdkHolder.proxy.yyvideo_setInteractiveUids(seatIds, peerUids, lefts, tops, rights, bottoms, orientations, this.mWidthBase, this.mHeightBase, 0L);
        requstAllSubRender();
    }

    // Creates the uid's pending and shown buffers once. The pending one uses ByteBuffer.allocate
    // so the atlas split can copy into its backing array; the shown one is direct and marked
    // rendered.
    private void initRenderMapData(Long uid) {
        this.imageDataLock.lock();
        try {
            if (!this.renderDataMap.containsKey(uid)) {
                RenderData renderUserData = new RenderData();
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

    // The main show views use uid 0.
    private GLES20ImageRender genGLES20ImageRender(boolean isLocal) {
        return genGLES20ImageRender(0L, isLocal);
    }

    // All renderers share the same locks and callbacks. The host, front-camera and render-mode
    // getters read the current fields on each call, so later changes reach existing renderers
    // without rebuilding them.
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
                // Falls back to CENTER_CROP when the uid has no seat or the lookup throws.
                RenderMode mode = RenderMode.CENTER_CROP;
                try {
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

    // Allowed when face beautify is on in the config and the maximum CPU frequency is at least
    // 1000000 or negative, that is, unknown to CPUFeatures. The core count is only logged.
    private boolean isFaceBeautifyUsableInternal(int width, int height) {
        int cpuCoreCount = CPUFeatures.getCoreCount();
        int cpuFreq = CPUFeatures.getMaxCpuFreq();
        boolean ret = false;
        if (SdkEnvironment.CONFIG.faceBeautify && (cpuFreq >= 1000000 || cpuFreq < 0)) {
            ret = true;
        }
        Logger.logInfo(TAG, "cpu core = " + cpuCoreCount + ", frequency = " + cpuFreq + ", use = " + ret);
        return ret;
    }

    // Fills 16-byte buffers from the native side; each call returns a new array.
    public static byte[] getSecKeys() {
        byte[] data = new byte[16];
        VideoSdkHolder.proxy.yyvideo_getAesSecKey(data);
        return data;
    }

    public static byte[] getSecSalt() {
        byte[] salt = new byte[16];
        VideoSdkHolder.proxy.yyvideo_getAesSalt(salt);
        return salt;
    }

    // Connects the effect renderer to the two frame slots. pullFrame takes a new frame from
    // frameToBeRendered; pushFrame puts a processed frame into frameToBeProcessed for the beautify
    // threads to encode. Runs once until releaseEffectRender.
    private boolean initEffectRender() {
        if (this.mInitAROnCameraThread) {
            Logger.logError(TAG, "[initEffectRender] init yet");
            return true;
        }
        Logger.logInfo(TAG, "[initEffectRender] begin ");
        EffectRender.IFrameInfoTransfer frameInfoTransfer = new EffectRender.IFrameInfoTransfer() {
            public FrameInfo mCachedRenderData = new FrameInfo();

            @Override
            public FrameInfo pullFrame() {
                FrameInfo effectRenderedData = null;
                YYVideo.this.effectRenderLock.lock();
                try {
                    // The pulled slot is replaced by the spare kept from the last push. Without a
                    // push in between the spare is null, and a new FrameInfo is created so the
                    // slot never becomes null.
                    if (YYVideo.this.frameToBeRendered.isNew) {
                        effectRenderedData = YYVideo.this.frameToBeRendered;
                        YYVideo.this.frameToBeRendered = this.mCachedRenderData;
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
                    listener.onVideoStatusChange(OP_RENDER_ENV_INIT_FAILED);
                }
            }
        };
        this.mEffectRender.init(frameInfoTransfer, renderStatusListener, this.mEnableDumpFpsForDebug);
        this.mInitAROnCameraThread = true;
        Logger.logInfo(TAG, "[initEffectRender] end ");
        return true;
    }

    // mShouldClearLutParams is true only while stopVideo or stopVideoForResident releases the
    // camera, so LUT settings survive a pause or camera switch and are cleared on stop.
    private void releaseEffectRender() {
        Logger.logInfo(TAG, "releaseEffectRender");
        this.mInitAROnCameraThread = false;
        this.mEffectRender.release(this.mShouldClearLutParams);
    }

    // Returns false when first's length differs from length. For example, the initial nine-element
    // mBlendUids never equals a two-uid list, but {1,2} equals {1,2,...} with length 2. second
    // must hold at least length entries.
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

    // Only swaps the controller; a camera already open stays open until the next release.
    public void enableCustomVideoCapture(boolean enable) {
        if (enable) {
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

    // Acts only when the orientation changes. It stores the new type and preferred size, pauses
    // drawing, and posts a message so the handler thread reopens any open camera with the new
    // rotation and then unpauses. mHandler must exist, so bind() must have run.
    public void setVideoCaptureOrientation(int LiveVideoConfigType, LorleliaOrientation orientation) {
        synchronized (this.lightLock) {
            if (this.mUserSetVideoCaptureOrientation != orientation) {
                this.mUserSetVideoCaptureOrientation = orientation;
                this.mUserSetVideoCaptureOrientationType = getResoultionTypeWidthOrientation(orientation, LiveVideoConfigType);
                // the size comes packed as (width << 16) | height
                int packedSize = VideoSdkHolder.proxy.yyvideo_getConfigResolutionSize(this.mUserSetVideoCaptureOrientationType);
                // For example 0x02D00500 unpacks to 720 by 1280.
                int width = packedSize >> 16;
                int height = packedSize & 0xffff;
                Logger.logInfo(TAG, "setVideoCaptureOrientation " + this.mUserSetVideoCaptureOrientationType + " width " + width + " height " + height);
                if (width > 0 && height > 0) {
                    this.mPreferEncodeWidth = width;
                    this.mPreferEncodeHeight = height;
                }
                Logger.logInfo(TAG, "mUserSetVideoCaptureOrientation " + this.mUserSetVideoCaptureOrientation + " mUserSetVideoCaptureOrientationType " + this.mUserSetVideoCaptureOrientationType);
                setDrawPaused(true);
                this.mHandler.sendEmptyMessage(VIDEO_CONTROL_MSG_SET_VIDEOCAPTURE_ORIENTATION);
            }
        }
    }

    // Only ORIENTATION_90 and ORIENTATION_270 count as landscape.
    public boolean isLandScape(LorleliaOrientation orientation) {
        return orientation == LorleliaOrientation.ORIENTATION_90 || orientation == LorleliaOrientation.ORIENTATION_270;
    }

    // Landscape orientations map the portrait single-user types to their landscape variants, and
    // any other orientation maps them back. Types without a counterpart pass through, and
    // repeating the call gives the same result.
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

    public interface IMediaSideCallback {

        void onRecvMediaSideInfo(long senderId, ByteBuffer data, int dataLen);
    }

    // Must run on a thread with a current GL context. It draws the texture into an offscreen
    // framebuffer, reads back RGBA, converts it into the processor's capture buffer, applies
    // rotation and mirroring, and encodes. Drops the call when not in custom mode, when muted or
    // when the size is zero.
    public void sendCustomVideoCaptureTextureData(int textureID, int width, int height, int rotation,
                                                  boolean flipHorizontal,
                                                  double referenceTimeMillisecond) {
        Logger.logInfo("YYVideo", "sendCustomVideoCaptureTextureData "
                + " textureID = [" + textureID + "]"
                + " width = [" + width + "]"
                + " height = [" + height + "]"
                + " referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
        if (!isCustomCapture()) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureTextureData "
                    + "is not on custom capture mode"
                    + " textureID = [" + textureID + "]"
                    + " width = [" + width + "]"
                    + " height = [" + height + "]"
                    + " referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
            return;
        }
        if (mIsVideoMuted) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureTextureData: video is muted");
            return;
        }
        if (width == 0 || height == 0) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureTextureData: size error w " + width + " h " + height);
            return;
        }
        // The lock keeps unbindForResident from destroying the filter or framebuffer while this
        // frame uses them.
        synchronized (mCustomVideoCaptureLock) {
            {
                if (mCustomRenderFilter == null) {
                    mCustomRenderFilter = new RgbaRenderFilter(true);
                    mCustomRenderFilter.init();
                }
                if (!mCustomRenderFilter.isInitialized()) {
                    Logger.logError("YYVideo", "sendCustomVideoCaptureTextureData failed to initialize RgbaRenderFilter");
                    return;
                }
            }
            // The framebuffer is rebuilt only on a size change. mCameraRawWidth and
            // mCameraRawHeight store the last size and also size getCameraBufData, so they must be
            // updated before the buffer is fetched below.
            if (width == mCameraRawWidth && height == mCameraRawHeight && mCustomFramebuffer != null) {//size is not change
            } else {
                if (mCustomFramebuffer != null) {
                    Logger.logWarn("YYVideo", "sendCustomVideoCaptureTextureData: mCustomFramebuffer first");
                    mCustomFramebuffer.release();
                }
                Logger.logInfo("YYVideo", "sendCustomVideoCaptureTextureData: width and height changed");
                mCustomFramebuffer = new FrameBuffer();
                mCustomFramebuffer.init(width, height);
                if (!mCustomFramebuffer.isInitialized())
                    mCustomFramebuffer = null;
                if (mCustomFramebuffer == null) {
                    Logger.logError("YYVideo", "sendCustomVideoCaptureTextureData init frameBuffer failed");
                    return;
                }
                mCameraRawWidth = width;
                mCameraRawHeight = height;
                this.mCustomRgbaData = new byte[width * height * 4];
            }
            mCaptureWidth = width;
            mCaptureHeight = height;
            // Sized from the raw size set above, so it holds width * height * 3 / 2 bytes.
            byte[] data = mYuv420pFrameProcessor.getCameraBufData();
            
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            
            mCustomFramebuffer.bind();
            // Each glGetError call clears pending GL errors; the values are not checked.
            GLES20.glGetError();
            drawWithTexture(textureID);
            GLES20.glGetError();
            mCustomFramebuffer.readPixels(mCustomRgbaData);
            GLES20.glGetError();
            mCustomFramebuffer.unbind();
            GLES20.glGetError();
            
            AutoToucherWrapper.bigo_rgbaToYuv420(data, ByteBuffer.wrap(mCustomRgbaData), width, height, width, 601);
            mCaptureWidth = width;
            mCaptureHeight = height;

            // isRotate true: 0 or 180 degrees, the frame keeps its width and height
            boolean isRotate = true;
            boolean isUpsideDown = false;
            // 0 and 180 keep width and height, and 90 and 270 swap them. Any other angle is
            // treated as 0 after the error log.
            if (rotation == 0) {
                isRotate = true;
                isUpsideDown = false;
            } else if (rotation == 90) {
                isRotate = false;
                isUpsideDown = false;
            } else if (rotation == 180) {
                isRotate = true;
                isUpsideDown = true;
            } else if (rotation == 270) {
                isRotate = false;
                isUpsideDown = true;
            } else {
                isRotate = true;
                isUpsideDown = false;
                Logger.logError("YYVideo", "sendCustomVideoCaptureTextureData: rotation only support 0,90,180,270");
            }

            // 180 flips in place. 90 and 270 rotate into the scratch buffer, which is then swapped
            // in, so a 1280x720 frame at 90 leaves as 720x1280.
            if (isRotate) {
                if (isUpsideDown) {
                    VideoTransform.upsideDownYv12(cameraBufData, width, height);
                }
            } else {
                // rotate 90 or rotate 270
                // swap width and height
                if (mCustomTransformedData == null
                        || mCustomTransformedData.length != width * height * 3 / 2) {
                    mCustomTransformedData = new byte[width * height * 3 / 2];
                }
                if (isUpsideDown) {
                    AutoToucherWrapper.bigo_rotate270(mCustomTransformedData, cameraBufData, width, height);
                } else {
                    AutoToucherWrapper.bigo_rotate90(mCustomTransformedData, cameraBufData, width, height);
                }
                byte[] tmp = mCustomTransformedData;
                mCustomTransformedData = cameraBufData;
                cameraBufData = tmp;
                mCaptureWidth = height;
                mCaptureHeight = width;
            }

            // Tells the native side the size of the frame about to be encoded, after any rotation.
            VideoSdkHolder.proxy.yyvideo_setSize(-1,-1,mCaptureWidth,mCaptureHeight);
            
            // 水平打镜像
            if (flipHorizontal) {
                VideoTransform.convertMirroredImageYv12(cameraBufData, mCaptureWidth, mCaptureHeight);
            }
        }

        // Timestamped after conversion. The orientation is fixed to PORTRAIT and STREAM, and
        // fixGameOrientation switches the source flag to SOURCE_ORIENTATION.
        long curTime = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();

        VideoSdkHolder.proxy.yyvideo_encode(cameraBufData, mCaptureWidth, mCaptureHeight, curTime,
                    flipHorizontal, mIsVideoMuted,
                    Orientation.PORTRAIT.ordinal(), OrientationFlag.STREAM_ORIENTATION.ordinal(), 
                    VideoSdkHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                    RenderMode.CENTER_CROP.val, roiAndOrientationOutput, flipHorizontal);
        if (AutoToucherWrapper.IsBlackFrame(cameraBufData, mCaptureWidth, mCaptureHeight, BLACK_LEVEL, BLACK_RATIO)) {
            mBlackFrameCounter.incrementAndGet();
        } else {
            mOtherFrameCounter.incrementAndGet();
        }
    }

    // Encodes a YUV420 or RGBA frame supplied by the app. Returns 0 on success, -1 when custom
    // capture is off, -2 for missing input, -3 for a zero size, -4 when the length exceeds
    // capacity, -5 when muted and -6 when the length does not match the format.
    public int sendCustomVideoCaptureDrawData(ByteBuffer rawData, int rawDataLength, LorleliaVideoFrameParam param,
                                              double referenceTimeMillisecond) {
        if (!isCustomCapture()) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureDrawData: you not enable custom capture");
            return -1;
        }
        if (rawData == null || rawDataLength == 0 || param == null) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureDrawData: rawData " + rawData + " rawDataLength " + rawDataLength + " param " + param);
            return -2;
        }
        if (param.mWidth == 0 || param.mHeight == 0) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureDrawData: size error w " + param.mWidth + " h " + param.mHeight);
            return -3;
        }
        if (rawDataLength > rawData.capacity()) {
            return -4;
        }
        if (mIsVideoMuted) {
            Logger.logWarn("YYVideo", "sendCustomVideoCaptureDrawData: video is muted");
            return -5;
        }
        // For 640x480, YUV420 must be exactly 460800 bytes and RGBA 1228800. Other formats are not
        // length-checked.
        switch (param.mFormat.ordinal()) {
            case 0: // YUV420
                if (rawDataLength != param.mWidth * param.mHeight * 3 / 2) {
                    return -6;
                }
                break;
            case 1: // RGBA
                if (rawDataLength != param.mWidth * param.mHeight * 4) {
                    return -6;
                }
                break;
            default:
                break;
        }

        long curTime = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        VideoSdkHolder.proxy.yyvideo_setSize(-1, -1, param.mWidth, param.mHeight);
        // RGBA is converted into a cached YUV buffer, reused while the size is unchanged, and
        // rawData is replaced by a heap buffer wrapping it.
        if (param.mFormat.ordinal() == 1) {
            if (mCacheYuv == null || mCacheYuv.length != param.mWidth * param.mHeight * 3 / 2) {
                mCacheYuv = new byte[param.mWidth * param.mHeight * 3 / 2];
            }
            AutoToucherWrapper.bigo_rgbaToYuv420(mCacheYuv, rawData, param.mWidth, param.mHeight, param.mWidth, 601);
            rawData = ByteBuffer.wrap(mCacheYuv);
            rawDataLength = mCacheYuv.length;
        }
        
        VideoSdkHolder.proxy.yyvideo_encode_via_bytebuffer(rawData, rawDataLength, param.mWidth, param.mHeight, curTime,
                    true, mIsVideoMuted,
                    Orientation.PORTRAIT.ordinal(), OrientationFlag.STREAM_ORIENTATION.ordinal(), 
                    VideoSdkHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                    RenderMode.CENTER_CROP.val, roiAndOrientationOutput, true);
        // array() needs a heap-backed buffer. RGBA input always has one after conversion; YUV
        // input is checked in the buffer the caller passed.
        if (AutoToucherWrapper.IsBlackFrame(rawData.array(), param.mWidth, param.mHeight, BLACK_LEVEL, BLACK_RATIO)) {
            mBlackFrameCounter.incrementAndGet();
        } else {
            mOtherFrameCounter.incrementAndGet();
        }
        return 0;
    }

    // The main renderer switches to PK layout before the base class joins the channel.
    @Override
    public void joinPKChannel(long peerTid, long pkUid, int zOrder, byte[] token,
            List<IPInfo> pkIpList, byte[] info, int videoWidth, int videoHeight) {
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(true);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.joinPKChannel(peerTid, pkUid, zOrder, token, pkIpList, info, videoWidth, videoHeight);
    }

    // Restores the normal layout on the main renderer before the base class leaves.
    @Override
    public void leavePKChannel(long peerTid) {
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(false);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.leavePKChannel(peerTid);
    }

    // Can enable Camera2 only on devices that pass detectCamera2Support. The choice applies from
    // the next camera open.
    public boolean enableCamera2API(boolean enable) {
        isCamera2Supported = detectCamera2Support() && enable;
        return isCamera2Supported;
    }

    // Screen capture is muted as well. Unmuting restarts the low-quality monitor only when a
    // camera is open, checked under cameraLock.
    public void muteVideo(boolean mute) {
        Logger.logInfo("YYVideo", "muteVideo(" + mute);
        mIsVideoMuted = mute;
        mScreenCaptureController.muteVideo(mute);
        if (mIsVideoMuted) {
            VideoSdkHolder.proxy.yyvideo_stopLowQualityMonitor();
        } else {
            cameraLock.lock();
            try {
                if (mCamera != null) {
                    VideoSdkHolder.proxy.yyvideo_startLowQualityMonitor();
                }
            } finally {
                cameraLock.unlock();
            }
        }
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        Logger.logDebug("YYVideo",
                "muteLocalVideoStream:muted=" + mute);
        // Before bind() there is no native instance, so the call is only logged.
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_mute_local_video_stream(mute);
        }
    }


    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        Logger.logDebug("YYVideo",
                "muteRemoteVideoStream:uid=" + uid + " muted=" + muted);
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_mute_remote_video_stream(uid, muted);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        Logger.logDebug("YYVideo",
                "muteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        Logger.logDebug("YYVideo",
                "setDefaultMuteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_set_default_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void enableMic(long uid, boolean opened, int tid, String mic_info) {
        Logger.logDebug("YYVideo",
                "enableMic:sid=" + uid + " enable=" + opened + " micNum=" + tid);
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_enable_mic(uid, opened, tid, mic_info);
        }
    }

    public void getRoomUserList(long sid, int seq) {
        Logger.logDebug("YYVideo",
                "getRoomUserList:sid=" + sid + " batchSeq=" + seq);
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_get_room_user_list(sid, seq);
        }
    }

    public void setRoomPrioUserList(long sid, long[] prio_users) {
        Logger.logDebug("YYVideo",
                "setRoomPrioUserList:sid=" + sid);
        if (mIsSdkCreated) {
            VideoSdkHolder.proxy.yyvideo_set_room_prio_user_list(sid, prio_users);
        }
    }

    // Takes effect on the next camera open, through the size selector.
    @Override
    public void setEncodeResolution(int width, int height) {
        Logger.logInfo("YYVideo", "setEncodeResolution:" + width + "x" + height);
        mPreferEncodeWidth = width;
        mPreferEncodeHeight = height;
    }

    // use_baseline is forwarded as the isHost argument of selectResolutionType.
    public void setConfigResolutionType(int resolution, boolean use_baseline) {
        selectResolutionType(resolution, use_baseline);
    }

    public void setConfigResolutionType(int resolution) {
        setConfigResolutionType(resolution, false);
    }

    // maxbps reaches setConfigEncParam as its configuration type, with forceReset always true.
    public void setVideoMaxEncodeParams(int maxbps, int framerate){
        setConfigEncParam(maxbps, framerate, true);
    }

    // Consumes the remaining bytes, so info's position ends at its limit.
    public void sendMediaSideInfo(ByteBuffer info)
    {
        byte[] data = new byte[info.remaining()];
        info.get(data, 0, data.length);
        VideoSdkHolder.proxy.yyvideo_sendMediaSideInfo(data);
    }

    public void setMediaSideCallback(IMediaSideCallback callback)
    {
        VideoSdkHolder.proxy.setMediaSideCallback(callback);
    }

    public void setVideoFrameObserver(IVideoFrameObserver observer)
    {
        mVideoFrameObserver = observer;
    }

    // Rounds the size down to even and stores the RGBA image under mBGDataLock. For w=101, h=50 it
    // copies 50 rows of 400 bytes while stepping the source by 404. With even sizes the whole
    // input array is copied, so it must not exceed width * height * 4 bytes.
    public void setBackgroundDisplay(byte[] rgbaBuf, int w, int h) {
        Logger.logInfo("YYVideo", "setBackgroundDisplay");
        int calW = w / 2 * 2;
        int calH = h / 2 * 2;
        if (rgbaBuf == null || w <= 0 || h <= 0 || calW <= 0 || calH <= 0) {
            return;
        }
        int need = calW * calH * 4;
        mBGDataLock.lock();
        try {
            // An existing buffer that is large enough is reused, even when it is bigger.
            if (mBackgroundData == null || mBackgroundData.rgbaBuf == null
                    || mBackgroundData.rgbaBuf.length < need) {
                mBackgroundData = new BackgroundData();
                mBackgroundData.rgbaBuf = new byte[need];
            }
            if (calW == w && calH == h) {
                System.arraycopy(rgbaBuf, 0, mBackgroundData.rgbaBuf, 0, rgbaBuf.length);
            } else {
                int originOffset = 0;
                int dstOffset = 0;
                for (int i = 0; i < calH; i++) {
                    System.arraycopy(rgbaBuf, originOffset, mBackgroundData.rgbaBuf, dstOffset, calW * 4);
                    originOffset += w * 4;
                    dstOffset += calW * 4;
                }
            }
            mBackgroundData.width = calW;
            mBackgroundData.height = calH;
            mBackgroundData.updated = true;
        } finally {
            mBGDataLock.unlock();
        }
        // Only the main GLSurfaceView is asked to redraw.
        if (mShowView != null) {
            mShowView.requestRender();
        }
    }

    public void clearBackgroundDisplay() {
        Logger.logInfo("YYVideo", "clearBackgroundDisplay");
        mBGDataLock.lock();
        mBackgroundData = null;
        mBGDataLock.unlock();
    }

    // Leaves an empty pending atlas with rendered false, so the next prepare swaps it in and no
    // tile is drawn.
    public void clearRenderData() {
        Logger.logInfo("YYVideo", "clearRenderData");
        imageDataLock.lock();
        try {
            if (glRenderData != null) {
                glRenderData.mRenderFrameNum = 0;
                glRenderData.imageAtlasData = null;
                glRenderData.rendered = false;
                glRenderData.width = 0;
                glRenderData.height = 0;
            }
        } finally {
            imageDataLock.unlock();
        }
    }

    // Sends the size of frames as they leave the processor. A landscape 640x480 capture is
    // rotated, so it is sent as 480x640.
    public void setCaptureSize(){
        VideoSdkHolder.proxy.yyvideo_setSize(-1, -1, portrait ? mCaptureWidth : mCaptureHeight,
                portrait ? mCaptureHeight : mCaptureWidth);
    }

    public void setVideoStatusListener(OnVideoStatusListener l) {
        this.mVideoStatusListener = l;
    }

    public void setAppId(int appId) {
        VideoSdkHolder.proxy.yyvideo_setAppId(appId);
    }

    // Stored on the shared proxy, where bind() reads the type and subtype when it creates the
    // native instance.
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

    /**
     * start SDK and thread
     */
    public synchronized void bind() {
        if (mContext == null) {
            throw new IllegalStateException("context==null when bind(),plz re-create YYVideo with context");
        }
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
        VideoSdkHolder.proxy.yyvideo_createVideoSdkIns(VideoSdkHolder.proxy.currentAppType.ordinal(), VideoSdkHolder.proxy.currentAppSubType.ordinal());
        SdkEnvironment.CONFIG.configListeners.add(mConfigChangeListenr);

        Logger.logInfo("YYVideo", "versionCode " + 5055 + " versionName " + "1.0.47" + " versionTag " + "release-build" + " DEBUG " + false + " Android Version " + android.os.Build.VERSION.SDK_INT);
        Logger.logInfo("YYVideo", "YYVideo start, thread Id " + Thread.currentThread().getId());

        mHandlerThread = new HandlerThread("YYVideo Handler Thread");
        mHandlerThread.start();
        mHandler = new EventHandler(mHandlerThread.getLooper());
        mMessenger = new Messenger(mHandler);
        VideoSdkHolder.proxy.registerMessenger(mMessenger);
        // The byte cast keeps the low 8 bits of the current Unix time in seconds; for example 1000
        // seconds gives -24.
        setSsrcId((byte)(System.currentTimeMillis() / 1000));
        VideoSdkHolder.proxy.setDecodeCallback(mDecodeCallback);

        // Preview target later handed to the camera in openCamera.
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mIsSdkCreated = true;
    }

    // stopVideo runs while the handler thread is still alive, because camera release posts to it;
    // only then does the thread quit.
    public void unbind() {
        Logger.logInfo("YYVideo", "YYVideo release");
        if (!mIsSdkCreated) {
            Logger.logDebug("YYVideo", "has no sdk to release...");
            return;
        }
        stopVideo();
        VideoSdkHolder.proxy.unregisterMessenger();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mHandler = null;
        mMessenger = null;
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        mShowView = null;
        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);
        mIsSdkCreated = false;
    }

    // Stops video and resets views, layout and custom-capture state, but keeps the handler thread
    // and mIsSdkCreated, so a later bind() returns early. Canvases registered earlier are
    // forgotten because the maps are replaced.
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
        // A null list sends zero-length arrays; each watermark field goes into a parallel array at
        // the same index.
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

    // Rounds the size down to even and converts RGBA to YUV420 using the original width as the row
    // stride. For example 101x51 becomes 100x50 and 7500 bytes.
    public void setCustomImageToBlend(byte[] data, int width, int height, long ts) {
        int w = (width / 2) * 2;
        int h = (height / 2) * 2;
        byte[] yuv = new byte[w * h * 3 / 2];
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

    // Reports the size the processor sends: portrait keeps the capture order and landscape swaps
    // it.
    @Override
    public int getCameraOpenWidth() {
        return portrait ? mCaptureWidth : mCaptureHeight;
    }

    @Override
    public int getCameraOpenHeight() {
        return portrait ? mCaptureHeight : mCaptureWidth;
    }

    // Each call queries the native side for both sizes and returns one of them.
    @Override
    public int getEncodeWidth() {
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

    // Both the GLSurfaceView and TextureView renderers switch between drawing the local preview
    // and remote video.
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

    // Acts only while the local canvas is still under uid 0. setupLocalView then finds the same
    // surface and moves the canvas to the real uid.
    public void updatePreviewUid(long uid) {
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
            if (mvrc != null) {
                setupLocalView(uid, mvrc.mGLSurfaceView, mvrc.mRenderMode.val);
            }
        }
    }

    // If this surface is already the local canvas, the entries in all four maps are moved from the
    // old local uid to the new one. Otherwise the view is registered through setupRemoteView under
    // the new uid.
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
                    multiViewRenderCanvas = glSurfaceViewMap.remove(mLocalUid);
                    multiViewRenderCanvas.mRenderMode = RenderMode.valueOf(mode);
                    glSurfaceViewMap.put(uid, multiViewRenderCanvas);
                    RenderData renderData = renderDataMap.remove(mLocalUid);
                    renderDataMap.put(uid, renderData);

                    RenderData renderDataToShow = renderDataToShowMap.remove(mLocalUid);
                    renderDataToShowMap.put(uid, renderDataToShow);

                    GLES20ImageRender gles20ImageRender = mShowViewGles20RenderMap.remove(mLocalUid);
                    if(gles20ImageRender != null) {
                        gles20ImageRender.setUid(uid);
                    }
                    mShowViewGles20RenderMap.put(uid, gles20ImageRender);

                    mLocalUid = uid;
                    setUid(uid);
                    // Runs under imageDataLock, which the layout rebuild and redraw request take
                    // again reentrantly.
                    invalidLayoutParams();
                    Logger.logWarn("YYVideo", "setupLocalView() " +
                            "called with: uid = [" + uid + "], surfaceView = [" + localSurfaceView + "] same glsurfaceview , just update uid");
                    return;
                }
            } finally {
                imageDataLock.unlock();
            }
        }
        mLocalUid = uid;
        setUid(uid);
        this.setupRemoteView(mLocalUid, localSurfaceView, mode);
    }

    public interface OnSurfaceChangedListener {
        public void onSurfaceChanged(long uid, int width, int height);
    }


    // A null view removes the uid from all maps. The same view with another mode only updates the
    // mode. Otherwise a renderer is built and registered; a view that already has a renderer
    // throws IllegalStateException from setRenderer, which is logged.
    public void setupRemoteView(long uid, GLSurfaceView glsurfaceView, int renderMode) {
        imageDataLock.lock();
        try {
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
            // Seat rectangles come from view sizes, so each size change rebuilds the layout.
            render.setOnSurfaceChanged(new OnSurfaceChangedListener() {
                @Override
                public void onSurfaceChanged(long uid, int width, int height) {
                    Logger.logInfo("YYVideo", "onSurfaceChanged() called with: uid = [" + uid + "], w = [" + width + "], h = [" + height + "]");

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
            glsurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            // The canvas is registered only after setRenderer succeeded.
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

    // The main view uses a uid-0 renderer. mShowView is assigned only after setRenderer succeeds,
    // and a null view detaches both view and renderer.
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

    // Reuses a TextureViewRender stored as the view's tag and gives it a fresh renderer. A render
    // bound to another view is dropped and a new one is created.
    public void setShowView(TextureView textureView) {
        Logger.logInfo("YYVideo", "setTexturePreviewView showView=" + System.identityHashCode(textureView));
        this.mTextureView = textureView;
        if (textureView == null) {
            this.mRender = null;
            return;
        }
        Object tag = textureView.getTag();
        Logger.logInfo("YYVideo", "setShowView tag=" + System.identityHashCode(tag) + " mRender=" + System.identityHashCode(this.mRender));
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
        // Only a real change rebuilds the main view's display.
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

    // Resets playback, notification and crop state for a new session, with PORTRAIT orientation,
    // no flag and no stream render mode.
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

    // Order matters: the decode callback is cleared after the native instance is released, the
    // camera is released with LUT clearing on, and only then are the render buffers dropped so
    // renderers find nothing to draw.
    public void stopVideo() {
        Logger.logInfo("YYVideo", "VideoSdk stop service");

        mScreenCaptureController.stopCapture();
        SdkEnvironment.CONFIG.configListeners.remove(mConfigChangeListenr);
        VideoSdkHolder.proxy.unInitHardwareCodec();
        VideoSdkHolder.proxy.yyvideo_releaseVideoSdkIns();
        VideoSdkHolder.proxy.setDecodeCallback(null);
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

        // getAndSet ensures the running time is added only once, even when stop is called twice.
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

        mIsVideoMuted = false;
        mMinCaptureWidth = 0;
        evFinal = 0;
        evFrameCnt = 0;
        mUseAutoExposure = false;
    }

    // Paints the pending frame black with neutral chroma and marks it unrendered so the next draw
    // shows it. For 640x360, 230400 luma bytes become 0 and 115200 chroma bytes become -128.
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
                glRenderData.rendered = false;
            }
        } finally {
            imageDataLock.unlock();
        }
        if (mShowView != null) {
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

    // Same reset as startVideo for playback flags, and it also resumes drawing.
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

    // layout is forwarded as the camera index.
    @Override
    public boolean switchCamera(int layout) {
        return mCameraCtrl.switchCamera(layout);
    }


    public int getPlayDelay() {
        return 0;
    }

    // Adds the current run to the accumulated time. The int cast wraps after about 24.8 days,
    // which is 2147483647 ms.
    @Override
    public int getVideoDuration() {
        long duration = mLastVideoDuration;
        if (mLastVideoStartTs > 0) {
            duration += SystemClock.uptimeMillis() - mLastVideoStartTs;
        }
        return (int) duration;
    }


    // Scales the portrait-ordered capture size up until it covers the view, as center crop does,
    // and records the margins. It then maps the -1000..1000 camera area range onto that image and
    // inverts the result into mMatrix. For capture 640x480 landscape and a 1080x1920 view: 480x640
    // becomes 1080x1440, then 1440x1920, with left margin 180 and top 0.
    public void initPointTransform(Matrix focusMatrix, int point_w, int point_h) {
        int portraitHeights = portrait ? mCaptureHeight : mCaptureWidth;
        int portraitWidth = portrait ? mCaptureWidth : mCaptureHeight;

        int scale_w = point_w;
        int scale_h = point_h;
        int imageWidth = portraitWidth;
        int imageHeight = portraitHeights;
        if (scale_w > imageWidth) {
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

        focusMatrix.postScale(imageWidth / 2000f, imageHeight / 2000f);
        focusMatrix.postTranslate(mScaledPreviewWidth / 2f, mScaledPreviewHeight / 2f);
        focusMatrix.invert(mMatrix);
    }


    public boolean onTouch(View v, MotionEvent event) {
        return mOnTouchListener.onTouch(v, event);
    }

    public boolean cameraSupportTorch() {
        return mCameraSupportTorch;
    }

    // Uses the torch support found at the last camera open and calls the camera under cameraLock.
    public void enableTorch(boolean enable) {
        if (!mCameraSupportTorch) {
            Logger.logError("YYVideo", "enableTorch camera does not support torch");
            return;
        }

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

    // Copies the current frame under imageDataLock and encodes JPEG outside it. A single frame is
    // copied directly; an atlas is blended with the background. The image must be non-empty, have
    // even sides and be exactly width * height * 3 / 2 bytes, for example 345600 for 640x360.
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

            // A frame from the atlas path has no imageYuvData once onDecodeCallbackAtlas
            // reallocated it, so the blender is used.
            if (glRenderData.imageYuvData != null) {
                width = glRenderData.width;
                height = glRenderData.height;

                int nSize = width * height * 3 / 2;
                imageData = new byte[nSize];
                glRenderData.imageYuvData.position(0);
                glRenderData.imageYuvData.get(imageData, 0, nSize);
            } else {
                if (glRenderData.mRenderFrameNum == 0) {
                    return false;
                }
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

        if (imageData == null || width == 0 || height == 0 || width % 2 != 0 || height % 2 != 0 || imageData.length != width * height * 3 / 2) {
            Logger.logWarn("YYVideo", "snapshot failed imageData.length=" + (imageData != null ? imageData.length : 0) + " width=" + width + " height=" + height);
            return false;
        }

        try {
            // YuvImage takes NV21, so the planar data is converted in place first.
            VideoTransform.convert420ptoNv21(imageData, width, height);

            YuvImage yuvImage = new YuvImage(imageData, ImageFormat.NV21, width, height, null);
            return yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        } catch (Exception e) {
            Logger.logWarnWithThrowable("YYVideo", "snapshot failed", e);
        }
        return false;
    }


    // Keeps the rectangle of the last reported face as the metering area; an empty face list
    // leaves it unchanged.
    @TargetApi(14)
    public class FaceDetectionListener implements Camera.FaceDetectionListener {
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (camera == null)
                return;
            for (int i = 0; i < faces.length; i++) {
                Rect rect = new Rect(faces[i].rect.left, faces[i].rect.top, faces[i].rect.right, faces[i].rect.bottom);
                mMeteringArea = rect;
            }
        }
    }

    // Only logs the result; AutoFocusTask uses it for periodic focus.
    public static class DummyFocusCallback implements Camera.AutoFocusCallback {
        private DummyFocusCallback() {}

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.logDebug("YYVideo", "auto focus done:" + success);
        }
    }

    public static class CameraPreviewFrame {
        public byte[] yuvData;
        public int width;
        public int height;
    }

    // Host only: copies the luma plane (width * height bytes) of the pending frame. The caller's
    // array is reused when the pixel count matches. On other hosts or on failure the size is
    // reported as 0x0.
    public void getCameraPreviewFrame(CameraPreviewFrame capturedImageInfo) {
        int width = 0, height = 0;
        imageDataLock.lock();
        try {
            if (mIsHost && glRenderData != null) {
                width = glRenderData.width;
                height = glRenderData.height;
                if (capturedImageInfo.yuvData == null || capturedImageInfo.width * capturedImageInfo.height != width * height) {
                    capturedImageInfo.yuvData = new byte[width * height];
                }
                capturedImageInfo.width = width;
                capturedImageInfo.height = height;
                glRenderData.imageYuvData.position(0);
                glRenderData.imageYuvData.get(capturedImageInfo.yuvData, 0, width * height);
            }
        } catch (Exception e) {
            Logger.logWarn("YYVideo", "getCameraPreviewFrame");
            width = 0;
            height = 0;
        } finally {
            imageDataLock.unlock();
        }
        capturedImageInfo.width = width;
        capturedImageInfo.height = height;
    }

    // Reads and resets both counters; for example 3 black and 7 other frames give 0.3. With no
    // frames the result is 0.
    public float blackFrameRatio() {
        int blackCount = mBlackFrameCounter.get();
        int totalCount = blackCount + mOtherFrameCounter.get();

        float retVal = 0.0f;
        if (totalCount > 0) {
            retVal = (float) blackCount / (float) totalCount;
        }
        clearBlackFrameStat();
        return retVal;
    }

    public void clearBlackFrameStat() {
        mBlackFrameCounter.set(0);
        mOtherFrameCounter.set(0);
    }

    public boolean isFaceBeautifyUsable() {
        return mCanEnableFaceBeauty;
    }

    // The stored flag is gated by mCanEnableFaceBeauty, but the effect renderer receives the raw
    // request.
    public void EnableFaceBeautify(boolean enabled) {
        mEnableFaceBeauty = enabled && mCanEnableFaceBeauty;
        mEffectRender.enableLutBeautify(enabled);
        Logger.logInfo("facebeautify", "enable image touching: " + mEnableFaceBeauty);
    }

    public boolean isFaceBeautifyEnabled() {
        return mEnableFaceBeauty;
    }

    public void setFilterProgress(String lutImgPath, int progress) {
        Logger.logInfo("setFilterProgress", "lutImgPath:" + lutImgPath + " ,progress:" + progress);
        mEffectRender.updateLutParam(EffectRender.lutProcessType.FILTER, lutImgPath, progress);
    }

    public void setWhitenProgress(String lutImgPath, int progress) {
        Logger.logInfo("setWhitenProgress", "lutImgPath:" + lutImgPath + " ,progress:" + progress);
        mEffectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
    }

    // Stores a strength in -100..0: 30 becomes -30, 150 becomes -100 and -20 stays. Zero turns
    // smoothing off in the frame processor.
    public void setBeautifyStrength(int smooth) {
        if (smooth > 0) {
            smooth = -smooth;
        }
        mSmoothStrength = Math.min(Math.max(smooth, -100), 0);
        Logger.logInfo("YYVideo", "setBeautifyStrength.  smooth = " + mSmoothStrength);
    }

    public void enableVenusEngine(String cfgFile, String modelPath) {
        if (mContext != null) {
            mEffectRender.enableVenusEngine(mContext, cfgFile, modelPath);
        }
    }

    public void setFaceliftLevel(int style, int level) {
        mEffectRender.setFaceliftLevel(style, level);
    }

    // Any loaded material is unloaded before the new one loads.
    public void loadStickerMaterial(String materialDir) {
        unloadMaterial();
        mEffectRender.loadStickerMaterial(materialDir);
        Logger.logInfo("loadStickerMaterial", "materialDir:" + materialDir);
    }

    public void unloadMaterial() {
        mEffectRender.unloadMaterial();
    }

    // The last byte of the reported length is left out; for example 17 gives a 16-character
    // string. A non-positive length gives an empty string.
    public String getSecKey() {
        byte[] secKey = new byte[1024];
        int secKeyLen = VideoSdkHolder.proxy.yyvideo_getSecKey(secKey);
        if (secKeyLen <= 0) {
            return new String();
        }
        return new String(secKey, 0, secKeyLen - 1);
    }

    /**
     * 在渲染线程执行
     *
     * @param runnable 要执行的Runnable
     */

    public void runOnRenderThread(Runnable runnable) {
        mEffectRender.runOnRenderThread(runnable);
    }

    public ILutEffect getLutEffect() {
        return new LutEffect();
    }

    // Marks changes for notifyDrawEvent and copies only the first blendUidCount uids. For example
    // {5,6} with count 2 after the initial nine zeros raises the blend notification.
    public void setVideoMixInfo(int videoMixInfo, int blendUidCount, long[] blendUids) {
        if (mVideoMixInfo != videoMixInfo) {
            Logger.logInfo("YYVideo", "VideoMixInfo " + videoMixInfo);
            mVideoMixInfo = videoMixInfo;
            mVideoMixInfoNotify = true;
        }
        if (!arrayEquals(mBlendUids, blendUids, blendUidCount)) {
            Logger.logInfo("YYVideo", " blendUidCount " + blendUidCount);
            mBlendUids = Arrays.copyOfRange(blendUids, 0, blendUidCount);
            mBlendUidInfoNotify = true;
        }
    }

    public long[] getBlendUids() {
        return mBlendUids;
    }

    // A crop is valid only when it lies strictly inside the base. For a 720x1280 base,
    // 0,0,720,1280 is rejected because right must be below 720, while 0,160,719,1119 is kept. A
    // rejected crop clears mCropInfo.
    public void setCropInfoOrientation(int width, int height, int left, int top, int right, int bottom, byte orientation, byte orientationFlag, byte streamRenderMode) {
        boolean displayChanged = false;
        boolean cropInfoChanged = false;
        if (width <= 0 || height <= 0 || left < 0 || left >= width || top < 0 || top >= height || right <= left || right >= width || bottom <= top || bottom >= height) {
            if (mCropInfo != null) {
                mCropInfo = null;
                cropInfoChanged = true;
            }
        } else if (mCropInfo == null || width != mCropInfo.widthBase || height != mCropInfo.heightBase || left != mCropInfo.cropLeft || top != mCropInfo.cropTop || right != mCropInfo.cropRight || bottom != mCropInfo.cropBottom) {
            CropInfo cropInfo = new CropInfo();
            cropInfo.widthBase = width;
            cropInfo.heightBase = height;
            cropInfo.cropLeft = left;
            cropInfo.cropTop = top;
            cropInfo.cropRight = right;
            cropInfo.cropBottom = bottom;
            mCropInfo = cropInfo;
            cropInfoChanged = true;
        }

        if (cropInfoChanged) {
            Logger.logInfo("YYVideo", "crop info " + mCropInfo);
            if (mVideoStatusListener != null) {
                mVideoStatusListener.onVideoStatusChange(OP_VIDEO_CROP_INFO_CHANGED);
            }
            displayChanged = true;
        }

        boolean orientationChanged = false;
        // Out-of-range values are ignored. A flag change to NONE is stored without an orientation
        // notification, while an orientation change notifies with the raw bytes.
        if (orientationFlag != mOrientationFlag.ordinal() && orientationFlag >= 0 && orientationFlag < OrientationFlag.values().length) {
            Logger.logInfo("YYVideo", "orientation flag " + orientationFlag);
            mOrientationFlag = OrientationFlag.values()[orientationFlag];
            if (orientationFlag != OrientationFlag.NONE.ordinal()) {
                orientationChanged = true;
            }
        }

        if (orientation != mOrientation.ordinal() && orientation >= 0 && orientation < Orientation.values().length) {
            Logger.logInfo("YYVideo", "orientation " + orientation);
            mOrientation = Orientation.values()[orientation];
            orientationChanged = true;
        }

        if (orientationChanged && mVideoStatusListener != null) {
            mVideoStatusListener.onVideoStatusChange(OP_VIDEO_ORIENTATION_CHANGED, orientation, orientationFlag);
        }

        // A render mode change updates the display, and it is reported unless the new mode is
        // NONE.
        if (streamRenderMode != mStreamRenderMode.ordinal() && streamRenderMode >= 0 && streamRenderMode < RenderMode.values().length) {
            mStreamRenderMode = RenderMode.values()[streamRenderMode];
            displayChanged = true;
            Logger.logInfo("YYVideo", "render mode " + streamRenderMode);
            if (streamRenderMode != RenderMode.NONE.ordinal() && mVideoStatusListener != null) {
                mVideoStatusListener.onVideoStatusChange(OP_VIDEO_RENDER_MODE_CHANGED, streamRenderMode);
            }
        }

        // Crop and render-mode changes rebuild the main renderer's display and vertex buffer.
        if (displayChanged && mShowViewGles20Render != null) {
            mShowViewGles20Render.updateDisplay();
            mShowViewGles20Render.updateVertexBuffer();
        }
    }

    public CropInfo getCropInfo() {
        return mCropInfo;
    }

    public Pair<Orientation, OrientationFlag> getOrientation() {
        return new Pair<Orientation, OrientationFlag>(mOrientation, mOrientationFlag);
    }

    public int getVideoMixInfo() {
        return mVideoMixInfo;
    }

    // Only a change updates the main renderer.
    public void setDisplayOrientation(Orientation orientation) {
        if (mDisplayOrientation != orientation) {
            mDisplayOrientation = orientation;
            if (mShowViewGles20Render != null) {
                mShowViewGles20Render.updateDisplay();
                mShowViewGles20Render.updateVertexBuffer();
            }
        }
    }

    public void enableFrontCameraMirrorImage(boolean enable) {
        if (mFrontCameraMirrorImage != enable) {
            mFrontCameraMirrorImage = enable;
        }
    }

    // Screen frames are upright, so portrait is forced and the processor-based size helpers use
    // the capture size as is.
    public void startScreenCapture() {
        portrait = true;
        upsideDown = false;
        if (mShowView != null) {
            mShowView.requestRender();
        }
        AutoToucherWrapper.bigo_closeAutoToucher();
        mScreenCaptureController.startCapture();
    }

    public void stopScreenCapture() {
        mScreenCaptureController.stopCapture();
    }

    // Passes the format to the controller and prepares a 1382400-byte pending buffer with neutral
    // chroma from offset 921600.
    public void setScreenCaptureFormat(int width, int height, int density, Orientation orientation, CropInfo cropInfo) {
        mScreenCaptureController.setCaptureFormat(width, height, density, orientation, cropInfo);
        if (glRenderData == null || width * height > mCaptureWidth * mCaptureHeight) {
            glRenderData = new RenderData();
            glRenderData.imageYuvData = ByteBuffer.allocateDirect(1382400);
        }
        YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte) -128, 921600, 460800);
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    public void onCaptureData(Image image) {
        mScreenCaptureController.onCaptureData(image);
    }

    // Collects stacks of other threads whose trace mentions the SDK package or one of the two
    // handler thread names.
    public String getStackTrace() {
        Map<Thread, StackTraceElement[]> stringEntryMap = Thread.getAllStackTraces();
        StringBuilder stackBuilder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : stringEntryMap.entrySet()) {
            if (Thread.currentThread() == threadEntry.getKey()) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(threadEntry.getKey()).append('\n');
            for (StackTraceElement elem : threadEntry.getValue()) {
                builder.append("  ").append(elem).append('\n');
            }

            if (builder.toString().contains("com.ralbevan.mobile") || builder.toString().contains("YYVideo Handler Thread") || builder.toString().contains("YYMedia Handler Thread"))
                stackBuilder.append(builder);
        }

        return stackBuilder.toString();
    }

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mOnVideoPlaySmoothStatusListener = listener;
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mVideoPlaySmoothStatus;
    }

    // Each map key becomes the seat index, and the map's iteration order sets the order of the
    // arrays. The new layout replaces the old one under mUserInfoLock and is redrawn only while
    // video is playing.
    public void setInteractiveUids(Map<Integer, InteractiveUserInfo> interactiveUids, short width, short height, long uid) {
        int uidCount = interactiveUids.size();

        int[] indexes = new int[uidCount];
        long[] userIds = new long[uidCount];
        short[] lefts = new short[uidCount];
        short[] tops = new short[uidCount];
        short[] rights = new short[uidCount];
        short[] bottoms = new short[uidCount];
        short[] orientations = new short[uidCount];

        int index = 0;
        mUserInfoLock.lock();
        try {
            mInteractiveUserInfos.clear();
            Set<Map.Entry<Integer, InteractiveUserInfo>> entrySets = interactiveUids.entrySet();
            for (Map.Entry<Integer, InteractiveUserInfo> e : entrySets) {
                indexes[index] = e.getKey();
                InteractiveUserInfo info = e.getValue();
                userIds[index] = info.uid;
                lefts[index] = info.left;
                tops[index] = info.top;
                rights[index] = info.right;
                bottoms[index] = info.bottom;
                orientations[index] = info.orientation;
                index++;
                mInteractiveUserInfos.add(info);
            }
            mWidthBase = width;
            mHeightBase = height;
        } finally {
            mUserInfoLock.unlock();
        }
        VideoSdkHolder.proxy.yyvideo_setInteractiveUids(indexes, userIds, lefts, tops, rights, bottoms, orientations, width, height, uid);

        if (mVideoPlaying) {
            if (mShowView != null) {
                mShowView.requestRender();
            }

            if (mRender != null) {
                mRender.requestRender();
            }
        }
    }


    // A path starting with "/assets/" loads from app assets, so "/assets/logo.png" opens
    // "logo.png". The view size comes from this uid's seat, or from the bases when there is no
    // layout. Non-positive pixel sizes default to the bitmap size. Returns 0 on success and -1 on
    // failure.
    public int addWatermark(String path, int x, int y, int pixelw, int pixelh) {
        try {
            long uid = mVideoId.mUid;
            InputStream is = null;
            Bitmap bitmap = null;
            BitmapFactory.Options opts = null;
            opts = new BitmapFactory.Options();
            if (path.startsWith("/assets/")) {
                path = path.substring(8);
                is = mContext.getResources().getAssets().open(path);
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            } else {
                bitmap = BitmapFactory.decodeFile(path, opts);
            }
            if (bitmap == null) {
                return -1;
            }
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);


            int viewW = 0;
            int viewH = 0;
            int size = mInteractiveUserInfos.size();
            // With a layout that lacks this uid, the view size stays 0x0.
            if (size > 0) {
                for (InteractiveUserInfo info : mInteractiveUserInfos) {
                    if (info.uid == uid) {
                        viewW = info.right - info.left;
                        viewH = info.bottom - info.top;
                        break;
                    }
                }

            } else {
                viewH = mHeightBase;
                viewW = mWidthBase;
            }
            int bw = pixelw;
            int bh = pixelh;
            if (bw <= 0) {
                bw = bitmap.getWidth();
            }
            if (bh <= 0) {
                bh = bitmap.getHeight();
            }
            int ww = x + bw;
            int wh = y + bh;


            Logger.logError("YYVideo", "addWatermark viewWidth : " + viewW + " viewHeight " + viewH + " bitmap size: " +
                    bw + " x " + bh + " uid :" + uid + " (" + x + "," + y + "" + ")," + "(" + ww + "," + wh + ")");
            VideoSdkHolder.proxy.yyvideo_addWaterMark(buffer.array(), bitmap.getWidth(), bitmap.getHeight(), viewW,
                    viewH, x, y, ww, wh, Orientation.PORTRAIT.ordinal(), uid);
            bitmap.recycle();
            mAddedWatermark = true;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Returns -1 when no watermark was added since the last removal.
    public int removeWaterMark() {

        if (mAddedWatermark) {
            Logger.logError("YYVideo", "removeWaterMark uid: " + mVideoId.mUid);
            VideoSdkHolder.proxy.yyvideo_removeWaterMark(mVideoId.mUid);
            mAddedWatermark = false;
            return 0;
        }
        return -1;
    }

    public void clearFirstVideoFrameFlag(long uid) {
        VideoSdkHolder.proxy.yyvideo_clearFirstVideoFrameFlag(uid);
    }

    public void setFaceNumCallback(BeautifyEvents.IntEventListener cb){
        getFaceNumResultCB = cb;
    }

    // Answers at once when the effect renderer runs; otherwise the frame processor answers on a
    // later frame, so the callback must be set beforehand.
    public void getFaceNum() {
        if (mEffectRender.isEffectRenderWorking()) {
            getFaceNumResultCB.onEvent(mEffectRender.getFaceNumRender());
        } else {
            getFaceNumFlag = true;
        }
    }

    @SuppressWarnings("unused")
    public static enum VideoWatermarkRageType
    {
        RANGE_ALL_TIME,
        RANGE_FADE_OUT,
        RANGE_SHOW_SUBTITLE
    }
    // Two instances run at once. Each takes the newest frame by swapping its spare buffer into the
    // slot, smooths it without holding any lock, then waits for its sequence turn to encode,
    // copies the host preview, and advances the turn.
    public class BeautifyThread extends Thread
    {
        public int id = -1;
        public byte[] myData = null;
        public byte[] swapData = null;
        public long myTimestamp = 0;
        public boolean running = true;
        public int frameCounter = 0;
        public int currentSeq = 0;

        // needMirrorImage : flag to indicate if need to mirror-image the image.
        // mirrorSwitched : flag to indicate if the mirror is on/off/no-changed from last frame
        public boolean needMirrorImage = false;
        public boolean mirrorSwitched = false;
        public boolean needSmoothTouched = false;

        @Override
        public void run()
        {
            while (running)
            {
                beautifyInputLock.lock();
                int w;
                int h;
                int encWidthForShow;
                int encHeightForShow;
                try
                {
                    // A loop rather than a single wait, so spurious wakeups and frames taken by
                    // the other thread are handled.
                    while (!frameToBeProcessed.isNew)
                    {
                        beautifyInput.await();
                    }
                    // The end signal is never reset here, so both threads see it and exit;
                    // breaking inside try still unlocks in finally.
                    if (frameToBeProcessed.endSignal)
                        break;
                    // The slot gets back this thread's previous buffer for the capture path to
                    // reuse, so no pixels are copied.
                    swapData = myData;
                    myData = frameToBeProcessed.data;
                    frameToBeProcessed.data = swapData;
                    myTimestamp = frameToBeProcessed.timestampPass2Encoder;
                    frameCounter = frameToBeProcessed.frameCounter;
                    w = frameToBeProcessed.width;
                    h = frameToBeProcessed.height;
                    encWidthForShow = frameToBeProcessed.encWidthForShow;
                    encHeightForShow = frameToBeProcessed.encHeightForShow;
                    frameToBeProcessed.isNew = false;
                    // Compared with this thread's own previous flag.
                    mirrorSwitched = (needMirrorImage != frameToBeProcessed.needMirror);
                    needMirrorImage = frameToBeProcessed.needMirror;
                    needSmoothTouched = frameToBeProcessed.needSmoothTouched;
                    currentSeq = beautifyNextSeqProcess++;
                } catch (Exception e)
                {
                    // An interrupted wait simply starts the next iteration.
                    continue;
                } finally
                {
                    beautifyInputLock.unlock();
                }

                final byte[] finalData = myData;
                if (needSmoothTouched)
                {
                    // Runs outside every lock so the two threads smooth different frames in
                    // parallel.
                    AutoToucherWrapper.bigo_touchimageWithStrength(finalData, w, h, id, mSmoothStrength);
                }

                // frames are output in sequence order; a failed frame is retried
                while (true)
                {
                    beautifyOutputLock.lock();
                    boolean failed;
                    try
                    {
                        // A sequence number already passed is not encoded.
                        if (currentSeq < beautifyNextSeqOutput)
                            break;
                        // Waits for the preceding frame to be encoded. With two threads, the
                        // single signal below always wakes the other one.
                        while (currentSeq > beautifyNextSeqOutput)
                        {
                            beautifyOutput.await();
                        }
                        if (!mIsVideoMuted)
                        {
                        	// The first unmuted encoded frame starts the timing used by
                        	// getVideoDuration.
                        	if (!mVideoStarted.getAndSet(true)) {
                        		mLastVideoStartTs = SystemClock.uptimeMillis();
                        	}
                        }

                        // Reported as front camera only when the processor did not mirror the
                        // pixels itself.
                        boolean isFrontCamera = mFrontCamera && !needMirrorImage ? true : false;
                        final int flag = VideoSdkHolder.proxy.yyvideo_encode(finalData, w, h, myTimestamp,
                            isFrontCamera, mIsVideoMuted, 0, 0,
                            VideoSdkHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                            RenderMode.CENTER_CROP.val, roiAndOrientationOutput, needMirrorImage);

                        if (mIsHost)
                        {
                            setVideoMixInfo(flag, 0, mBlendUids);
                            setCropInfoOrientation(roiAndOrientationOutput[0], roiAndOrientationOutput[1],
                                    roiAndOrientationOutput[2], roiAndOrientationOutput[3],
                                    roiAndOrientationOutput[4], roiAndOrientationOutput[5],
                                    (byte)roiAndOrientationOutput[6],
                                    (byte)(VideoSdkHolder.proxy.fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal()),
                                    (byte)(VideoSdkHolder.proxy.fixGameOrientation ?
                                            RenderMode.CENTER_CROP.val : RenderMode.NONE.val));
                            // For 720x1280 this copies 1382400 bytes, growing the pending buffer
                            // if needed.
                            final int size = w * h * 3 / 2;
                            imageDataLock.lock();
                            try
                            {
                                if (glRenderData == null ||
                                    (glRenderData.imageYuvData == null || glRenderData.imageYuvData.capacity() < size))
                                {
                                    glRenderData = new RenderData();
                                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(size);
                                }
                                glRenderData.imageYuvData.position(0);
                                glRenderData.imageYuvData.put(finalData, 0, size);
                                glRenderData.preview = true;
                                glRenderData.rendered = false;
                                glRenderData.width = w;
                                glRenderData.height = h;
                                glRenderData.encWidthForShow = encWidthForShow;
                                glRenderData.encHeightForShow = encHeightForShow;
                                glRenderData.isBt709 = false;
                                glRenderData.isFullRange = true;
                                glRenderData.mNeedMirrored = needMirrorImage;
                                glRenderData.mMirrorSwitched = mirrorSwitched;
                            } finally
                            {
                                imageDataLock.unlock();
                            }
                            if (mShowView != null)
                                mShowView.requestRender();
                            if (mRender != null)
                                mRender.requestRender();
                        }
                        // Advanced only after a successful encode. On an exception the same frame
                        // is retried, because the turn did not move.
                        beautifyNextSeqOutput++;
                        beautifyOutput.signal();
                        failed = false;
                    } catch (Exception e)
                    {
                        Logger.logWarnWithThrowable("YYVideo", "throws exception", e);
                        failed = true;
                    } finally
                    {
                        if (mEnableDumpFpsForDebug) {
                            mEncodeFps.printFps();
                        }
                        beautifyOutputLock.unlock();
                    }
                    if (!failed)
                        break;
                }
            }
            Logger.logInfo("BEAUTIFY", "Thread " + id + " end");
        }
    }

    // Receives camera frames in the buffer from getCameraBufData. It checks permission, scales,
    // drops empty first frames, rotates and mirrors, and hands the frame to the effect renderer or
    // the beautify threads.
    public class Yuv420pFrameProcessor implements ICamera.FrameProcessor {
        public boolean firstNormalImageArrived = false;
        public int frameCounter = 1; // num frame since camera start.
        public long mThisPreviewTimeStamp = 0;
        public byte[] mTransformedData = null;
        public FPSPrinter mFpsPrinter = null;
        public boolean lastFrameIsRender = false;
        public Yuv420pFrameProcessor() {
            if (mEnableDumpFpsForDebug) {
                mFpsPrinter = FPSPrinterFactory.getFpsPrinterByTag("pre");
                FPSPrinterFactory.getFpsPrinterByTag("ren");
            }
        }

        /**
         * The slot receives the filled frame and the processor receives the slot's old buffer for
         * the next capture. The caller holds the slot's lock.
         */
        private void updateFrameInfo(FrameInfo iFramePresent,
                                     long timestampPass2Encoder,
                                     int pictureWidth,
                                     int pictureHeight,
                                     boolean needMirror,
                                     boolean needSmoothTouched){
            // swap the capture buffer with the frame's buffer
            byte[] tmp = cameraBufData;
            cameraBufData = iFramePresent.data;
            iFramePresent.data = tmp;
            iFramePresent.timestampPass2Encoder = timestampPass2Encoder;
            iFramePresent.frameCounter = frameCounter;
            iFramePresent.isNew = true;
            iFramePresent.width = pictureWidth;
            iFramePresent.height = pictureHeight;
            iFramePresent.encWidthForShow = mEncodePictWidth;
            iFramePresent.encHeightForShow = mEncodePictHeight;
            iFramePresent.needMirror = needMirror;
            iFramePresent.needSmoothTouched = needSmoothTouched;
        }

        @Override
        public void onNonemptyFrame(byte[] data) {
            // do-while(false) lets break skip the rest of a frame while finally still releases
            // cameraLock.
            do {
                if (mEnableDumpFpsForDebug) {
                    mFpsPrinter.printFps();
                }

                // Once any non-zero byte is seen, mFramesChecked jumps to 10 and is then
                // incremented to 11, so checking stops without an error. Ten all-zero frames
                // report OP_CAMERA_OPEN_ERROR once.
                if (mFramesChecked < FRAMES_NEED_CHECKED)  {
                    do {
                        if (mCameraGranted) {
                            break;
                        }
                        for (int pos = 0; pos < cameraBufData.length; pos ++) {
                            if (0 != cameraBufData[pos]) {
                                mCameraGranted = true;
                                mFramesChecked = FRAMES_NEED_CHECKED;
                                break;
                            }
                        }
                    } while (false);
                    mFramesChecked ++;
                    if (   mFramesChecked == FRAMES_NEED_CHECKED
                        && !mCameraGranted
                        && mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
                    }
                }

                // Scales the raw region to the capture size into the scratch buffer and swaps it
                // in.
                if (mCameraRawWidth != mCaptureWidth || mCameraRawHeight != mCaptureHeight) {
                    if (   mTransformedData == null
                        || mTransformedData.length < mCaptureWidth * mCaptureHeight * 3 / 2)
                        mTransformedData = new byte[mCaptureWidth * mCaptureHeight * 3 / 2];
                    VideoTransform.scale(cameraBufData,
                                         mCameraRawWidth,
                                         mCameraRawHeight,
                                         mCameraRawRegionWidth,
                                         mCameraRawRegionHeight,
                                         mTransformedData,
                                         mCaptureWidth,
                                         mCaptureHeight);
                    byte[] tmp = mTransformedData;
                    mTransformedData = cameraBufData;
                    cameraBufData = tmp;
                }

                cameraLock.lock();
                try {
                    // check mCamera & mCameraCtrl
                    if (mCameraCtrl == mDefaultCaptureCtrl && mCamera == null) {
                        break;
                    }
                    writeYuv(data, " scale-1 " + ((mCamera == null) ? 0 : mCamera.getCaptureFrameNum()) + ".yuv");

                    long timestampPass2Encoder = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
                    mThisPreviewTimeStamp = timestampPass2Encoder;
                    VideoSdkHolder.proxy.yyvideo_incCameraFrameCount();

                    // Counts only up to 11; the first frame requests the preview-drawn
                    // notification.
                    if (frameCounter <= 10) {
                        if (frameCounter == 1) {
                            mPreviewDrawnNotify = true;
                        }
                        frameCounter++;
                    }

                    // Until a normal frame arrives, a frame with zero luma and -128 chroma, or
                    // with zero chroma, is dropped, except in custom capture. An all-zero frame is
                    // dropped through the second check.
                    if (!firstNormalImageArrived ) {
                        // first image is empty
                        boolean firstHalfEmpty = true;
                        for (int i = 0; i < mCaptureHeight * mCaptureWidth; ++i) {
                            if (cameraBufData[i] != 0) {
                                firstHalfEmpty = false;
                                break;
                            }
                        }
                        if (firstHalfEmpty) {
                            for (int i = mCaptureHeight * mCaptureWidth; i < cameraBufData.length; ++i) {
                                if (cameraBufData[i] != -128) {
                                    firstHalfEmpty = false;
                                    break;
                                }
                            }
                        }

                        boolean secondHalfEmpty = true;
                        for (int i = mCaptureHeight * mCaptureWidth; i < cameraBufData.length; ++i) {
                            if (cameraBufData[i] != 0) {
                                secondHalfEmpty = false;
                                break;
                            }
                        }

                        if (!isCustomCapture() && (firstHalfEmpty || secondHalfEmpty)) {
                            break;
                        }

                        firstNormalImageArrived = true;
                    }
                    int picWidth = mCaptureWidth, picHeight = mCaptureHeight;

                    if (AutoToucherWrapper.IsBlackFrame(cameraBufData, picWidth, picHeight, BLACK_LEVEL, BLACK_RATIO)) {
                        mBlackFrameCounter.incrementAndGet();
                    } else {
                        mOtherFrameCounter.incrementAndGet();
                    }

                    // Portrait only flips at 180. Otherwise the frame is rotated and swapped in,
                    // so 640x480 leaves as 480x640.
                    if (portrait) {
                        if (upsideDown) {
                            VideoTransform.upsideDownYv12(cameraBufData, picWidth, picHeight);
                        }
                    } else {
                        // not portrait: rotate the frame and swap its width and height
                        if (mTransformedData == null
                            || mTransformedData.length < picWidth * picHeight * 3 / 2) {
                            mTransformedData = new byte[picWidth * picHeight * 3 / 2];
                        }
                        if (upsideDown) {
                            AutoToucherWrapper.bigo_rotate270(mTransformedData, cameraBufData, picWidth, picHeight);
                        } else {
                            AutoToucherWrapper.bigo_rotate90(mTransformedData, cameraBufData, picWidth, picHeight);
                        }
                        byte[] tmp = mTransformedData;
                        mTransformedData = cameraBufData;
                        cameraBufData = tmp;
                        picWidth = mCaptureHeight;
                        picHeight = mCaptureWidth;

                        //for face num callback
                        if (getFaceNumFlag) {
                            int num = mEffectRender.getFaceNumNone(picWidth, picHeight, 1, cameraBufData);
                            getFaceNumResultCB.onEvent(num);
                            getFaceNumFlag = false;
                        }
                    }

                    boolean noDeviceMirrorImage = mFrontCameraMirrorImage;

                    // Pixels are mirrored here only for a front camera with the flag set.
                    // Otherwise the effect renderer is told to mirror when drawing.
                    if (mFrontCamera && noDeviceMirrorImage) {
                        VideoTransform.convertMirroredImageYv12(cameraBufData, picWidth, picHeight);
                    }

                    if (mVideoFrameObserver != null) {
                        mVideoFrameObserver.onCaptureVideoFrame(cameraBufData,
                                0, picWidth, picHeight,
                                cameraBufData.length,
                                0, SystemClock.elapsedRealtime());
                    }

                    // check if the effect renderer is working
                    boolean isRender = mEffectRender.isEffectRenderWorking();
                    // Marks a switch between the effect-renderer path and the CPU path so the
                    // consumer can react to it.
                    boolean changedRender = (lastFrameIsRender != isRender);
                    lastFrameIsRender = isRender;

                    // Smoothing id 2 keeps this call apart from the beautify threads, which use
                    // ids 0 and 1.
                    if (isRender) {
                        if (mEnableFaceBeauty &&mSmoothStrength != 0) {
                            AutoToucherWrapper.bigo_touchimageWithStrength(cameraBufData, picWidth, picHeight, 2, mSmoothStrength);
                        }

                        effectRenderLock.lock();
                        try {
                            updateFrameInfo(frameToBeRendered, timestampPass2Encoder, picWidth, picHeight, noDeviceMirrorImage, false);
                            frameToBeRendered.changeRenderAndCpu = changedRender;
                        } finally {
                            effectRenderLock.unlock();
                        }

                        // set mirror and request render.
                        mEffectRender.setImageMirrored(mFrontCamera && !noDeviceMirrorImage);
                        mEffectRender.requestRender();
                    } else {
                        beautifyInputLock.lock();
                        try {
                            // The CPU path leaves smoothing to a beautify thread and wakes one of
                            // them.
                            updateFrameInfo(frameToBeProcessed,
                                            timestampPass2Encoder,
                                            picWidth,
                                            picHeight,
                                            noDeviceMirrorImage,
                                            mEnableFaceBeauty && mSmoothStrength != 0);
                            beautifyInput.signal();
                        } finally {
                            beautifyInputLock.unlock();
                        }
                    }
                } finally {
                    cameraLock.unlock();
                }
            } while (false);
        }

        @Override
        public void onEmptyFrame() {
            // An empty YUV frame is taken as a missing camera permission.
            // The camera is restarted once; after that the status listener is told.
            Logger.logInfo("YYVideo", "empty preview frame data");

            // Raises the minimum width to the current capture width so the next open picks a
            // larger size; for example 640x480 landscape gives 480. After the selector has fallen
            // back it stores Integer.MAX_VALUE, and the error is reported instead of another
            // restart.
            int minDesiredWidth = mMinCaptureWidth;
            if (minDesiredWidth != Integer.MAX_VALUE) {
                mMinCaptureWidth = portrait ? mCaptureWidth : mCaptureHeight;
                mCameraCtrl.safeReleaseCamera();
                mCameraCtrl.openCamera();
            } else if (mVideoStatusListener != null) {
                mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
            }
        }

        /**
         * We should remember that we should create cameraBufData.size as height * width * 3 / 2, to fit yuv420p
         */
        @Override
        public byte[] getCameraBufData() {
            // A buffer from an earlier, larger size is kept; reallocation happens only when it is
            // too small.
            if (   null == cameraBufData
                || cameraBufData.length < mCameraRawHeight * mCameraRawWidth * 3 / 2) {
                cameraBufData = new byte[mCameraRawHeight * mCameraRawWidth * 3 / 2];
                Logger.logInfo("BEAUTIFY", "INIT BUFFER");
            }
            return cameraBufData;
        }

        @Override
        public void setCameraBufData(byte[] buf) {
            cameraBufData = buf;
        }
    }

    // Thrown by the three-argument openCamera when preview start fails, so callers retry with
    // camera index 0.
    public static class InvalidCameraIndexException extends Exception {
        public static final long serialVersionUID = 1L;
    }

    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {
        /**
         * Releases, then opens the index. On InvalidCameraIndexException it retries index 0 once,
         * and it returns true when both attempts threw.
         */
        private boolean switchCamera(int cameraIndex, int width, int height) {
            Logger.logInfo("YYVideo", "switch cam:" + cameraIndex + " " + width + " " + height);
            mCameraCtrl.safeReleaseCamera();

            try {
                return mCameraCtrl.openCamera(cameraIndex, width, height);
            } catch(InvalidCameraIndexException e) {
                if (mCameraIndex != 0) {
                    mCameraIndex = 0;

                    try {
                        return mCameraCtrl.openCamera(mCameraIndex, width, height);
                    } catch (InvalidCameraIndexException ice) {
                        // fall through to the default result
                    }
                }
            }
            return true;
        }

        /**
         * Stops monitoring and auto focus, installs the empty processor so late frames are
         * ignored, stops the preview and releases the camera. A failure still releases the camera.
         * The beautify threads are then stopped and joined, and the effect renderer is released.
         */
        private void doSafeReleaseCamera() {
            cameraLock.lock();
            try {
                VideoSdkHolder.proxy.yyvideo_stopLowQualityMonitor();

                mAutoFocusTask.stop();

                if (mCamera != null) {
                    if (mUseAutoExposure) {
                        mCamera.stopFaceDetection();
                    }
                    mCamera.setFrameProcessor(mYuv420pEmptyFrameProcessor);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (Exception e) {
                // make sure that mCamera is reset.
                Logger.logWarnWithThrowable("YYVideo", "release camera throws exception", e);
                if (mCamera != null) {
                    // in case stopping preview has caused an error
                    mCamera.release();
                    mCamera = null;
                }
            } finally {
                mFrontCamera = false;
                mMatrix = null;
                cameraLock.unlock();
            }

            if (beautifyThreads[0] != null) {
                // Setting isNew with endSignal wakes both waiting threads into their exit path.
                beautifyInputLock.lock();
                try {
                    frameToBeProcessed.endSignal = true;
                    frameToBeProcessed.isNew = true;
                    beautifyInput.signalAll();
                } finally {
                    beautifyInputLock.unlock();
                }
                Logger.logInfo("BEAUTIFY", "end signal put");

                // A thread that has already exited returns from join at once.
                for (int i = 0; i < 2; ++i) {
                    try {
                        beautifyThreads[i].join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    beautifyThreads[i] = null;
                }
                Logger.logInfo("YYVideo", "all threads stopped");
            }

            releaseEffectRender();
        }

        /**
         * Triggers focus every 10 seconds on the handler thread while enabled; stop removes a
         * pending run.
         */
        public class AutoFocusTask implements Runnable {
            public static final int AUTO_FOCUS_INTERV = 10000;

            public boolean mEnabled = false;
            public DummyFocusCallback mDummyCallback = new DummyFocusCallback();

            private AutoFocusTask() {}

            private void postNext() {
                if (mHandler != null) {
                    mHandler.postDelayed(this, AUTO_FOCUS_INTERV);
                }
            }

            @Override
            public void run() {
                if (mEnabled) {
                    autoFocus(mDummyCallback);
                    postNext();
                }
            }

            public void start() {
                mEnabled = true;
                postNext();
            }

            public void stop(){
                mEnabled = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(this);
                }
            }
        }

        public AutoFocusTask mAutoFocusTask = new AutoFocusTask();

        private CameraCtrl() {}

        /**
         * The video object this controller belongs to, for camera tasks written outside it.
         */
        public YYVideo outer() {
            return YYVideo.this;
        }

    	
        /**
         * The selector chooses the raw size, the region and the encode picture size as side
         * effects and returns the capture size. The capture size changes under imageDataLock,
         * buffers grow above 1280x720, and the native side and camera are then configured.
         */
        private void doWithPreviewSize(int preferEncodeWidth, int preferEncodeHeight) {
    		ICamera.ViewSize actuallySize = mCamera.getOptimalPreviewSize(new MyOptimalViewSizeSelector());
            if (actuallySize != null) {
                Logger.logInfo("YYVideo", "actuallySize,w:\t" + actuallySize.width + "\th:\t" + actuallySize.height);
                Logger.logInfo("YYVideo", "preferSize,w:\t" + preferEncodeWidth + "\th:\t" + preferEncodeHeight);
                if (mCaptureWidth != actuallySize.width ||
                        mCaptureHeight != actuallySize.height) {
                    imageDataLock.lock();
                    try {
                        mCaptureWidth = actuallySize.width;
                        mCaptureHeight = actuallySize.height;

                        // frames larger than 1280x720 need bigger YUV buffers
                        if (mCaptureWidth*mCaptureHeight > 1280*720) {
                            glRenderData = new RenderData();
                            glRenderData.imageYuvData = ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2); 
                            // (byte)128 equals (byte)-128, the neutral chroma value used
                            // elsewhere.
                            YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)128, mCaptureHeight*mCaptureWidth, (mCaptureHeight*mCaptureWidth)/2);
                            if (glRenderDataToShow != null)
                                glRenderDataToShow.imageYuvData =  ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2);
                        }
                        if (mShowViewGles20Render != null) {
                        	mShowViewGles20Render.updateDisplay();
                        }
                        if (mRender != null) {
                        	mRender.updateDisplay();
                        }
                    }
                    finally {
                        imageDataLock.unlock();
                    }
                }
                
                setCaptureSize();
                
                mCanEnableFaceBeauty = isFaceBeautifyUsableInternal(mCaptureWidth, mCaptureHeight);
                
                mCamera.configPreviewSize(mCameraRawWidth, mCameraRawHeight, mMaxCaptureFrameRate);

                Log.e("sdkfps", String.format("camera %d %d", mCaptureWidth, mCaptureHeight));
            }
            else {
                // Caught as a RuntimeException in openCamera, which releases the camera and
                // reports OP_CAMERA_OPEN_ERROR.
                throw new RuntimeException("getOptimalPreviewSize failed");
            }
        	
        }

        private void doWithPreviewFrameRate() {
        }
        
        /**
         * NV21 for the old API and YUV_420_888 for Camera2, matching isCamera2Supported.
         */
        private void doWithPreviewFormat() {

        	if (!isCamera2Supported) {
        		mCamera.configPreviewFormat(ImageFormat.NV21);
        		Logger.logInfo("YYVideo", "preview format: nv21");
        	} else {
        		mCamera.configPreviewFormat(ImageFormat.YUV_420_888);
        		Logger.logInfo("YYVideo", "preview format: YUV_420_888");
        	}

        }
        
        /**
         * Prefers continuous-video focus unless the config asks for auto mode. Returns true only
         * when auto mode was chosen, which later starts AutoFocusTask when the camera needs manual
         * triggering.
         */
        private boolean doWithFocusAndMetering() {
            boolean supportsAutoFocus = false;

        	if (mCamera.isFocusSupported()) {
        		mCameraSupportsAutoFocus = mCamera.isAutoFocusSupported();
        		mCameraSupportsVideoContinuousFocus = mCamera.isVideoContinuousFocusSupported();

                if (SdkEnvironment.CONFIG.autoFocusMode == false && mCameraSupportsVideoContinuousFocus) {
            		mCamera.configFocusModeVideoContinuous();
            	}
            	else if (mCameraSupportsAutoFocus) {
                    mCamera.configFocusModeAuto();
                    supportsAutoFocus = true;
            	}
            }
            else {
            	mCameraSupportsAutoFocus = false;
            	mCameraSupportsVideoContinuousFocus = false;
            }

        	if (Build.VERSION.SDK_INT >= 14) {
        		mCameraSupportsFocusArea = mCamera.isFocusAreaSupported();
        		mCameraSupportsMeteringArea = mCamera.isMeteringAreaSupported();
        	}
        	else {
        		mCameraSupportsFocusArea = false;
        	}

            return supportsAutoFocus;
        }

        /**
         * Torch needs both flash support and torch mode.
         */
        private boolean doWithTorch() {
            boolean supportsTorchMode = false;
        	if (mCamera.isFlashSupported() && mCamera.isFlashModeTorchSupported()) {
                supportsTorchMode = true;
            }
            return supportsTorchMode;
        }

        private void doWithAntibanding() {
        	if (SdkEnvironment.CONFIG.antibandingEnabled) {
	        	if (mCamera.isAntibandingsSupported()) {
                //Only the auto antibanding mode is used.
	        		if (mCamera.isAntibandingAutoSupported()) {
                        mCamera.configAntibandingAuto();
	        		}
	        	}
        	}
        }

        /**
         * Combines camera and display rotation: the front camera uses (camera + display) % 360 and
         * the back camera uses (camera - display + 360) % 360. A back camera at 90 with the
         * display at 90 gives 0 (portrait); a front camera at 270 with the display at 0 gives 270.
         * A user orientation and then the config override the result.
         */
        private boolean doWithOrientation() {

    		mFrontCamera = mCamera.isFacingFront();
            Logger.logInfo("YYVideo", "mFrontCamera:\t" + mFrontCamera);

    		int rotateangle;
    		int displayangle = 0;
    		int rotation = 0;

            try
            {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                rotation = display.getRotation();
            }
    		catch (Exception e)
    		{
                Logger.logErrorWithThrowable("YYVideo", "failed to get default display rotation", e);
    		}

    		switch (rotation) {
            case 0: displayangle = 0; break;
            case 1: displayangle = 90; break;
            case 2: displayangle = 180; break;
            case 3: displayangle = 270; break;
        	}

            int cameraOrientate = 0;
            cameraOrientate = mCamera.getOrientation();
            // -1 means the camera could not report its orientation; the camera is released and the
            // open fails.
            if (cameraOrientate == -1) {
                Logger.logError("YYVideo", "failed to get camera orientation");
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                if (mVideoStatusListener != null) {
                    mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
                }
                return false;
            }

            Logger.logInfo("YYVideo", "preview camera Orientation " + cameraOrientate);

        	if(mFrontCamera) {
        		rotateangle = (cameraOrientate + displayangle) % 360;
        	}
        	else {
        		rotateangle = (cameraOrientate - displayangle + 360) % 360;
        	}

        	LorleliaOrientation userOrientation;
        	int userOrientationType;
        	synchronized (lightLock) {
        		userOrientation = mUserSetVideoCaptureOrientation;
        		userOrientationType = mUserSetVideoCaptureOrientationType;
			}

        	if (userOrientation != null) {
        		if (mFrontCamera) {
        			rotateangle = (cameraOrientate + userOrientation.ordinal() *90) % 360;
        		}
        		else {
        			rotateangle = (cameraOrientate - userOrientation.ordinal() * 90 + 360) % 360;
        		}
        		// Reapplies the user's resolution type during the open so the preferred size
        		// follows the orientation.
        		if (userOrientationType > 0) {
                    setConfigResolutionType(userOrientationType);
        		}
        	}

        	// a configured rotation overrides the computed one: 0-3 for the front camera, 4-7 for the back camera
        	if (mFrontCamera) {
        		if (SdkEnvironment.CONFIG.cameraOrientation >> 0 >= 0 && SdkEnvironment.CONFIG.cameraOrientation >> 0 <= 3) {
        			rotateangle = (SdkEnvironment.CONFIG.cameraOrientation >> 0) * 90;
        		}
        	}
        	else {
        		if (SdkEnvironment.CONFIG.cameraOrientation >= 4 && SdkEnvironment.CONFIG.cameraOrientation <= 7) {
        			rotateangle = (SdkEnvironment.CONFIG.cameraOrientation - 4) * 90;
        		}
        	}

        	// Any other angle leaves portrait and upsideDown as they were.
        	if(rotateangle == 0) {
        		portrait = true;
        		upsideDown = false;
        	}
        	else if(rotateangle == 90) {
        		portrait = false;
        		upsideDown = false;
        	}
        	else if(rotateangle == 180) {
        		portrait = true;
        		upsideDown = true;
        	}
        	else if(rotateangle == 270) {
        		portrait = false;
        		upsideDown = true;
        	}
        	// The front camera's matrix uses the mirrored angle plus a horizontal flip.
        	if(mFrontCamera) {
        		rotateangle = (360 - rotateangle) % 360;
        	}
        	transformMatrix = new Matrix();
        	transformMatrix.setRotate(rotateangle);
        	transformMatrix.postScale(mFrontCamera ? -1 : 1, 1);

            return true;
        }

        /**
         * Opens with the preferred encode size. If the index is invalid and not 0, it retries once
         * with index 0.
         */
        @Override
		public boolean openCamera()
        {
            try {
                return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
            }
            catch (InvalidCameraIndexException e) {
                Logger.logErrorWithThrowable("YYVideo", "failed to open camera:\t" + mCameraIndex, e);
                if (mCameraIndex != 0) {
		            mCameraIndex = 0;
                    try {
                        return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);    
                    }
                    catch (InvalidCameraIndexException e2) {
                        Logger.logErrorWithThrowable("YYVideo", "failed to open camera:\t" + mCameraIndex, e);
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        }

        /**
         * Opens on the handler thread. Other threads post the open and wait up to 4 seconds; on
         * timeout a release is posted, so a camera that opens late is closed again.
         */
        private void openCamera(final int cameraIndex) {

        	// On the handler thread the open runs directly, and any failure leaves mCamera null.
        	if (Looper.myLooper() == mHandlerThread.getLooper()) {
                try {
                    mCamera = (isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraIndex) : CameraImpl.openCamera(cameraIndex));
                }
                catch (Exception e) {
                    Logger.logErrorWithThrowable("YYVideo", "error when open camera " + cameraIndex, e);
                    mCamera = null;
                }
        	} else {

        		mCameraOpenLatch = new CountDownLatch(1);
        		boolean ret = mHandler.post(new Runnable() {
        			public void run() {
        				try {
        					openCamera(cameraIndex);
        				} finally {
        					mCameraOpenLatch.countDown();
        				}
        			}
        		});

        		if (ret) {
        			try {
        				if (!mCameraOpenLatch.await(4, TimeUnit.SECONDS)) {
        					mHandler.post(new Runnable() {

        						@Override
        						public void run() {
        							mCameraCtrl.safeReleaseCamera();    
        						}
        					});

        				}

        			} catch (InterruptedException e) {
        				mCamera = null;
        				Logger.logErrorWithThrowable("YYVideo", "error when openning camera", e);
        			}
        		} else {
        			mCamera = null;
        		}


        	}
    		
            
        }


		/**
		 * Resets the permission check and runs the whole open under cameraLock. Each failure
		 * releases the camera and reports OP_CAMERA_OPEN_ERROR. A failure after configuration
		 * throws so callers can retry another index.
		 */
		@Override
		public boolean openCamera(int cameraIndex, int width, int height) throws InvalidCameraIndexException {
			mFramesChecked = 0;
			mCameraGranted = false;
			cameraLock.lock();
			try {
				openCamera(cameraIndex);
				if (mCamera == null) {
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
					}
					return false;
				}
				if(isCamera2Supported) {
					mSensorWidth = mCamera.getSensorWidth();
					mSensorHeight = mCamera.getSensorHeight();
				}
				if(!doWithOrientation()){
					return false;
				}
				boolean avaiable = false;
				try {
					// A runtime camera error releases the camera under the lock and reports it.
					mCamera.setErrorCallback(new ICamera.ErrorCallback() {
						@Override
						public void onError() {
							cameraLock.lock();
							try{
								if (mCamera != null) {
									mCamera.release();
									mCamera = null;
								}

								if (mVideoStatusListener != null) {
									mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
								}
							}finally{
								cameraLock.unlock();
							}
						}
					});
					// initZoom needs the main show view and returns early without one.
					initZoom();
					doWithPreviewSize(width, height);
					mCamera.setSurfaceTexture(mSurfaceTexture);
					Logger.logInfo("YYVideo", "build fingerprint:" + Build.FINGERPRINT);
					doWithPreviewFormat();
					avaiable = doWithFocusAndMetering();
					mCameraSupportTorch = doWithTorch();
					doWithAntibanding();
					doWithPreviewFrameRate();
                    // The camera receives cameraLock and the frame processor before applyConfigs
                    // pushes the settings.
                    mCamera.setLock(cameraLock);
                    mCamera.setFrameProcessor(mYuv420pFrameProcessor);

                    mCamera.applyConfigs();
					Logger.logInfo("YYVideo", "openCamera: " + "mCameraRawWidth " + mCameraRawWidth + " mCameraRawHeight " +
							mCameraRawHeight + "\n mCameraRawRegionWidth " + mCameraRawRegionWidth + " " +
							"mCameraRawRegionHeight " + mCameraRawRegionHeight + "\n mCaptureWidth " +
							mCaptureWidth + " mCaptureHeight " + mCaptureHeight + "\n mEncodeWidth " +
							mEncodeWidth + " mEncodeHeight " + mEncodeHeight + "\n mPreferEncodeWidth " +
							mPreferEncodeWidth + " mPreferEncodeHeight " + mPreferEncodeHeight);
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_CAMERA_RESOLUTION_SET);
					}

					Logger.logInfo("YYVideo", "set camera parameters successfully");
				} catch (RuntimeException e) {
					Logger.logErrorWithThrowable("YYVideo", "invalid camera parameters to set", e);
					if (mCamera != null) {
						mCamera.release();
						mCamera = null;
					}
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
					}
					return false;
				}

				try {
					// Orientation and mirroring may have changed, so both renderers rebuild their
					// vertex buffers.
					if (mShowViewGles20Render != null) {
						mShowViewGles20Render.updateVertexBuffer();
					}
					if (mRender != null) {
						mRender.updateVertexBuffer();
					}
					if (mUseAutoExposure && !mCamera.isFaceDetectionSupported()) {
						mUseAutoExposure = false;
					}
					mCamera.startPreview();
					if(avaiable) {
						if (mCamera.isManuallyStartAutoFocusNeeded()) {
							mAutoFocusTask.start();
						}
					}
					// The previous release left endSignal and isNew in this slot, and it is
					// cleared before the new threads begin waiting on it.
					beautifyInputLock.lock();
					try {
						frameToBeProcessed.clear();
					} finally {
						beautifyInputLock.unlock();
					}
					for (int i = 0; i < 2; i++) {
						beautifyThreads[i] = new BeautifyThread();
						beautifyThreads[i].id = i;
						beautifyThreads[i].start();
						beautifyThreads[i].setName("Beautify " + i);
					}
					if (initEffectRender()) {
						Logger.logInfo("YYVideo", "EffectRender inited.");
					}

					Logger.logInfo("YYVideo", "start camera preview successfully");
				} catch (Exception e) {
					Logger.logErrorWithThrowable("YYVideo", "camera start preview failed", e);
					if (mCamera != null) {
						mCamera.release();
						mCamera = null;
					}
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(OP_CAMERA_OPEN_ERROR);
					}
					throw new InvalidCameraIndexException();
				}
				// The index is stored only after a successful open.
				mCameraIndex = cameraIndex;
				if(!mIsVideoMuted){
					VideoSdkHolder.proxy.yyvideo_startLowQualityMonitor();
				}
				return true;
			} finally {
				cameraLock.unlock();
			}
		}

		/**
		 * Runs the release on the handler thread and waits up to 4 seconds, or runs it inline when
		 * already on that thread or when posting fails. It then posts an empty task and waits
		 * again, so tasks queued earlier, such as a pending open, have run.
		 */
		@Override
		public void safeReleaseCamera() {
            if (Looper.myLooper() != mHandlerThread.getLooper()) {
                final CountDownLatch waitCallbackLatch = new CountDownLatch(1);
                boolean ret = mHandler.post(new Runnable() {

                    @Override
                    public void run() {
						YYVideo.CameraCtrl.this.doSafeReleaseCamera();
                        waitCallbackLatch.countDown();
                    }
                });
                
                if (ret) {
                    try {
                        if (!waitCallbackLatch.await(4, TimeUnit.SECONDS)) {
                            Logger.logError("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.logWarnWithThrowable("YYVideo", "await interrupted", e);
                    }
                } else {
					YYVideo.CameraCtrl.this.doSafeReleaseCamera();
                }
            } else {
				YYVideo.CameraCtrl.this.doSafeReleaseCamera();
            }

            // wait until the tasks already queued on the handler thread have run
            if (Looper.myLooper() != mHandlerThread.getLooper()) {
                final CountDownLatch latch = new CountDownLatch(1);
                boolean ret = mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        latch.countDown();
                    }
                });

                if (ret) {
                    try {
                        if (!latch.await(4, TimeUnit.SECONDS)) {
                            Logger.logError("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.logWarnWithThrowable("YYVideo", "await interrupted", e);
                    }
                } else {
                    Logger.logWarn("YYVideo", "fail to post in safeReleaseCamera");
                }

            }
        }

		/**
		 * Acts only while paused: it opens the camera if none is open, then tells the native side
		 * capture resumed.
		 */
		@Override
		public void  resumeCapture() {
			Logger.logInfo("YYVideo", "resumeCapture paused=" + mIsCapturePaused + ", camera=" + mCamera);
			if(!mIsCapturePaused){
				return;
			}
			cameraLock.lock();
			try{
				if(mCamera == null){
					mCameraCtrl.openCamera();
				}
			} finally {
				cameraLock.unlock();
			}
			mIsCapturePaused = false;
			VideoSdkHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
		}

		/**
		 * Acts only while running: it releases the camera and closes the current timed run.
		 */
		@Override
		public void pauseCapture() {
			Logger.logInfo("YYVideo", "pauseCapture paused=" + mIsCapturePaused);
			if(mIsCapturePaused) {
				return;
			}
			mCameraCtrl.safeReleaseCamera();
			mIsCapturePaused = true;
			VideoSdkHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
			if(mVideoStarted.getAndSet(false) && (mLastVideoStartTs > 0)) {
				mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
				mLastVideoStartTs = 0;
			}
		}

		@Override
		public boolean switchCamera(int cameraIndex) {
			return switchCamera(cameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
		}

		/**
		 * Caps the scale at 8 and adds 0.5 headroom. maxZoom 4 gives scale 4.5 and ratio 1;
		 * maxZoom 30 gives 8.5 and ratio 29 / 7, about 4.14.
		 */
		public void initZoom() {
			if (mShowView == null) {
				Logger.logError("YYVideo", "initZoom show view not set");
				return;
			}

			if (!mCamera.isZoomSupported()) {
				Logger.logInfo("YYVideo", "initZoom zoom not support");
				mMaxZoom = 1;
				mMaxScale = 1.0f;
				mZoomRatio = 1.0f;
				return;
			}
			mScale = 1.0f;

			// the scale is capped at 8x; larger zoom ranges are mapped onto it through mZoomRatio
			int maxZoom = mCamera.getMaxZoom();
			if (maxZoom > 1) {
				mMaxZoom = maxZoom;
				if (maxZoom <= 8) {
					mMaxScale = maxZoom;
					mZoomRatio = 1.0f;
				} else {
					mMaxScale = 8.0f;
					mZoomRatio = (maxZoom - 1) / 7.0f;
				}
			}
			mMaxScale += 0.5;
		}

		/**
		 * Hands the callback to the camera wrapped in an ICamera adapter, under cameraLock.
		 */
		public void autoFocus(Camera.AutoFocusCallback callback) {
			cameraLock.lock();
			try {
				if (mCamera != null) {
					ICamera.AutoFocusCallback<Camera.AutoFocusCallback> autoFocusCallback = new ICamera.AutoFocusCallback<>();
					autoFocusCallback.setAutoFocusCallback(callback);
					mCamera.setAutoFocusCallback(autoFocusCallback);
				}
			} finally {
				cameraLock.unlock();
			}
		}


        /**
         * Picks a preview size. Sizes are turned to portrait order and sorted by width, then
         * height. It tries 480x640 (720x1280 on one device model), then 720x1280 when that is
         * exactly the preferred size, then the first size with both sides divisible by 4, wider
         * than mMinCaptureWidth and at least the preferred size. Otherwise it falls back to the
         * largest size within 720x1280.
         */
        public class MyOptimalViewSizeSelector implements ICamera.OptimalViewSizeSelector {
            @Override
            public ICamera.ViewSize selectOptimalViewSize(ICamera.ViewSize[] preferSizes) {
                if (!portrait) {
                    for (ICamera.ViewSize ps : preferSizes) {
                        int tmp = ps.width;
                        ps.width = ps.height;
                        ps.height = tmp;
                    }
                }

                Arrays.sort(preferSizes, new Comparator<ICamera.ViewSize>() {
                    public int compare(ICamera.ViewSize lhs, ICamera.ViewSize rhs) {
                        if (lhs.width != rhs.width) {
                            return lhs.width - rhs.width;
                        }

                        return lhs.height - rhs.height;
                    }
                });

                int index = -1;

                int preferWidth = 480;
                int preferHeight = 640;

                if (Build.MODEL.contains("ONEPLUS A3000")) {
                    preferWidth = 720;
                    preferHeight = 1280;
                }

                if ((mMinCaptureWidth <= preferWidth) && (mPreferEncodeWidth <= preferWidth) && (mPreferEncodeHeight <= preferHeight)) {
                    for (int i = 0; i < preferSizes.length; ++i) {
                        if (preferSizes[i].width == preferWidth && preferSizes[i].height == preferHeight) {
                            index = i;
                            break;
                        }
                    }
                }

                if (index == -1) {
                    preferWidth = 720;
                    preferHeight = 1280;
                    if ((mMinCaptureWidth <= preferWidth) && (mPreferEncodeWidth == preferWidth) && (mPreferEncodeHeight == preferHeight)) {
                        for (int i = 0; i < preferSizes.length; ++i) {
                            if (preferSizes[i].width == preferWidth && preferSizes[i].height == preferHeight) {
                                index = i;
                                break;
                            }
                        }
                    }
                }

                if (index == -1) {
                    // no suitable size found leaves the index past the end
                    index = preferSizes.length;
                    for (int i = 0; i < preferSizes.length; ++i) {
                        if ((preferSizes[i].width % 4 != 0) || (preferSizes[i].height % 4 != 0)) {
                            Logger.logInfo("YYVideo", "ignore " + preferSizes[i].width + "x" + preferSizes[i].height);
                            continue;
                        }
                        if ((preferSizes[i].width > mMinCaptureWidth) && (preferSizes[i].width >= mPreferEncodeWidth)
                                && (preferSizes[i].height >= mPreferEncodeHeight)) {
                            index = i;
                            break;
                        }
                    }
                }

                ICamera.ViewSize targetSize = null;
                // Scans down but stops at index 0; for sorted widths 480, 720 and 1080 it skips
                // 1080x1920 and picks 720x1280.
                if (index == preferSizes.length) {
                    int i;
                    for (i = preferSizes.length - 1; i > 0; --i) {
                        if (preferSizes[i].width > 720 || preferSizes[i].height > 1280) {
                            continue;
                        }
                        break;
                    }

                    targetSize = preferSizes[i];
                    mMinCaptureWidth = Integer.MAX_VALUE;
                } else {
                    targetSize = preferSizes[index];
                }

                mCameraRawWidth = targetSize.width;
                mCameraRawHeight = targetSize.height;

                // When the preferred size is above 360x640 and differs from the raw size, the
                // target becomes the preferred size rounded up to 16, and the raw region keeps the
                // target's aspect. For raw 720x1280 and preferred 540x960: the target is 544x960
                // and the region 720x1270.
                if ((mPreferEncodeHeight > 640 || mPreferEncodeWidth > 360) &&
                        (mCameraRawWidth != mPreferEncodeWidth || mCameraRawHeight != mPreferEncodeHeight)) {
                    // round the preferred encode size up to a multiple of 16
                    int captureWidthAlgin = ((mPreferEncodeWidth + CAMERA_SIZE_ALIGN - 1) & (~(CAMERA_SIZE_ALIGN - 1)));
                    int captureHeightAlgin = ((mPreferEncodeHeight + CAMERA_SIZE_ALIGN - 1) & (~(CAMERA_SIZE_ALIGN - 1)));

                    targetSize.width = captureWidthAlgin;
                    targetSize.height = captureHeightAlgin;

                    if (mCameraRawHeight * targetSize.width > mCameraRawWidth * targetSize.height) {
                        mCameraRawRegionWidth = mCameraRawWidth;
                        mCameraRawRegionHeight = mCameraRawRegionWidth * targetSize.height / targetSize.width;
                        mCameraRawRegionHeight = mCameraRawRegionHeight / 2 * 2;
                    } else {
                        mCameraRawRegionHeight = mCameraRawHeight;
                        mCameraRawRegionWidth = mCameraRawRegionHeight * targetSize.width / targetSize.height;
                        mCameraRawRegionWidth = mCameraRawRegionWidth / 2 * 2;
                    }
                }

                // Fits the preferred aspect into the target. For 544x960 with 540x960 preferred:
                // the height 967 exceeds 960, so 540x960 is used.
                mEncodePictWidth = targetSize.width;
                mEncodePictHeight = (mEncodePictWidth * mPreferEncodeHeight) / mPreferEncodeWidth;
                if (mEncodePictHeight > targetSize.height) {
                    mEncodePictHeight = targetSize.height;
                    mEncodePictWidth = (mEncodePictHeight * mPreferEncodeWidth) / mPreferEncodeHeight;
                }

                // Swaps back to camera order for a landscape camera.
                if (!portrait) {
                    int tmpw = targetSize.width;
                    targetSize.width = targetSize.height;
                    targetSize.height = tmpw;

                    tmpw = mCameraRawWidth;
                    mCameraRawWidth = mCameraRawHeight;
                    mCameraRawHeight = tmpw;

                    tmpw = mCameraRawRegionWidth;
                    mCameraRawRegionWidth = mCameraRawRegionHeight;
                    mCameraRawRegionHeight = tmpw;
                }

                Logger.logInfo("YYVideo", "preview size:" + targetSize.width + "x" + targetSize.height);

                return targetSize;
            }
        }
    }

    // Runs on the handler thread created in bind(). It turns native messages into listener calls,
    // records some sticky state, and handles the internal orientation-change message.
    public class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();

            switch (msg.what) {
                case VIDEO_CONTROL_MSG_SET_VIDEOCAPTURE_ORIENTATION: {
                    // reopen the camera if it is currently open
                    cameraLock.lock();
                    // Checks the camera under the lock but reopens it outside, because release and
                    // open take cameraLock themselves.
                    boolean opened = false;
                    if (mCamera != null) {
                        opened = true;
                    }
                    cameraLock.unlock();

                    if (opened) {
                        mCameraCtrl.safeReleaseCamera();
                        mCameraCtrl.openCamera();
                    }

                    setDrawPaused(false);
                    break;
                }
                case OP_CONNECT_ERROR: {
                    // The value is narrowed to int before it reaches the listener.
                    long error = (int) b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(OP_CONNECT_ERROR, (int) error);
                    }
                    break;
                }
                case OP_REDIRECT_DIRECTORIP: {
                    // Rebuilds IPInfo entries from parallel arrays; size must not exceed any of
                    // them.
                    int size = b.getInt("size");
                    int[] ips = b.getIntArray("ips");
                    short[][] tcpPorts = (short[][]) b.getSerializable("tcpPorts");
                    short[][] udpPorts = (short[][]) b.getSerializable("udpPorts");
                    long timestamp = b.getLong("timestamp");
                    long sid = b.getLong("sid");
                    int mediaType = b.getInt("mediaType");
                    byte[] cookie = b.getByteArray("cookie");
                    int redirectCount = b.getInt("redirectCount");
                    ArrayList<IPInfo> ipInfos = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        IPInfo info = new IPInfo();
                        ArrayList<Short> tcpPortList = new ArrayList<>();
                        for (int j = 0; j < tcpPorts[i].length; j++) {
                            tcpPortList.add(Short.valueOf(tcpPorts[i][j]));
                        }
                        ArrayList<Short> udpPortList = new ArrayList<>();
                        for (int j = 0; j < udpPorts[i].length; j++) {
                            udpPortList.add(Short.valueOf(udpPorts[i][j]));
                        }
                        info.ip = ips[i];
                        info.tcpPorts = tcpPortList;
                        info.udpPorts = udpPortList;
                        ipInfos.add(info);
                    }
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(OP_REDIRECT_DIRECTORIP, ipInfos, timestamp, sid, cookie, mediaType, redirectCount);
                    }
                    break;
                }
                case OP_LOGIN_DIRECTOR_RES: {
                    long uid = b.getLong("uid");
                    long sid = b.getLong("sid");
                    short resCode = b.getShort("resCode");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(OP_LOGIN_DIRECTOR_RES, uid, sid, resCode);
                    }
                    break;
                }
                // Held back until notifyDrawEvent runs after a draw, so listeners hear about the
                // frame once it is on screen.
                case OP_FIRST_IFRAME_ARRIVE: {
                    final long[] infos = b.getLongArray("infos");
                    Runnable notify = new Runnable() {
                        @Override
                        public void run() {
                            OnVideoStatusListener listener = mVideoStatusListener;
                            if (listener != null) {
                                listener.onVideoStatusChange(OP_FIRST_IFRAME_ARRIVE, infos);
                            }
                        }
                    };
                    synchronized (mFirstIFrameNotificationList) {
                        mFirstIFrameNotificationList.add(notify);
                    }
                    break;
                }
                case OP_FIRST_IFRAME_ASSEMBLED:
                case OP_KICKED: {
                    long info = b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what, info);
                    }
                    break;
                }
                case OP_PLAY_RECORD_PROCESS_PERCENT: {
                    long info = b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(OP_PLAY_RECORD_PROCESS_PERCENT, (int) info);
                    }
                    break;
                }
                case OP_PLAY_SMOOTH_STATUS: {
                    long muteMode = b.getLong("info");
                    mVideoPlaySmoothStatus = (muteMode != 0);
                    Logger.logDebug("YYVideo", "update smooth status " + muteMode);
                    OnVideoPlaySmoothStatusListener smoothListener = mOnVideoPlaySmoothStatusListener;
                    if (smoothListener != null) {
                        smoothListener.onVideoPlaySmoothStatusUpdate(mVideoPlaySmoothStatus);
                    }
                    break;
                }
                case OP_NETWORK_REQUEST_REGET: {
                    long info = b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(OP_NETWORK_REQUEST_REGET, info);
                    }
                    break;
                }
                case OP_ENCODE_SIZE_CHANGED: {
                    // Falls back to the encode size when no picture size is reported, and
                    // refreshes renderers only while video runs.
                    int[] encodeSizes = new int[2];
                    VideoSdkHolder.proxy.yyvideo_getEncodeSizes(encodeSizes);
                    if (encodeSizes[0] > 0 && encodeSizes[1] > 0) {
                        mEncodeWidth = encodeSizes[0];
                        mEncodeHeight = encodeSizes[1];
                    }
                    encodeSizes[1] = encodeSizes[0] = 0;
                    VideoSdkHolder.proxy.yyvideo_getEncodePictSizes(encodeSizes);
                    if (encodeSizes[0] > 0 && encodeSizes[1] > 0) {
                        mEncodePictWidth = encodeSizes[0];
                        mEncodePictHeight = encodeSizes[1];
                    } else {
                        mEncodePictWidth = mEncodeWidth;
                        mEncodePictHeight = mEncodeHeight;
                    }
                    if (running) {
                        renderLock.lock();
                        try {
                            if (mShowViewGles20Render != null) {
                                mShowViewGles20Render.updateDisplay();
                            }
                            if (mRender != null) {
                                mRender.updateDisplay();    
                            }
                        } finally {
                            renderLock.unlock();
                        }
                    }
                    break;
                }
                // 5013 to 5018 equal the OP_ENCODE_ASM_DISABLED to OP_AUDIOLIB_NOT_LOADED
                // constants; they only set flags and are not forwarded.
                case 5013: {
                    mEncodeASMDisabled = true;
                    break;
                }
                case 5014: {
                    mEncodeOutputDelayed = true;
                    break;
                }
                case 5015: {
                    mDecodeOutputDelayed = true;
                    break;
                }
                case 5016: {
                    mSWEncoderOversized = true;
                    break;
                }
                case 5017: {
                    mEncodeInvalidCodec = true;
                    break;
                }
                case 5018: {
                    mAudioLibNotLoaded = true;
                    break;
                }
                // 16001 to 16003 equal the VS IP and media video flag report constants; the value
                // is narrowed to int.
                case 16001: {
                    long successVsIp = b.getLong("info");
                    Logger.logDebug("YYVideo", "OP_SUCCESS_VS_IP_REPORT successVsIp " + successVsIp);
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what, (int) successVsIp);
                    }
                    break;
                }
                case 16002: {
                    long failVsIp = b.getLong("info");
                    Logger.logDebug("YYVideo", "OP_FAIL_VS_IP_REPORT failVsIp " + failVsIp);
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what, (int) failVsIp);
                    }
                    break;
                }
                case 16003: {
                    long videoConnectStatus = b.getLong("info");
                    Logger.logDebug("YYVideo", "OP_MEDIA_VIDEO_FLAG_REPORT videoConnectStatus " + videoConnectStatus);
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what, (int) videoConnectStatus);
                    }
                    break;
                }
                // 18001 to 18005 equal the mic and room-list constants, forwarded with their long
                // array.
                case 18001: 
                case 18002: 
                case 18003: 
                case 18004: 
                case 18005: {
                    long[] infos = b.getLongArray("infos");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what, infos);
                    }
                    break;
                }
                // 9000 and 9001 toggle P2P mode; every unlisted code is forwarded without payload.
                default: {
                    if (msg.what == 9000) {
                        mIsInP2pMode = true;
                    }
                    if (msg.what == 9001) {
                        mIsInP2pMode = false;
                    }
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what);
                    }
                    break;
                }
            }
        }
    }

    // Disconnect error codes; the method named like the type returns the numeric value.
    public static enum VideoDisconnectErrorType {
        TOKEN_ERROR(401);

        public final int value;

        private VideoDisconnectErrorType(int value) {
            this.value = value;
        }

        public int VideoDisconnectErrorType() {
            return value;
        }
    }
}
