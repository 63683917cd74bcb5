package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import app.log2.Logger;
import app.sdk.VideoSdkHolder;

public class YYVideo extends YYVideoInterface
{
    public static int BLACK_LEVEL = 32; // 判定为黑点的亮度阈值
    public static float BLACK_RATIO = 0.95f; //黑点率在95%以上的时候视为纯黑
    public int mDecodeWidth = 320;
    public int mDecodeHeight = 240;
    public Context mContext = null;
    public volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public OnVideoStatusListener mVideoStatusListener = null;

    public ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    public ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;
    public GLSurfaceView mShowView = null;
    public RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    public RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;
    public GLES20ImageRender mShowViewGles20Render = null;
    public TextureView mTextureView = null;
    public TextureViewRender mRender = null;
    public boolean running = false;
    public boolean mUseAutoExposure = false;
    public int evFinal = 0;
    public int evFrameCnt = 0;
    public volatile boolean mIsVideoMuted = false;
    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false; // encoder not support the resolution
    public boolean mEncodeInvalidCodec = false; // encode output has invalid codec
    public boolean mAudioLibNotLoaded = false;
    public long mGPUPreProcessWaitTime = 0;    // the waiting time before GPU preprocess finish
    public boolean mCanEnableFaceBeauty = true;
    public boolean mEnableFaceBeauty = false;
    public int mLutBeautifyStrength = 0;
    public int mSmoothStrength = 0;
    public final EffectRender mEffectRender = new EffectRender();
    public boolean mShouldClearLutParams = false;
    public boolean mEnableDumpFpsForDebug = false;
    public Yuv420pFrameProcessor mYuv420pFrameProcessor = new Yuv420pFrameProcessor();
    public ICamera.FrameProcessor mYuv420pEmptyFrameProcessor = new ICamera.FrameProcessor.EmptyFrameProcessor();
    public byte[] mCustomTransformedData = null;
    public byte[] mCustomRgbaData = null;
    public RgbaRenderFilter mCustomRenderFilter = null;
    public FrameBuffer mCustomFramebuffer = null;
    public final Object mCustomVideoCaptureLock = new byte[0];
    public byte[] mCacheYuv = null;
    public GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback = new GLES20ImageRender.UpdateRenderUserInfoCallback() {
        @Override
        public void updateRenderUserInfo() {
            mUserInfoLock.lock();
            try {
                if (glRenderDataToShow == null) {
                    return;
                }

                // The base size is copied only when it differs, so the log lines appear only on a
                // change.
                if (glRenderDataToShow.mRenderWidthBase != mWidthBase || glRenderDataToShow.mRenderHeightBase != mHeightBase) {
                    Logger.logInfo("YYVideo", "widthBase(" + glRenderDataToShow.mRenderWidthBase + " -> " + mWidthBase + ")");
                    Logger.logInfo("YYVideo", "heightBase(" + glRenderDataToShow.mRenderHeightBase + " -> " + mHeightBase + ")");
                    glRenderDataToShow.mRenderWidthBase = mWidthBase;
                    glRenderDataToShow.mRenderHeightBase = mHeightBase;
                }

                // Each blended uid's rectangle is taken from the interactive user list. A uid
                // missing from that list keeps its previous rectangle and is only logged.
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
    public GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener = new GLES20ImageRender.PrepareRenderDataListener() {
        @Override
        public boolean onPreparingRenderData(long uid, GLES20ImageRender render, boolean drawPreview) {
            mBGDataLock.lock();
            try {
                // The background data is handed over under its own lock, so it is never read while
                // being replaced.
                render.setmBackgroundData(mBackgroundData);
            } finally {
                mBGDataLock.unlock();
            }

            // Per-uid views are checked against renderDataMap instead of glRenderData. The shared
            // buffer may be missing, or hold preview data when a stream is wanted.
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
                if (renderDataMap.containsKey(uid)) {
                    // A frame already marked rendered is not swapped in again. The render thread
                    // then redraws the last shown frame instead of a stale buffer.
                    if(!renderDataMap.get(uid).rendered){
                        // Double buffering: the decoded frame becomes the one shown, and the old
                        // shown buffer goes back to the decode side to be filled next. No pixel
                        // data is copied, so the two maps must never hold the same object for a
                        // uid.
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

            // Marking the frame rendered here lets the next call tell whether the decoder has
            // delivered a new frame since then.
            nowToRenderingData.rendered = true;
            render.setRenderDataToShow(nowToRenderingData);
            render.setmFrontCamera(nowToRenderingData.isFrontCamera);
            render.setmDisplayOrientation(mDisplayOrientation);
            render.setmCropInfo(mCropInfo);
            render.setmStreamRenderMode(mStreamRenderMode);
            render.setmShowViewRenderMode(mShowViewRenderMode);
            render.setmRenderModePriority(mRenderModePriority);
            render.setmFrontCameraMirrorImage(nowToRenderingData.mNeedMirrored);
            // The vertex buffer is rebuilt only when the mirror state flips. Rebuilding on every
            // frame would be wasted work.
            if (nowToRenderingData.mMirrorSwitched) {
                render.updateVertexBuffer();
            }

            return true;
        }
    };
    public GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener = new GLES20ImageRender.NotifyDrawEventListener() {

        @Override
        public void notifyDrawEvent() {
            // Queued first-frame callbacks run once, on the first draw after they were queued, and
            // are then dropped. They run while the list's monitor is held, so a callback that adds
            // to the list from another thread would block.
            synchronized (mFirstIFrameNotificationList) {
                Iterator<Runnable> it = mFirstIFrameNotificationList.iterator();
                while (it.hasNext()) {
                    Runnable r = it.next();
                    r.run();
                }
                mFirstIFrameNotificationList.clear();
            }
            // Each notify flag fires its status code (5020, 5023 or 5026) once per set, and is
            // then cleared. The listener is read into a local so a concurrent null assignment
            // cannot cause a null call.
            if (mPreviewDrawnNotify) {
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(5020);
                }
                mPreviewDrawnNotify = false;
            }
            if (mVideoMixInfoNotify) {
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(5023, mVideoMixInfo);
                }
                mVideoMixInfoNotify = false;
            }
            if (mBlendUidInfoNotify) {
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(5026);
                }
                mBlendUidInfoNotify = false;
            }
        }
    };
    public boolean mVideoPlaying;
    public List<Runnable> mFirstIFrameNotificationList = new ArrayList<Runnable>();
    public boolean mPreviewDrawnNotify;
    public boolean mVideoMixInfoNotify;
    public boolean mBlendUidInfoNotify;
    public int mVideoMixInfo;
    public long[] mBlendUids = new long[9];
    public CropInfo mCropInfo;
    public Orientation mOrientation = Orientation.PORTRAIT;
    public OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    public RenderMode mStreamRenderMode = RenderMode.NONE;
    public Orientation mDisplayOrientation = Orientation.PORTRAIT;
    public AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    public long mLastVideoStartTs = 0;
    public long mLastVideoDuration = 0;
    public boolean mIsStreamInPkMode = false;

    public YYVideoJniProxy.IDecodeCallback mDecodeCallback = new YYVideoJniProxy.IDecodeCallback() {
        @Override
        public void onDecodeCallback(final YYVideoJniProxy.OutputBuffer buffer, final long ts,
                                     int width, int height, byte mixInfoFlag, int renderFrameNum,
                                     long[] renderUidArray, int cropLeft, int cropTop, int cropRight, int cropBottom,
                                     int cropWidthBase, int cropHeightBase, int colorMatrix, int fullRangeFlag,
                                     byte orientation, byte orientationFlag, byte renderMode,
                                     boolean isInPKMode, boolean needMirror) {
            
            if (mShowView == null && mTextureView == null) {
                Logger.logWarn("YYVideo", "setSurfaceView is not called yet");
                return;
            }
            if(mDrawPaused) {
                Logger.logWarn("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }

            // Status 12002 is reported only when the PK state actually changes. Its argument is 1
            // for in PK mode and 0 for out.
            if(mIsStreamInPkMode != isInPKMode) {
                Logger.logInfo("YYVideo", "stream state changed to " + isInPKMode);
                OnVideoStatusListener listenerLocal = mVideoStatusListener;
                if (listenerLocal != null) {
                    listenerLocal.onVideoStatusChange(12002, isInPKMode ? 1L : 0L);
                }
                mIsStreamInPkMode = isInPKMode;
            }

            imageDataLock.lock();
            int decodeImageSize = width * height * 3;
            try {
                // decodeImageSize is width*height*3, so half of it is the YUV420 frame size. For
                // 320x240 that is 115200 bytes. The buffer is replaced only when it is too small,
                // so a smaller frame reuses the larger buffer.
                if (glRenderData == null || glRenderData.imageYuvData == null || glRenderData.imageYuvData.capacity() < decodeImageSize / 2) {
                    glRenderData = new RenderData();
                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(decodeImageSize / 2);
                }

                // When the resolution changes, the renders must recompute their display geometry
                // before the new frame is drawn, and the listener gets status 5005.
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
                        listenerLocal.onVideoStatusChange(5005);
                    }
                }

                if (glRenderData == null) {
                    Logger.logWarn("YYVideo", "renderData=null");
                    return;
                }
                // The copy and every field write happen under imageDataLock. A frame swap on the
                // render thread can never see half of one frame and half of another.
                buffer.copy(glRenderData.imageYuvData);
                glRenderData.preview = false;
                glRenderData.rendered = false;
                glRenderData.width = width;
                glRenderData.height = height;
                glRenderData.encWidthForShow = 0; // clear
                glRenderData.encHeightForShow = 0; // clear
                glRenderData.isBt709 = (colorMatrix == 1);
                glRenderData.isFullRange = (fullRangeFlag != 0);
                // 显示模块的提供的简单镜像处理
                glRenderData.mNeedMirrored = needMirror;
            } finally {
                imageDataLock.unlock();
            }

            setVideoMixInfo(mixInfoFlag, renderFrameNum, renderUidArray);

            setCropInfoOrientation(cropLeft, cropTop, cropRight, cropBottom, cropWidthBase, cropHeightBase, orientation, orientationFlag, renderMode);

            // yyvideo_setVideoPlaying is called only on the first decoded frame, not on every
            // frame.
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
        }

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

            for(int i=0; i<renderFrameNum; i++) {
                // Each atlas tile is a YUV420 image of w*h*3/2 bytes. For example 360x640 gives
                // 345600 bytes. indexChannel sets bit renderIndexArray[i] for each tile, so
                // indexes 0 and 2 give 0b101.
                totalAtlasSize = totalAtlasSize + renderWidthArray[i]*renderHeightArray[i]*3/2;
                indexChannel = indexChannel | (1 << renderIndexArray[i]);
            }

            imageDataLock.lock();
            try {
                if (glRenderData == null || glRenderData.imageAtlasData == null || glRenderData.imageAtlasData.capacity() < totalAtlasSize) {
                    glRenderData = new RenderData();
                    glRenderData.imageAtlasData = ByteBuffer.allocateDirect(totalAtlasSize);
                }

                // With no tiles the decode size is reset to 0x0, so it does not keep the size of a
                // frame that is gone.
                if (renderFrameNum > 0) {
                    mDecodeWidth = renderWidthArray[0];
                    mDecodeHeight = renderHeightArray[0];
                } else {
                    mDecodeWidth = 0;
                    mDecodeHeight = 0;
                }

                glRenderData.imageAtlasData.clear();
                buffer.copy(glRenderData.imageAtlasData);
                byte[] data = glRenderData.imageAtlasData.array();
                YYVideo.writeYuv(data, " render " + ((mCamera == null)?0:mCamera.getCaptureFrameNum()) + ".yuv");

                int renderImageDataOffset = 0;

                // 按uid拆分融合数据到各自的RenderData
                if(!renderDataMap.isEmpty()) {
                    for (int i = 0; i < renderFrameNum; i++) {

                        RenderData itRenderData = renderDataMap.get(blendUidArray[i]);

                        // A uid with no entry in renderDataMap is skipped, and its bytes are not
                        // counted in the offset. The next tile's slice is then read from the
                        // skipped tile's position.
                        if (itRenderData == null) {
                            Logger.logError("YYVideo", "onDecodeCallbackAtlas: uid " + blendUidArray[i] + " is already not exist, skip");
                            continue;
                        }

                        itRenderData.mRenderFrameNum = 1;
                        itRenderData.mUidToMirror = mainRenderUid;
                        // Each per-uid RenderData holds exactly one frame. Its base size is the
                        // tile rectangle, so it can be drawn alone in its own view.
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

                        // The per-uid buffer is reallocated only when it is too small, in the same
                        // way as the shared atlas buffer.
                        if(itRenderData.imageAtlasData == null || itRenderData.imageAtlasData.capacity() < itRenderData.yuvBufferSize()){
                            itRenderData.imageAtlasData = ByteBuffer.allocateDirect(itRenderData.yuvBufferSize());
                        }

                        itRenderData.imageAtlasData.clear();
                        System.arraycopy(glRenderData.imageAtlasData.array(), renderImageDataOffset, itRenderData.imageAtlasData.array(), 0, itRenderData.yuvBufferSize());
                        renderImageDataOffset += itRenderData.yuvBufferSize();
                        itRenderData.imageAtlasData.clear();
                    }
                }

                {
                    glRenderData.mRenderFrameNum = renderFrameNum;
                    glRenderData.mUidToMirror = mainRenderUid;
                    glRenderData.mRenderWidthBase = atlasRenderWidthBase;
                    glRenderData.mRenderHeightBase = atlasRenderHeightBase;
                    glRenderData.isFrontCamera = isFrontCamera;

                    // renderFrameNum must not exceed the capacity of these arrays or of the
                    // incoming arrays. Otherwise System.arraycopy throws inside the lock, and the
                    // finally block still releases it.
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

            setVideoMixInfo(indexChannel, renderFrameNum, blendUidArray);

            // In atlas mode the crop info is cleared. The fixed orientation flag and render mode
            // values replace whatever the last non-atlas frame had set.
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
    public BackgroundData mBackgroundData = null;
    public ReentrantLock mBGDataLock = new ReentrantLock();
    public RenderData glRenderData, glRenderDataToShow;
    public ReentrantLock imageDataLock = new ReentrantLock();
    public CountDownLatch mCameraOpenLatch = null;
    public volatile FrameInfo frameToBeProcessed = new FrameInfo();
    public volatile FrameInfo frameToBeRendered = new FrameInfo();
    public final Lock effectRenderLock = new ReentrantLock();
    public final int mThreadNum = 2;
    public final Lock beautifyInputLock = new ReentrantLock();
    public final Lock beautifyOutputLock = new ReentrantLock();
    public final Condition beautifyInput = beautifyInputLock.newCondition();
    public final Condition beautifyOutput = beautifyOutputLock.newCondition();
    public volatile int beautifyNextSeqProcess = 0;
    public volatile int beautifyNextSeqOutput = 0;
    public BeautifyThread[] beautifyThreads = new BeautifyThread[mThreadNum];
    public int[] roiAndOrientationOutput = new int[7];
    public FPSPrinter mEncodeFps = null;
    public final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();
    public Map<Long, MultiViewRenderCanvas> glSurfaceViewMap = new LinkedHashMap<>();
    public Map<Long, RenderData> renderDataMap = new LinkedHashMap<>();
    public Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<>();
    public Map<Long, GLES20ImageRender> mShowViewGles20RenderMap = new LinkedHashMap<>();
    public long mLocalUid = 0;
    public boolean mIsCapturePaused = true;
    public boolean mDrawPaused;
    public ReentrantLock renderLock = new ReentrantLock();
    public boolean mCameraSupportsFocusArea = false;
    public boolean mCameraSupportsMeteringArea = false;
    public boolean mCameraSupportsVideoContinuousFocus = false;
    public boolean mCameraSupportsAutoFocus = false;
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
    public final int mMinZoom = 1;
    public int mMaxZoom = 1;
    public final float mMinScale = 1.0f;
    public float mMaxScale = 1.0f;
    public float mZoomRatio = 1.0f;
    public float mScale = 1.0f;
    public Runnable mResetMeteringAreaTask = new Runnable() {
        @Override
        public void run() {
            // cameraLock keeps the camera from being released while its metering area is reset.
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
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };
    // 选择RGB各8位、支持OpenGL ES 2.0的配置
    public GLSurfaceView.EGLConfigChooser mEglConfigChooser = new GLSurfaceView.EGLConfigChooser() {
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Alpha, depth and stencil are asked as 0, but EGL treats these as minimums. Configs
            // with more bits can still be returned, which is why the loop below also checks RGB.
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
            // The first call only counts the matching configs, so the array can be sized before
            // the second call fetches them.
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
                // Only the first config with exactly 8 bits per RGB channel is taken. If none
                // matches, null is returned.
                if (red == 8 && green == 8 && blue == 8) {
                    return config;
                }
            }
            return null;
        }
    };

    public YYVideo(Context mContext, AppType currentAppType, boolean mEnableDumpFpsForDebug) {
        mBlackFrameCounter = new AtomicInteger(0);
        mOtherFrameCounter = new AtomicInteger(0);
        mInitAROnCameraThread = false;
        mCallback = new ScreenCaptureController.ScreenCaptureCallback() {
            @Override
            public void onCaptureFrame(byte[] data, int width, int height) {
                // Each captured screen frame is counted as black or non-black. A frame is black
                // when at least BLACK_RATIO of its pixels are below brightness BLACK_LEVEL.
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
        // The default layout base is 720x1280, used until a stream supplies its own.
        mWidthBase = 720;
        mHeightBase = 1280;
        mInteractiveUserInfos = new ArrayList<>();
        mAddedWatermark = false;
        getFaceNumFlag = false;
        this.mEnableDumpFpsForDebug = mEnableDumpFpsForDebug;
        this.mContext = mContext;
        // The app type is set on the shared SDK proxy, so it applies to every instance, not just
        // this one.
        VideoSdkHolder.getProxy().currentAppType = currentAppType;
        if (this.mEnableDumpFpsForDebug) {
            mEncodeFps = FPSPrinterFactory.getFpsPrinterByTag("enc");
        }
    }
}
