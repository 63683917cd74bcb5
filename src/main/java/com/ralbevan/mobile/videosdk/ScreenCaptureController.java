/*
 * Turns screen-capture RGBA images into YUV420 frames, optionally rotates them, and hands each
 * frame to the video SDK encoder and to the callback. Calls must come in order: setCaptureFormat
 * while paused, then startCapture sizes the SDK and allocates buffers, then onCaptureData runs
 * once per image, then stopCapture frees everything. After each image, mPushDataTask re-encodes
 * the same buffer every FRAME_INTERVAL ms with advancing timestamps until a new image arrives.
 * Most state is guarded by the instance monitor; only the mute flag is volatile and written
 * without it.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Handler;

import java.nio.ByteBuffer;

import app.log2.Logger;
import app.sdk.VideoSdkHolder;

public class ScreenCaptureController {

    public final static String TAG = "ScreenCaptureController";

    /**
     * Repeat period in milliseconds, used both as the postDelayed delay and as the timestamp step;
     * 41 ms gives about 24 frames per second.
     */
    public static final int FRAME_INTERVAL = 41;

    public interface ScreenCaptureCallback {
        void onCaptureFrame(byte[] data, int width, int height);
    }

    public final ScreenCaptureCallback mCallback;
    public int[] roiOut = new int[6];
    /**
     * Crop region for the ROI encoder as base width, base height, left, top, right and bottom,
     * with right and bottom inclusive; roiOut and the seven-slot array go to the two encode
     * variants with it.
     */
    public int[] roiIn = new int[6];
    public int[] roiAndOrientationOutput = new int[7];
    /**
     * Current YUV420 frame of width*height*3/2 bytes, allocated by startCapture and null while
     * stopped.
     */
    public byte[] data;
    /**
     * Same size as data; it exists only for landscape capture when fixGameOrientation is off, and
     * trades places with data after each rotation.
     */
    public byte[] rotateBuffer;
    public int mCaptureWidth;
    public int mCaptureHeight;
    public int mCaptureSize;
    public int mPixelFormat;

    public long mLastTimestamp;
    public volatile boolean mIsVideoMuted = false;
    /**
     * Starts true, and the format can only change while it stays true.
     */
    public boolean mIsCapturePaused = true;

    public ScreenCaptureController(ScreenCaptureCallback callback) {
        mCallback = callback;
    }

    public YYVideo.Orientation mOrientation = YYVideo.Orientation.PORTRAIT;

    /**
     * Rejects changes while capture runs, because startCapture sizes the buffers from these
     * values; a null cropInfo selects the whole oriented frame as the crop region.
     */
    public synchronized void setCaptureFormat(int width, int height, int pixelFormat,
                                 YYVideo.Orientation orientation, YYVideo.CropInfo cropInfo) {
        Logger.logInfo(TAG, "setCaptureFormat width=" + width + ",height=" + height + ",pixelFormat=" +pixelFormat
                + ",orientation=" + orientation + ",cropInfo=" + cropInfo);
        if (!mIsCapturePaused) {
            Logger.logError(TAG, "capture running in setCaptureFormat");
            return;
        }
        mCaptureWidth = width;
        mCaptureHeight = height;
        mPixelFormat = pixelFormat;
        mOrientation = orientation;
        if (cropInfo != null) {
            roiIn[0] = cropInfo.widthBase;
            roiIn[1] = cropInfo.heightBase;
            roiIn[2] = cropInfo.cropLeft;
            roiIn[3] = cropInfo.cropTop;
            roiIn[4] = cropInfo.cropRight;
            roiIn[5] = cropInfo.cropBottom;
        } else {
            // Landscape swaps the dimensions to match the rotated frame, so a 1280x720 landscape
            // capture gives roiIn = 720, 1280, 0, 0, 719, 1279.
            int w = orientation == YYVideo.Orientation.PORTRAIT ? width : height;
            int h = orientation == YYVideo.Orientation.PORTRAIT ? height : width;
            roiIn[0] = w;
            roiIn[1] = h;
            roiIn[2] = 0;
            roiIn[3] = 0;
            roiIn[4] = w - 1;
            roiIn[5] = h - 1;
        }
    }

    public synchronized void startCapture() {
        Logger.logInfo(TAG, "startCapture");
        if (!mIsCapturePaused) {
            Logger.logError(TAG, "capture running in start");
            return;
        }
        mIsCapturePaused = false;
        VideoSdkHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
        if (VideoSdkHolder.proxy.fixGameOrientation) {
            VideoSdkHolder.proxy.yyvideo_setSize(mCaptureWidth, mCaptureHeight, mCaptureWidth, mCaptureHeight);
        } else {
            VideoSdkHolder.proxy.yyvideo_setSize(-1, -1,
                    mOrientation == YYVideo.Orientation.PORTRAIT ? mCaptureWidth : mCaptureHeight,
                    mOrientation == YYVideo.Orientation.PORTRAIT ? mCaptureHeight : mCaptureWidth);
        }
        // Bytes for one YUV420 frame, for example 720*1280*3/2 = 1382400.
        mCaptureSize = mCaptureWidth * mCaptureHeight * 3 / 2;

        data = new byte[mCaptureSize];
        if (!VideoSdkHolder.proxy.fixGameOrientation) {
            if (mOrientation == YYVideo.Orientation.LANDSCAPE)
                rotateBuffer = new byte[mCaptureSize];
        }
        // Cleared so the next onCaptureData makes a fresh Handler on its own thread, and the
        // repeat clock restarts from the first real image.
        mHandler = null;
        mLastTimestamp = 0;

    }

    public synchronized void stopCapture() {
        Logger.logInfo(TAG, "stopCapture");
        if (mIsCapturePaused) {
            Logger.logWarn(TAG, "capture stopped in stop");
            return;
        }
        mIsCapturePaused = true;
        VideoSdkHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
        if (VideoSdkHolder.proxy.fixGameOrientation) {
            VideoSdkHolder.proxy.yyvideo_setDisableResolutionChange(0);
        }
        // Zero sizes make encodeData refuse any repeat task that still runs.
        mCaptureHeight = mCaptureWidth = mCaptureSize = 0;
        data = null;
        rotateBuffer = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(mPushDataTask);
        }
    }

    public Handler mHandler;

    /**
     * Repeats the last frame while no new image comes in; it stops once capture pauses or the
     * handler is cleared, and reposts itself otherwise.
     */
    public Runnable mPushDataTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ScreenCaptureController.this) {
                if (mIsCapturePaused) {
                    return;
                }
                Handler handler = mHandler;
                if (handler == null) {
                    return;
                }
                // For example, an image stamped 1000 is repeated at 1041, then 1082, and so on.
                mLastTimestamp += FRAME_INTERVAL;
                encodeData(mLastTimestamp);
                handler.postDelayed(mPushDataTask, FRAME_INTERVAL);
            }
        }
    };

    @TargetApi(21)
    public synchronized void onCaptureData(Image image) {
        if (mIsCapturePaused) {
            Logger.logError(TAG, "onCaptureData in paused state");
            return;
        }

        if (mHandler == null) {
            // A Handler made without arguments binds to the calling thread's Looper, so the repeat
            // task runs on the thread that delivers images.
            mHandler = new Handler();
        }
        VideoSdkHolder.proxy.yyvideo_incCameraFrameCount();
        mLastTimestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            // A size change means the buffers no longer fit, so the image is dropped; returning
            // here also leaves any repeat task already posted on its old schedule.
            if (width != mCaptureWidth || height != mCaptureHeight) {
                Logger.logError(TAG, "image size mismatch width " + width + " height " + height
                        + " capture width " + mCaptureWidth + " height " + mCaptureHeight);
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            // Converts the stride from bytes to pixels; a 5376-byte row with 4-byte pixels gives
            // 1344, which covers a 1280-wide image plus its padding.
            int rowStride = planes[0].getRowStride() / planes[0].getPixelStride();
            AutoToucherWrapper.bigo_rgbaToYuv420(data, buffer, width, height, rowStride, 601);

            if (VideoSdkHolder.proxy.fixGameOrientation) {
                encodeData(mLastTimestamp);
            } else {
                if (mOrientation == YYVideo.Orientation.LANDSCAPE) {
                    // Rotates into the spare buffer and swaps the two, so data holds the rotated
                    // frame without a new allocation per image.
                    AutoToucherWrapper.bigo_rotate90(rotateBuffer, data, width, height);
                    byte[] bytes = data;
                    data = rotateBuffer;
                    rotateBuffer = bytes;
                }
                encodeData(mLastTimestamp);
            }

            // Cancels the pending repeat so it starts counting again from this image.
            mHandler.removeCallbacks(mPushDataTask);
            mHandler.postDelayed(mPushDataTask, FRAME_INTERVAL);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "handle image failed", e);
        }
    }

    public void encodeData(long timestamp) {
        // Guards against a call after stopCapture, or with a buffer smaller than the current size.
        if (data == null || data.length < mCaptureWidth * mCaptureHeight * 3 / 2
                || mCaptureWidth <= 0 || mCaptureHeight <= 0) {
            Logger.logWarn(TAG, "encodeData mismatch data.length="
                    + (data != null ? data.length : 0)
                    + " width=" + mCaptureWidth + " height=" + mCaptureHeight);
            return;
        }
        if (VideoSdkHolder.proxy.fixGameOrientation) {
            if (!mIsVideoMuted)
                VideoSdkHolder.proxy.yyvideo_encode(data, mCaptureWidth, mCaptureHeight,
                        timestamp, false, mIsVideoMuted, 1,
                        mOrientation.ordinal(),
                        1, 0, roiAndOrientationOutput, false);
            // The callback still gets frames while muted; muting only skips the encoder.
            mCallback.onCaptureFrame(data, mCaptureWidth, mCaptureHeight);
        } else {
            if (!mIsVideoMuted)
                VideoSdkHolder.proxy.yyvideo_encode_withROI(data,
                        mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureHeight : mCaptureWidth,
                        mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureWidth : mCaptureHeight,
                        timestamp, false, mIsVideoMuted, 1,
                        roiIn, (byte)mOrientation.ordinal(), roiOut);
            // A landscape frame has been rotated, so its width and height are reported swapped.
            mCallback.onCaptureFrame(data, mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureHeight : mCaptureWidth,
                    mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureWidth : mCaptureHeight);
        }
    }

    /**
     * Not synchronized; the field is volatile, so the capture thread sees the new value on the
     * next frame.
     */
    public void muteVideo(boolean muted) {
        Logger.logInfo(TAG, "muteVideo " + muted);
        mIsVideoMuted = muted;
    }
}
