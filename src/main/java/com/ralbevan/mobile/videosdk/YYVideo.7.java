package com.ralbevan.mobile.videosdk;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.Image;
import android.opengl.GLSurfaceView;
import android.util.Pair;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.filter.ILutEffect;
import com.ralbevan.mobile.videosdk.filter.LutEffect;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;
import app.sdk.VideoSdkHolder;
import app.beautify.BeautifyEvents;

/**
 * 音视频接口
 */
@SuppressWarnings({"unused", "deprecation"})
public class YYVideo extends YYVideoInterface {

    @TargetApi(14)
    public class FaceDetectionListener implements Camera.FaceDetectionListener {
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (camera == null)
                return;
            // Only the last face's rectangle survives the loop. An empty array leaves the previous
            // metering area unchanged.
            for (int i = 0; i < faces.length; i++) {
                Rect rect = new Rect(faces[i].rect.left, faces[i].rect.top, faces[i].rect.right, faces[i].rect.bottom);
                mMeteringArea = rect;
            }
        }
    }

    public static class DummyFocusCallback implements Camera.AutoFocusCallback {
        private DummyFocusCallback() {}

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.logDebug("YYVideo", "auto focus done:" + success);
        }
    }

    public interface RenderStatusListener {
        void informRenderFps(int fps);
    }

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int status);

        void onVideoStatusChange(int status, long deviceNum);

        void onVideoStatusChange(int status, long nBytes, long requestId);

        void onVideoStatusChange(int status, long lostRate, long rtt, short level);

        void onVideoStatusChange(int status, List<IPInfo> ipInfoList, long uid, long otid, byte[] sessionBuf, int version, int errorType);

        void onVideoStatusChange(int status, long[] blendUids);
    }

    public static class CropInfo {
        public int widthBase;
        public int heightBase;
        public int cropLeft;
        public int cropTop;
        public int cropRight;
        public int cropBottom;

        public String toString() {
            return "[" + widthBase + "x" + heightBase + "]" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
        }
    }

    public static enum Orientation {
        PORTRAIT, LANDSCAPE;
    }

    public static enum OrientationFlag {
        STREAM_ORIENTATION, SOURCE_ORIENTATION, NONE;
    }

    public static enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);

        public int val = 2;

        private RenderMode(int val) {
            this.val = val;
        }

        /**
         * Any value other than 0 or 1 maps to NONE.
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
            }
            return NONE;
        }
    }

    public Context mContext = null;
    public OnVideoStatusListener mVideoStatusListener = null;
    public GLSurfaceView mShowView;
    public GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;

    public boolean mIsHost = false;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public boolean portrait = false;
    public boolean upsideDown = false;
    public boolean mFrontCameraMirrorImage = false;

    public Rect mMeteringArea;
    public boolean mCanEnableFaceBeauty;
    public boolean mEnableFaceBeauty;
    public int mSmoothStrength;
    public final EffectRender mEffectRender;

    public boolean mVideoPlaying;
    public boolean mVideoMixInfoNotify;
    public boolean mBlendUidInfoNotify;
    public int mVideoMixInfo;
    public long[] mBlendUids;

    public CropInfo mCropInfo;
    public Orientation mOrientation;
    public OrientationFlag mOrientationFlag;
    public RenderMode mStreamRenderMode;
    public Orientation mDisplayOrientation;

    public static class CameraPreviewFrame {
        public byte[] yuvData;
        public int width;
        public int height;
    }

    public ReentrantLock imageDataLock;
    public RenderData glRenderData;

    // Copies the luma plane of the latest host render frame into the caller's holder; the holder's
    // buffer is reused while width*height still matches.
    public void getCameraPreviewFrame(CameraPreviewFrame capturedImageInfo) {
        int width = 0, height = 0;
        // Holds imageDataLock so the frame cannot be replaced while its bytes are being read.
        imageDataLock.lock();
        try {
            if (mIsHost && glRenderData != null) {
                width = glRenderData.width;
                height = glRenderData.height;
                // Only width*height bytes are copied, so the buffer is sized to the Y plane alone.
                // A 640x480 frame needs 307200 bytes, and a 480x640 frame reuses the same buffer.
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
        // Always overwrites the size: it is 0x0 when not host, when no frame exists yet, or when
        // the copy threw, so callers must check for zero before reading yuvData.
        capturedImageInfo.width = width;
        capturedImageInfo.height = height;
    }

    public AtomicInteger mBlackFrameCounter;
    public AtomicInteger mOtherFrameCounter;

    // Reading the ratio also resets both counters, so each call covers only frames since the last
    // call. For example, 3 black and 9 other frames give 0.25, and no frames gives 0.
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

    public void EnableFaceBeautify(boolean enabled) {
        // The stored flag needs the capability, but the LUT beautify is still passed the raw
        // request.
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

    // Any positive strength is negated, and the result is clamped to -100..0. For example, 30
    // becomes -30, 150 becomes -100, and -250 becomes -100.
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

    public void loadStickerMaterial(String materialDir) {
        // Any previous material is unloaded before the new one loads.
        unloadMaterial();
        mEffectRender.loadStickerMaterial(materialDir);
        Logger.logInfo("loadStickerMaterial", "materialDir:" + materialDir);
    }

    public void unloadMaterial() {
        mEffectRender.unloadMaterial();
    }


    public ReentrantLock mUserInfoLock;
    public short mWidthBase;
    public short mHeightBase;
    public List<InteractiveUserInfo> mInteractiveUserInfos;
    public boolean mAddedWatermark;

    public String getSecKey() {
        byte[] secKey = new byte[1024];
        int secKeyLen = VideoSdkHolder.proxy.yyvideo_getSecKey(secKey);
        if (secKeyLen <= 0) {
            return new String();
        }
        // The returned length counts one trailing byte that is dropped. A result of 17 yields a
        // 16-character string, and a result of 0 or less yields an empty string.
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

    public void setVideoMixInfo(int videoMixInfo, int blendUidCount, long[] blendUids) {
        if (mVideoMixInfo != videoMixInfo) {
            Logger.logInfo("YYVideo", "VideoMixInfo " + videoMixInfo);
            mVideoMixInfo = videoMixInfo;
            mVideoMixInfoNotify = true;
        }
        // Only the first blendUidCount entries are compared and kept. Each notify flag is raised
        // only on a real change.
        if (!arrayEquals(mBlendUids, blendUids, blendUidCount)) {
            Logger.logInfo("YYVideo", " blendUidCount " + blendUidCount);
            mBlendUids = Arrays.copyOfRange(blendUids, 0, blendUidCount);
            mBlendUidInfoNotify = true;
        }
    }

    public long[] getBlendUids() {
        return mBlendUids;
    }

    public void setCropInfoOrientation(int width, int height, int left, int top, int right, int bottom, byte orientation, byte orientationFlag, byte streamRenderMode) {
        boolean displayChanged = false;
        boolean cropInfoChanged = false;
        // Right and bottom must be strictly inside the base size, and left/top must be strictly
        // below right/bottom. For width 100, right may be at most 99. Any bad value clears the
        // crop rather than keeping the old one.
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
                mVideoStatusListener.onVideoStatusChange(5024);
            }
            displayChanged = true;
        }

        boolean orientationChanged = false;
        // The byte is only applied if it is a valid ordinal. Switching to NONE stores the flag but
        // does not count as an orientation change on its own.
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
            // Passes the raw byte values, not the stored enums, so listeners get exactly what was
            // supplied.
            mVideoStatusListener.onVideoStatusChange(5025, orientation, orientationFlag);
        }

        if (streamRenderMode != mStreamRenderMode.ordinal() && streamRenderMode >= 0 && streamRenderMode < RenderMode.values().length) {
            mStreamRenderMode = RenderMode.values()[streamRenderMode];
            displayChanged = true;
            Logger.logInfo("YYVideo", "render mode " + streamRenderMode);
            // A change to NONE still refreshes the display, but the listener is not told.
            if (streamRenderMode != RenderMode.NONE.ordinal() && mVideoStatusListener != null) {
                mVideoStatusListener.onVideoStatusChange(5031, streamRenderMode);
            }
        }

        // The display is refreshed before the vertex buffer is rebuilt, and both run only when
        // crop or render mode changed.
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

    public ScreenCaptureController mScreenCaptureController;

    public void startScreenCapture() {
        // Orientation fields are reset before requesting a render so the next frame uses them.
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

    public void setScreenCaptureFormat(int width, int height, int density, Orientation orientation, CropInfo cropInfo) {
        mScreenCaptureController.setCaptureFormat(width, height, density, orientation, cropInfo);
        // The buffer is reallocated only when the new size is larger than the previous capture
        // size. This comparison must run before mCaptureWidth/mCaptureHeight are overwritten
        // below.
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

    // Collects stacks of every thread except the caller. A thread is kept only if its name or
    // frames mention the SDK package or one of the two handler threads.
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

    public OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
    public boolean mVideoPlaySmoothStatus;

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mOnVideoPlaySmoothStatusListener = listener;
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mVideoPlaySmoothStatus;
    }

    // Fills the parallel arrays in the map's iteration order, and that order becomes the index
    // order sent to the native call. The list and base size are swapped under mUserInfoLock. The
    // native call runs after the lock is released.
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

        // A redraw is requested only while video is playing.
        if (mVideoPlaying) {
            if (mShowView != null) {
                mShowView.requestRender();
            }

            if (mRender != null) {
                mRender.requestRender();
            }
        }
    }


    public int addWatermark(String path, int x, int y, int pixelw, int pixelh) {
        try {
            long uid = mVideoId.uid;
            InputStream is = null;
            Bitmap bitmap = null;
            BitmapFactory.Options opts = null;
            opts = new BitmapFactory.Options();
            // Strips the 8-character "/assets/" prefix to get an asset name, so "/assets/logo.png"
            // opens "logo.png".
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
            // With user layouts present, the view size comes from this uid's rectangle and stays
            // 0x0 if the uid is absent. Without layouts, the base size is used.
            int size = mInteractiveUserInfos.size();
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
            // A size of zero or less falls back to the bitmap's own size.
            if (bw <= 0) {
                bw = bitmap.getWidth();
            }
            if (bh <= 0) {
                bh = bitmap.getHeight();
            }
            // Right/bottom edges are offsets from x/y. For example, x=10 with bw=100 gives ww=110.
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

    public int removeWaterMark() {

        // Returns -1 when no watermark was added, and the native call is skipped in that case.
        if (mAddedWatermark) {
            Logger.logError("YYVideo", "removeWaterMark uid: " + mVideoId.uid);
            VideoSdkHolder.proxy.yyvideo_removeWaterMark(mVideoId.uid);
            mAddedWatermark = false;
            return 0;
        }
        return -1;
    }

    public void clearFirstVideoFrameFlag(long uid) {
        VideoSdkHolder.proxy.yyvideo_clearFirstVideoFrameFlag(uid);
    }

    public BeautifyEvents.IntEventListener getFaceNumResultCB;
    public boolean getFaceNumFlag;

    public void setFaceNumCallback(BeautifyEvents.IntEventListener cb){
        getFaceNumResultCB = cb;
    }

    public void getFaceNum() {
        // When the effect renderer is idle, only a pending flag is set and the result is delivered
        // later. The callback must be set before this is called.
        if (mEffectRender.isEffectRenderWorking()) {
            getFaceNumResultCB.onEvent(mEffectRender.getFaceNumRender());
        } else {
            getFaceNumFlag = true;
        }
    }
}
