package com.ralbevan.mobile.videosdk;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;
import app.sdk.VideoSdkHolder;

public class YYVideo extends YYVideoInterface
{
    public boolean mFrontCamera = false;
    public GLSurfaceView mShowView;
    public TextureViewRender mRender;
    public volatile boolean mIsVideoMuted;
    public AtomicBoolean mVideoStarted;
    public long mLastVideoStartTs;
    public long[] mBlendUids;

    public enum RenderMode
    {
        FIT_CENTER(0), CENTER_CROP(1), NONE(2);
        public int val = 2;

        RenderMode(int val)
        {
            this.val = val;
        }

        public static RenderMode valueOf(int value)
        {
            switch (value)
            {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;

            }
        }
    }

    public interface OnSurfaceChangedListener
    {
        void onSurfaceChanged(long id, int width, int height);
    }

    public static class Watermark
    {
        public boolean keepSame;
        public byte[] rgba;
        public int width;
        public int height;

        public int startX;
        public int startY;
        public byte startAlpha;
        public int endX;
        public int endY;
        public byte endAlpha;

        public VideoWatermarkRageType timeRangeType;
    }

    @SuppressWarnings("unused")
    public static enum VideoWatermarkRageType
    {
        RANGE_ALL_TIME,
        RANGE_FADE_OUT,
        RANGE_SHOW_SUBTITLE
    }

    public class VideoConfigChangeListener implements SdkEnvironment.ConfigObserver.ConfigListener
    {
        @Override
        public void onConfigChanged()
        {
            if (SdkEnvironment.CONFIG.configVersion > 0)
            {
                enableCongestionControl(VideoSdkHolder.proxy.yyvideo_getCongestionControlMode() != 0);
            }
        }
    }

    public boolean mEnableDumpFpsForDebug;
    public FPSPrinter mEncodeFps;

    public RenderData glRenderData;
    public ReentrantLock imageDataLock;
    public int mSmoothStrength;

    public enum Orientation
    {
        PORTRAIT, LANDSCAPE
    }

    public enum OrientationFlag
    {
        STREAM_ORIENTATION, SOURCE_ORIENTATION, NONE
    }

    public boolean mIsHost = false;


    //beautify


    public final Lock beautifyInputLock;
    public final Condition beautifyInput;
    public volatile FrameInfo frameToBeProcessed;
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
                    // Spin on await until the producer publishes a fresh frame; isNew is the
                    // handoff flag, cleared below under the same lock so each frame is taken by
                    // exactly one worker.
                    while (!frameToBeProcessed.isNew)
                    {
                        beautifyInput.await();
                    }
                    // An end signal is checked only after isNew is set, so the producer must mark
                    // the shutdown frame as new or workers keep waiting.
                    if (frameToBeProcessed.endSignal)
                        break;
                    // Swap buffers instead of copying: this thread keeps the producer's array and
                    // hands its previous one back, so the producer must write into
                    // frameToBeProcessed.data afresh each time and never hold onto the old
                    // reference.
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
                    mirrorSwitched = (needMirrorImage != frameToBeProcessed.needMirror);
                    needMirrorImage = frameToBeProcessed.needMirror;
                    needSmoothTouched = frameToBeProcessed.needSmoothTouched;
                    // The sequence number is drawn while the input lock is held, so numbers follow
                    // the order frames were taken; output below is released in that same order
                    // even though smoothing runs in parallel.
                    currentSeq = beautifyNextSeqProcess++;
                } catch (Exception e)
                {
                    continue;
                } finally
                {
                    beautifyInputLock.unlock();
                }

                final byte[] finalData = myData;
                if (needSmoothTouched)
                {
                    AutoToucherWrapper.bigo_touchimageWithStrength(finalData, w, h, id, mSmoothStrength);
                }

                // frames are output in sequence order; a failed frame is retried
                while (true)
                {
                    beautifyOutputLock.lock();
                    boolean failed;
                    try
                    {
                        // This frame's turn has already passed, which happens when a failed encode
                        // is retried after another thread advanced the counter; it is dropped
                        // instead of being output out of order.
                        if (currentSeq < beautifyNextSeqOutput)
                            break;
                        // Wait until every earlier sequence number has been output.
                        while (currentSeq > beautifyNextSeqOutput)
                        {
                            beautifyOutput.await();
                        }
                        if (!mIsVideoMuted)
                        {
                        	// Only the first unmuted frame after mVideoStarted is cleared records
                        	// the start time.
                        	if (!mVideoStarted.getAndSet(true)) {
                        		mLastVideoStartTs = SystemClock.uptimeMillis();
                        	}
                        }

                        // The front-camera flag is passed only when the image is not already
                        // mirrored here, so the encoder does not flip it a second time.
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
                            // NV21/I420-style size: a full-size luma plane plus two quarter-size
                            // chroma planes, e.g. 640x480 gives 460800 bytes.
                            final int size = w * h * 3 / 2;
                            imageDataLock.lock();
                            try
                            {
                                // The direct buffer is reused unless it is missing or too small,
                                // so it can be larger than this frame; readers must use width and
                                // height, not capacity.
                                if (glRenderData == null ||
                                    (glRenderData.imageYuvData == null || glRenderData.imageYuvData.capacity() < size))
                                {
                                    // A new RenderData replaces the old one rather than resizing,
                                    // so the render side must read glRenderData under
                                    // imageDataLock.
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
                        // Advancing the counter and signalling happen only on success; if encode
                        // throws, the counter stays put and this frame is retried by the outer
                        // loop.
                        beautifyNextSeqOutput++;
                        // signal wakes one waiter; if it is not the thread holding the next
                        // number, that thread rechecks and waits again, so a waiting successor can
                        // be left unwoken until another signal.
                        beautifyOutput.signal();
                        failed = false;
                    } catch (Exception e)
                    {
                        Logger.logWarnWithThrowable("YYVideo", "throws exception", e);
                        failed = true;
                    } finally
                    {
                        // FPS is counted on every attempt, including failed ones.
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
    public volatile int beautifyNextSeqProcess;
    public volatile int beautifyNextSeqOutput;
    public final Lock beautifyOutputLock;
    public final Condition beautifyOutput;

    public int[] roiAndOrientationOutput;
}
