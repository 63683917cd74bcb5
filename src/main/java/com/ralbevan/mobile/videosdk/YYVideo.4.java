package com.ralbevan.mobile.videosdk;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.filter.RgbaRenderFilter;
import com.ralbevan.mobile.videosdk.render.FrameBuffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;
import app.sdk.VideoSdkHolder;

public class YYVideo extends YYVideoInterface{

    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE,
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE,
    }

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);
        public int val = 2;
        
        private RenderMode(int v) {
            val = v;
        }
        
        static public RenderMode valueOf(int v) {
            switch(v) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }
    };

    public boolean mIsSdkCreated = false;
    public int mCameraRawWidth = 0;
    public int mCameraRawHeight = 0;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public byte[] cameraBufData = null;

    public boolean isCamera2Supported = detectCamera2Support();
    public volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public IVideoFrameObserver mVideoFrameObserver = null;
    public Yuv420pFrameProcessor mYuv420pFrameProcessor;
    public ScreenCaptureController mScreenCaptureController;

    public BackgroundData mBackgroundData;
    public ReentrantLock mBGDataLock;
    public RenderData glRenderData;
    public ReentrantLock imageDataLock;
    public int[] roiAndOrientationOutput;
    public GLSurfaceView mShowView;
    public GLES20ImageRender mShowViewGles20Render;

    //black frame statistics
    public AtomicInteger mBlackFrameCounter;
    public AtomicInteger mOtherFrameCounter;
    public static int BLACK_LEVEL = 32;
    public static float BLACK_RATIO = 0.95F;

    //custom capture need
    public byte[] mCacheYuv;
    public byte[] mCustomTransformedData;
    public byte[] mCustomRgbaData;
    public RgbaRenderFilter mCustomRenderFilter;
    public FrameBuffer mCustomFramebuffer;
    public volatile boolean mIsVideoMuted;
    public final Object mCustomVideoCaptureLock;

    public class BackgroundData {
        public byte[] rgbaBuf = null;
        public int width = 0;
        public int height = 0;
        public boolean updated = false;
    }

    public interface IMediaSideCallback {

        void onRecvMediaSideInfo(long senderId, ByteBuffer data, int dataLen);
    }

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
        synchronized (mCustomVideoCaptureLock) {
            {
                // The filter is created lazily on the first frame, inside the lock, so the GL
                // objects are made on the thread that sends textures.
                if (mCustomRenderFilter == null) {
                    mCustomRenderFilter = new RgbaRenderFilter(true);
                    mCustomRenderFilter.init();
                }
                if (!mCustomRenderFilter.isInitialized()) {
                    Logger.logError("YYVideo", "sendCustomVideoCaptureTextureData failed to initialize RgbaRenderFilter");
                    return;
                }
            }
            // The framebuffer and RGBA readback buffer are rebuilt only when the incoming size
            // differs from the last one, because both are sized width*height and a stale size
            // would overrun or truncate the readback.
            if (width == mCameraRawWidth && height == mCameraRawHeight && mCustomFramebuffer != null) {//size is not change
            } else {
                if (mCustomFramebuffer != null) {
                    Logger.logWarn("YYVideo", "sendCustomVideoCaptureTextureData: mCustomFramebuffer first");
                    mCustomFramebuffer.release();
                }
                Logger.logInfo("YYVideo", "sendCustomVideoCaptureTextureData: width and height changed");
                mCustomFramebuffer = new FrameBuffer();
                mCustomFramebuffer.init(width, height);
                // A framebuffer that failed to init is dropped so the next call tries again
                // instead of drawing into it.
                if (!mCustomFramebuffer.isInitialized())
                    mCustomFramebuffer = null;
                if (mCustomFramebuffer == null) {
                    Logger.logError("YYVideo", "sendCustomVideoCaptureTextureData init frameBuffer failed");
                    return;
                }
                mCameraRawWidth = width;
                mCameraRawHeight = height;
                // Four bytes per RGBA pixel, e.g. 640x360 gives 921600 bytes.
                this.mCustomRgbaData = new byte[width * height * 4];
            }
            mCaptureWidth = width;
            mCaptureHeight = height;
            byte[] data = mYuv420pFrameProcessor.getCameraBufData();
            
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            
            mCustomFramebuffer.bind();
            // Each glGetError call drains the GL error flag so an error from one step is not
            // blamed on a later one; the result is not checked.
            GLES20.glGetError();
            drawWithTexture(textureID);
            GLES20.glGetError();
            mCustomFramebuffer.readPixels(mCustomRgbaData);
            GLES20.glGetError();
            mCustomFramebuffer.unbind();
            GLES20.glGetError();
            
            // The texture is read back as RGBA and converted in place into the frame processor's
            // YUV buffer, width used as the RGBA row stride and 601 as the conversion matrix
            // argument; the buffer must already hold width*height*3/2 bytes for this size.
            AutoToucherWrapper.bigo_rgbaToYuv420(data, ByteBuffer.wrap(mCustomRgbaData), width, height, width, 601);
            mCaptureWidth = width;
            mCaptureHeight = height;

            // isRotate true: 0 or 180 degrees, the frame keeps its width and height
            boolean isRotate = true;
            boolean isUpsideDown = false;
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

            // Rotation only reorders pixels; for 0 and 180 the frame keeps its size, for 90 and
            // 270 the output is height wide and width tall, e.g. 640x360 in, 360x640 out.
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
                // Swapping buffers instead of copying back makes the rotated frame become
                // cameraBufData, and the old array is reused as scratch on the next call.
                byte[] tmp = mCustomTransformedData;
                mCustomTransformedData = cameraBufData;
                cameraBufData = tmp;
                // Capture width and height are swapped only here, so later mirroring, encoding and
                // the black-frame check all see the rotated size.
                mCaptureWidth = height;
                mCaptureHeight = width;
            }

            VideoSdkHolder.jniProxy.yyvideo_setSize(-1,-1,mCaptureWidth,mCaptureHeight);
            
            // 水平打镜像
            if (flipHorizontal) {
                VideoTransform.convertMirroredImageYv12(cameraBufData, mCaptureWidth, mCaptureHeight);
            }
        }

        // The frame is stamped with the SDK's own millisecond clock; referenceTimeMillisecond is
        // only logged.
        long curTime = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();

        VideoSdkHolder.jniProxy.yyvideo_encode(cameraBufData, mCaptureWidth, mCaptureHeight, curTime,
                    flipHorizontal, mIsVideoMuted,
                    Orientation.PORTRAIT.ordinal(), OrientationFlag.STREAM_ORIENTATION.ordinal(), 
                    VideoSdkHolder.jniProxy.fixGameOrientation ? (int)OrientationFlag.SOURCE_ORIENTATION.ordinal() : (int)OrientationFlag.STREAM_ORIENTATION.ordinal(),
                    RenderMode.CENTER_CROP.val, roiAndOrientationOutput, flipHorizontal);
        // Black and non-black frames are counted separately, using luma threshold BLACK_LEVEL and
        // the fraction BLACK_RATIO of pixels at or below it.
        if (AutoToucherWrapper.IsBlackFrame(cameraBufData, mCaptureWidth, mCaptureHeight, BLACK_LEVEL, BLACK_RATIO)) {
            mBlackFrameCounter.incrementAndGet();
        } else {
            mOtherFrameCounter.incrementAndGet();
        }
    }

    /**
     * Returns 0 on success and a negative code for each rejected case: -1 not in custom capture,
     * -2 missing input, -3 zero size, -4 length beyond capacity, -5 muted, -6 length not matching
     * the format.
     */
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
        // The length must match the format exactly, e.g. 640x360 needs 345600 bytes as YUV420 or
        // 921600 as RGBA; other formats pass unchecked.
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
        VideoSdkHolder.jniProxy.yyvideo_setSize(-1, -1, param.mWidth, param.mHeight);
        // RGBA input is converted into a cached YUV buffer that is reallocated only when the size
        // changes, and that buffer then replaces rawData.
        if (param.mFormat.ordinal() == 1) {
            if (mCacheYuv == null || mCacheYuv.length != param.mWidth * param.mHeight * 3 / 2) {
                mCacheYuv = new byte[param.mWidth * param.mHeight * 3 / 2];
            }
            AutoToucherWrapper.bigo_rgbaToYuv420(mCacheYuv, rawData, param.mWidth, param.mHeight, param.mWidth, 601);
            rawData = ByteBuffer.wrap(mCacheYuv);
        }
        
        VideoSdkHolder.jniProxy.yyvideo_encode_via_bytebuffer(rawData, rawDataLength, param.mWidth, param.mHeight, curTime,
                    true, mIsVideoMuted,
                    Orientation.PORTRAIT.ordinal(), OrientationFlag.STREAM_ORIENTATION.ordinal(), 
                    VideoSdkHolder.jniProxy.fixGameOrientation ? (int)OrientationFlag.SOURCE_ORIENTATION.ordinal() : (int)OrientationFlag.STREAM_ORIENTATION.ordinal(),
                    RenderMode.CENTER_CROP.val, roiAndOrientationOutput, true);
        // rawData.array() needs a heap buffer; after RGBA conversion it always is one, since it
        // wraps mCacheYuv.
        if (AutoToucherWrapper.IsBlackFrame(rawData.array(), param.mWidth, param.mHeight, BLACK_LEVEL, BLACK_RATIO)) {
            mBlackFrameCounter.incrementAndGet();
        } else {
            mOtherFrameCounter.incrementAndGet();
        }
        return 0;
    }

    @Override
    public void joinPKChannel(long peerTid, long pkUid, int zOrder, byte[] token,
            List<IPInfo> pkIpList, byte[] info, int videoWidth, int videoHeight) {
        // Pk mode must be set on the renderer before its vertex buffer is rebuilt, so the layout
        // matches the mode.
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(true);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.joinPKChannel(peerTid, pkUid, zOrder, token, pkIpList, info, videoWidth, videoHeight);
    }

    @Override
    public void leavePKChannel(long peerTid) {
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(false);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.leavePKChannel(peerTid);
    }

    public boolean enableCamera2API(boolean enable) {
        // Camera2 stays off when the device lacks it, whatever the caller asks for.
        isCamera2Supported = detectCamera2Support() && enable;
        return isCamera2Supported;
    }

    public void muteVideo(boolean mute) {
        Logger.logInfo("YYVideo", "muteVideo(" + mute);
        mIsVideoMuted = mute;
        mScreenCaptureController.muteVideo(mute);
        // The low-quality monitor is restarted on unmute only when a camera is open; the camera
        // lock keeps mCamera from changing during the check.
        if (mIsVideoMuted) {
            VideoSdkHolder.jniProxy.yyvideo_stopLowQualityMonitor();
        } else {
            cameraLock.lock();
            try {
                if (mCamera != null) {
                    VideoSdkHolder.jniProxy.yyvideo_startLowQualityMonitor();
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
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_mute_local_video_stream(mute);
        }
    }


    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        Logger.logDebug("YYVideo",
                "muteRemoteVideoStream:uid=" + uid + " muted=" + muted);
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_mute_remote_video_stream(uid, muted);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        Logger.logDebug("YYVideo",
                "muteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        Logger.logDebug("YYVideo",
                "setDefaultMuteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_set_default_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void enableMic(long uid, boolean opened, int tid, String mic_info) {
        Logger.logDebug("YYVideo",
                "enableMic:sid=" + uid + " enable=" + opened + " micNum=" + tid);
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_enable_mic(uid, opened, tid, mic_info);
        }
    }

    public void getRoomUserList(long sid, int seq) {
        Logger.logDebug("YYVideo",
                "getRoomUserList:sid=" + sid + " batchSeq=" + seq);
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_get_room_user_list(sid, seq);
        }
    }

    public void setRoomPrioUserList(long sid, long[] prio_users) {
        Logger.logDebug("YYVideo",
                "setRoomPrioUserList:sid=" + sid);
        if (mIsSdkCreated) {
            VideoSdkHolder.jniProxy.yyvideo_set_room_prio_user_list(sid, prio_users);
        }
    }

    @Override
    public void setEncodeResolution(int width, int height) {
        Logger.logInfo("YYVideo", "setEncodeResolution:" + width + "x" + height);
        mPreferEncodeWidth = width;
        mPreferEncodeHeight = height;
    }

    public void setConfigResolutionType(int resolution, boolean use_baseline) {
        selectResolutionType(resolution, use_baseline);
    }

    public void setConfigResolutionType(int resolution) {
        setConfigResolutionType(resolution, false);
    }

    public void setVideoMaxEncodeParams(int maxbps, int framerate){
        setConfigEncParam(maxbps, framerate, true);
    }

    public void sendMediaSideInfo(ByteBuffer info)
    {
        // Copies only the bytes between position and limit and advances the buffer's position by
        // that many.
        byte[] data = new byte[info.remaining()];
        info.get(data, 0, data.length);
        VideoSdkHolder.jniProxy.yyvideo_sendMediaSideInfo(data);
    }

    public void setMediaSideCallback(IMediaSideCallback callback)
    {
        VideoSdkHolder.jniProxy.setMediaSideCallback(callback);
    }

    public void setVideoFrameObserver(IVideoFrameObserver observer)
    {
        mVideoFrameObserver = observer;
    }

    public void setBackgroundDisplay(byte[] rgbaBuf, int w, int h) {
        Logger.logInfo("YYVideo", "setBackgroundDisplay");
        // Width and height are rounded down to even, e.g. 641x361 becomes 640x360, and an
        // odd-sized image is copied row by row with the source stride w*4 and the last column and
        // row dropped.
        int calW = w / 2 * 2;
        int calH = h / 2 * 2;
        if (rgbaBuf == null || w <= 0 || h <= 0 || calW <= 0 || calH <= 0) {
            return;
        }
        int need = calW * calH * 4;
        mBGDataLock.lock();
        try {
            // The buffer is reused when big enough, so it may be longer than calW*calH*4; width
            // and height say how much of it is valid.
            if (mBackgroundData == null || mBackgroundData.rgbaBuf == null
                    || mBackgroundData.rgbaBuf.length < need) {
                mBackgroundData = new BackgroundData();
                mBackgroundData.rgbaBuf = new byte[need];
            }
            if (calW == w && calH == h) {
                // On this path rgbaBuf.length bytes are copied, so the caller's array must not be
                // longer than w*h*4.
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
            // updated tells the renderer new data is waiting; requestRender is called after the
            // lock is released.
            mBackgroundData.updated = true;
        } finally {
            mBGDataLock.unlock();
        }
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

    public void clearRenderData() {
        Logger.logInfo("YYVideo", "clearRenderData");
        imageDataLock.lock();
        try {
            if (glRenderData != null) {
                // Fields are reset under imageDataLock so a render in progress never sees
                // half-cleared data.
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

    public interface IVideoFrameObserver {
        public void onCaptureVideoFrame(byte[] data, int width, int height, int pitch,
                                        int pixelFormat, int bpp, long ts);
    }

}
