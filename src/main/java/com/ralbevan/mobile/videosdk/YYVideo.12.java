package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log2.Logger;
import app.sdk.VideoSdkHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class YYVideo extends YYVideoInterface {
    public int mMinCaptureWidth = 0;
    public int mCameraRawWidth = 0;
    public int mCameraRawHeight = 0;
    public int mCameraRawRegionWidth;
    public int mCameraRawRegionHeight;
    public int mPreferEncodeWidth = 320;
    public int mPreferEncodeHeight = 180;
    public int mEncodeWidth = 320;
    public int mEncodeHeight = 180;
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;
    public volatile ICamera mCamera = null;
    public boolean portrait = false; 
    public ReentrantLock renderLock;
    public boolean running;
    public boolean mEncodeASMDisabled;
    public boolean mEncodeOutputDelayed;
    public boolean mDecodeOutputDelayed;
    public boolean mSWEncoderOversized;
    public boolean mEncodeInvalidCodec;
    public boolean mAudioLibNotLoaded;

    public ICameraCtrl mCameraCtrl;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public OnVideoStatusListener mVideoStatusListener = null;
    public GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;

    public List<Runnable> mFirstIFrameNotificationList;

    public boolean mIsInP2pMode;
    public OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener;
    public boolean mVideoPlaySmoothStatus;

    public class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();

            switch (msg.what) {
                case 12000: {
                    // reopen the camera if it is currently open
                    cameraLock.lock();
                    // Only the null check is done under cameraLock. The lock is released before
                    // release and reopen, so those calls run without holding it.
                    boolean opened = false;
                    if (mCamera != null) {
                        opened = true;
                    }
                    cameraLock.unlock();

                    if (opened) {
                        // The camera is released before it is reopened, and only if it was open
                        // when checked. Drawing is unpaused in either case.
                        mCameraCtrl.safeReleaseCamera();
                        mCameraCtrl.openCamera();
                    }

                    setDrawPaused(false);
                    break;
                }
                case 12001: {
                    long error = (int) b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(12001, (int) error);
                    }
                    break;
                }
                case 13000: {
                    int size = b.getInt("size");
                    int[] ips = b.getIntArray("ips");
                    // The code assumes tcpPorts, udpPorts and ips each hold at least "size"
                    // entries. Fewer entries throw an exception on this handler thread.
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
                        listener.onVideoStatusChange(13000, ipInfos, timestamp, sid, cookie, mediaType, redirectCount);
                    }
                    break;
                }
                case 13001: {
                    long uid = b.getLong("uid");
                    long sid = b.getLong("sid");
                    short resCode = b.getShort("resCode");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(13001, uid, sid, resCode);
                    }
                    break;
                }
                case 5002: {
                    final long[] infos = b.getLongArray("infos");
                    Runnable notify = new Runnable() {
                        @Override
                        public void run() {
                            OnVideoStatusListener listener = mVideoStatusListener;
                            if (listener != null) {
                                listener.onVideoStatusChange(5002, infos);
                            }
                        }
                    };
                    // This event is not delivered immediately. It is queued on a list shared with
                    // other threads, which is why it is synchronized on the list, and it is
                    // delivered when that list is run.
                    synchronized (mFirstIFrameNotificationList) {
                        mFirstIFrameNotificationList.add(notify);
                    }
                    break;
                }
                case 5022:
                case 19001: {
                    long info = b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what, info);
                    }
                    break;
                }
                case 5030: {
                    long info = b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(5030, (int) info);
                    }
                    break;
                }
                case 14000: {
                    long muteMode = b.getLong("info");
                    // Any non-zero value means the smooth status is true.
                    mVideoPlaySmoothStatus = (muteMode != 0);
                    Logger.logDebug("YYVideo", "update smooth status " + muteMode);
                    OnVideoPlaySmoothStatusListener smoothListener = mOnVideoPlaySmoothStatusListener;
                    if (smoothListener != null) {
                        smoothListener.onVideoPlaySmoothStatusUpdate(mVideoPlaySmoothStatus);
                    }
                    break;
                }
                case 5011: {
                    long info = b.getLong("info");
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(5011, info);
                    }
                    break;
                }
                case 5012: {
                    int[] encodeSizes = new int[2];
                    // A reported encode size replaces the current one only when both dimensions
                    // are positive. Otherwise the previous size is kept.
                    VideoSdkHolder.proxy.yyvideo_getEncodeSizes(encodeSizes);
                    if (encodeSizes[0] > 0 && encodeSizes[1] > 0) {
                        mEncodeWidth = encodeSizes[0];
                        mEncodeHeight = encodeSizes[1];
                    }
                    // The array is cleared before reuse so that a call that writes nothing reads
                    // as zero instead of the previous encode size.
                    encodeSizes[1] = encodeSizes[0] = 0;
                    VideoSdkHolder.proxy.yyvideo_getEncodePictSizes(encodeSizes);
                    if (encodeSizes[0] > 0 && encodeSizes[1] > 0) {
                        mEncodePictWidth = encodeSizes[0];
                        mEncodePictHeight = encodeSizes[1];
                    } else {
                        // When no valid picture size is reported, it falls back to the encode
                        // size.
                        mEncodePictWidth = mEncodeWidth;
                        mEncodePictHeight = mEncodeHeight;
                    }
                    // Displays are refreshed only while running, under renderLock, and each render
                    // may be null.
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
                default: {
                    // These two codes toggle mIsInP2pMode and are still forwarded to the listener
                    // like every other unlisted code.
                    if (msg.what == 9000) {
                        mIsInP2pMode = true;
                    }
                    if (msg.what == 9001) {
                        mIsInP2pMode = false;
                    }
                    // Each case copies the listener field into a local before the null check, so a
                    // concurrent clear cannot cause a null call between the check and the call.
                    OnVideoStatusListener listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(msg.what);
                    }
                    break;
                }
            }
        }
    }
    
    public static class CropInfo {
        public int widthBase;
        public int heightBase;
        public int cropLeft;    
        public int cropTop;    
        public int cropRight;    
        public int cropBottom;
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            // Formats as "[WxH]left,top,right,bottom".
            return stringBuilder.append("[")
                    .append(widthBase).append("x")
                    .append(heightBase).append("]")
                    .append(cropLeft).append(",")
                    .append(cropTop).append(",")
                    .append(cropRight).append(",")
                    .append(cropBottom).toString();
        } 
    };

    public class BackgroundData{
        public byte[] rgbaBuf;
        public boolean updated = false;
        public int width = 0;
        public int height = 0;
    }
    
    public static interface ICameraCtrl {
        boolean openCamera();

        boolean openCamera(int cameraId, int displayWidth, int displayHeight) throws InvalidCameraIndexException;

        void safeReleaseCamera();

        void resumeCapture();

        void pauseCapture();

        boolean switchCamera(int cameraIndex);
    }

    public static class InvalidCameraIndexException extends Exception {
        public static final long serialVersionUID = 1L;
    }

    public static interface OnVideoStatusListener {
        void onVideoStatusChange(int cbcode);

        void onVideoStatusChange(int cbcode, long info);

        void onVideoStatusChange(int cbcode, long frameCount, long byteCount);

        void onVideoStatusChange(int cbcode, long[] info);

        void onVideoStatusChange(int cbcode, List<IPInfo> ipAddrlist, long timstemp, long sid, byte[] cookie, int mediatype, int multiRedirect);
        void onVideoStatusChange(int cbcode, long uid, long sid, short resCode);
    }

    public static enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    public static enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public static enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

        /**
         * Only 1 maps to SHOW_VIEW_RENDER_MODE_FIRST; every other value, including unknown ones,
         * maps to STREAM_RENDER_MODE_FIRST.
         */
        public static RenderModePriority valueOf(int val) {
            switch (val) {
                case 1:
                    return SHOW_VIEW_RENDER_MODE_FIRST;
                default:
                    return STREAM_RENDER_MODE_FIRST;
            }
        }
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
         * Values other than 0 and 1 map to NONE, whose val is 2.
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }
    }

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

    public static interface IVideoFrameObserver {
        public void onCaptureVideoFrame(
                byte[] data,
                int width,
                int height,
                int stride,
                int degree,
                int format,
                long presentationTimeMs);
    }

    public static interface IMediaSideCallback {
        void onRecvMediaSideInfo(long timestamp, ByteBuffer data, int length);
    }

    /**
     * A controller that never opens a camera. Both openCamera calls return false, switchCamera
     * always reports success, and the other operations do nothing.
     */
    public class CustomCaptureCtrl implements ICameraCtrl {

        private CustomCaptureCtrl() {
        }

        public boolean openCamera() {
            return false;
        }

        public boolean openCamera(int cameraIndex, int displayWidth, int displayHeight)
                throws InvalidCameraIndexException {
            return false;
        }

        public void safeReleaseCamera() {
        }

        public boolean switchCamera(int toCameraIndex) {
            return true;
        }

        public void pauseCapture() {

        }

        public void resumeCapture() {

        }


    }

    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {

        public class MyOptimalViewSizeSelector implements ICamera.OptimalViewSizeSelector {
            @Override
            public ICamera.ViewSize selectOptimalViewSize(ICamera.ViewSize[] preferSizes) {
                // In landscape, each offered size is swapped to width-by-height before comparing,
                // so all later checks work in portrait terms. The result is swapped back near the
                // end. The caller's array entries are changed in place.
                if (!portrait) {
                    for (ICamera.ViewSize ps : preferSizes) {
                        int tmp = ps.width;
                        ps.width = ps.height;
                        ps.height = tmp;
                    }
                }

                // Sorts ascending by width, then by height. The fallback search depends on this
                // order to find the smallest acceptable size, and the downward walk depends on it
                // to find the largest size within bounds.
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

                // On this device model, the first-choice capture size is 720x1280 instead of
                // 480x640.
                if (Build.MODEL.contains("ONEPLUS A3000")) {
                    preferWidth = 720;
                    preferHeight = 1280;
                }

                // 480x640 is used only when the minimum capture width and the preferred encode
                // size all fit within it; for example, a preferred encode size of 360x640
                // qualifies.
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
                    // Unlike the first check, the 720x1280 choice requires the preferred encode
                    // size to equal it exactly, not just fit within it.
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
                        // Sizes whose width or height is not a multiple of 4 are skipped, even
                        // when they are large enough.
                        if ((preferSizes[i].width % 4 != 0) || (preferSizes[i].height % 4 != 0)) {
                            Logger.logInfo("YYVideo", "ignore " + preferSizes[i].width + "x" + preferSizes[i].height);
                            continue;
                        }
                        // The width must be strictly greater than mMinCaptureWidth, but only at
                        // least the preferred encode size. Because the list is sorted ascending,
                        // the first match is the smallest size that qualifies.
                        if ((preferSizes[i].width > mMinCaptureWidth) && (preferSizes[i].width >= mPreferEncodeWidth)
                                && (preferSizes[i].height >= mPreferEncodeHeight)) {
                            index = i;
                            break;
                        }
                    }
                }

                ICamera.ViewSize targetSize = null;
                if (index == preferSizes.length) {
                    int i;
                    // Walks down from the largest size and stops at the first one within 720x1280;
                    // index 0 is never tested, so it is the fallback when every larger size
                    // exceeds that bound. This assumes preferSizes is non-empty.
                    for (i = preferSizes.length - 1; i > 0; --i) {
                        if (preferSizes[i].width > 720 || preferSizes[i].height > 1280) {
                            continue;
                        }
                        break;
                    }

                    targetSize = preferSizes[i];
                    // Setting the minimum capture width to Integer.MAX_VALUE makes the width
                    // checks against it fail on later calls, so none of the preferred-size
                    // searches can match again.
                    mMinCaptureWidth = Integer.MAX_VALUE;
                } else {
                    targetSize = preferSizes[index];
                }

                mCameraRawWidth = targetSize.width;
                mCameraRawHeight = targetSize.height;

                // The raw-region fields are written only in this branch. When the branch is
                // skipped, they keep their earlier values, and the landscape swap below still
                // exchanges them.
                if ((mPreferEncodeHeight > 640 || mPreferEncodeWidth > 360) &&
                        (mCameraRawWidth != mPreferEncodeWidth || mCameraRawHeight != mPreferEncodeHeight)) {
                    // round the preferred encode size up to a multiple of 16
                    int captureWidthAlgin = ((mPreferEncodeWidth + 16 - 1) & (~(16 - 1)));
                    // Rounding example: 368 becomes (368+15) & ~15 = 368, and 370 becomes 384.
                    int captureHeightAlgin = ((mPreferEncodeHeight + 16 - 1) & (~(16 - 1)));

                    // This overwrites the selected ViewSize in place, so the size returned becomes
                    // the 16-aligned encode size rather than the camera size just recorded in
                    // mCameraRawWidth and mCameraRawHeight.
                    targetSize.width = captureWidthAlgin;
                    targetSize.height = captureHeightAlgin;

                    // Cross-multiplication compares aspect ratios without division. If the raw
                    // frame is taller than the target ratio, the full raw width is kept and the
                    // height is cut. For example, with raw 720x1280 and target 368x656, 1280*368 >
                    // 720*656, so the region is 720 wide and 720*656/368 = 1283, which is made
                    // even as 1282.
                    if (mCameraRawHeight * targetSize.width > mCameraRawWidth * targetSize.height) {
                        mCameraRawRegionWidth = mCameraRawWidth;
                        mCameraRawRegionHeight = mCameraRawRegionWidth * targetSize.height / targetSize.width;
                        // Forces the region height to an even value by integer halving.
                        mCameraRawRegionHeight = mCameraRawRegionHeight / 2 * 2;
                    } else {
                        mCameraRawRegionHeight = mCameraRawHeight;
                        mCameraRawRegionWidth = mCameraRawRegionHeight * targetSize.width / targetSize.height;
                        // Forces the region width to an even value by integer halving.
                        mCameraRawRegionWidth = mCameraRawRegionWidth / 2 * 2;
                    }
                }

                mEncodePictWidth = targetSize.width;
                // Fits the preferred encode aspect ratio inside the target size. The width is
                // tried first; if the resulting height exceeds the target, the height is clamped
                // and the width is scaled instead. For example, a 480x640 target with a 320x180
                // preference gives 480x270. This divides by mPreferEncodeWidth and then
                // mPreferEncodeHeight, so both must be non-zero.
                mEncodePictHeight = (mEncodePictWidth * mPreferEncodeHeight) / mPreferEncodeWidth;
                if (mEncodePictHeight > targetSize.height) {
                    mEncodePictHeight = targetSize.height;
                    mEncodePictWidth = (mEncodePictHeight * mPreferEncodeWidth) / mPreferEncodeHeight;
                }

                // Restores the landscape orientation for the returned size and for the stored raw
                // and region sizes. The encode picture size is not swapped.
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

}
