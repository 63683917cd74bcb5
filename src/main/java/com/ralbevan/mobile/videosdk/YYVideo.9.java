package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import app.beautify.BeautifyEvents;
import app.log2.Logger;
import app.sdk.VideoSdkHolder;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class YYVideo extends YYVideoInterface {
    public static int BLACK_LEVEL = 32;

    public static float BLACK_RATIO = 0.95f;

    public boolean mEnableFaceBeauty;

    public int mMinCaptureWidth = 0;
    public int mCameraRawWidth = 0;
    public int mCameraRawHeight = 0;
    public int mCameraRawRegionWidth;
    public int mCameraRawRegionHeight;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mEncodePictWidth = 320;
    public int mEncodePictHeight = 180;
    public boolean portrait = false;
    public boolean upsideDown = false;
    public boolean mFrontCamera = false;
    public boolean mFrontCameraMirrorImage = false;
    public BeautifyEvents.IntEventListener getFaceNumResultCB;
    public boolean getFaceNumFlag;

    public byte[] cameraBufData = null;

    //camera obj and its lock;
    public volatile ICamera mCamera = null;
    public final ReentrantLock cameraLock = new ReentrantLock();
    public final Lock effectRenderLock;
    public final Lock beautifyInputLock;
    public final Condition beautifyInput;
    public final EffectRender mEffectRender;
    public volatile FrameInfo frameToBeProcessed, frameToBeRendered;

    public boolean mUseAutoExposure;
    public OnVideoStatusListener mVideoStatusListener = null;
    public IVideoFrameObserver mVideoFrameObserver = null;
    public boolean mEnableDumpFpsForDebug;

    public boolean mPreviewDrawnNotify;
    public int mCameraIndex = 0;
    public int mFramesChecked;
    public boolean mCameraGranted;
    public ICameraCtrl mCameraCtrl;
    public ICameraCtrl mDefaultCaptureCtrl;
    public BeautifyThread[] beautifyThreads;
    public android.graphics.Matrix mMatrix;

    public ICamera.FrameProcessor mYuv420pEmptyFrameProcessor;

    // counters of black frames and of all other captured frames
    public AtomicInteger mBlackFrameCounter;
    public AtomicInteger mOtherFrameCounter;

    public int mSmoothStrength;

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
         * Swaps cameraBufData with the frame's own buffer instead of copying, so the consumer owns
         * the filled buffer and capture writes into the one it released. Callers must hold the
         * lock that guards the given frame.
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
            // The do-while(false) lets any check leave the frame early with break.
            do {
                if (mEnableDumpFpsForDebug) {
                    mFpsPrinter.printFps();
                }

                // Only the first 10 frames are checked for camera access; one non-zero byte sets
                // mCameraGranted and ends the checks, otherwise status 5007 is reported once the
                // count reaches 10.
                if (mFramesChecked < 10)  {
                    do {
                        if (mCameraGranted) {
                            break;
                        }
                        for (int pos = 0; pos < cameraBufData.length; pos ++) {
                            if (0 != cameraBufData[pos]) {
                                mCameraGranted = true;
                                mFramesChecked = 10;
                                break;
                            }
                        }
                    } while (false);
                    mFramesChecked ++;
                    if (   mFramesChecked == 10
                        && !mCameraGranted
                        && mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(5007);
                    }
                }

                // When the raw camera size differs from the capture size, the frame is scaled into
                // mTransformedData and the two buffers are swapped, so cameraBufData always holds
                // the capture-sized frame from here on and the old buffer is reused next time.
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

                writeYuv(data, " scale-1 " + mCamera.getCaptureFrameNum() + ".yuv");

                // cameraLock is held for the whole frame so release cannot clear mCamera or swap
                // buffers while a frame is in progress; a break still runs the finally and
                // unlocks.
                cameraLock.lock();
                try {
                    // check mCamera & mCameraCtrl
                    if (mCameraCtrl == mDefaultCaptureCtrl && mCamera == null) {
                        break;
                    }

                    long timestampPass2Encoder = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
                    mThisPreviewTimeStamp = timestampPass2Encoder;
                    VideoSdkHolder.proxy.yyvideo_incCameraFrameCount();

                    if (frameCounter <= 10) {
                        if (frameCounter == 1) {
                            mPreviewDrawnNotify = true;
                        }
                        frameCounter++;
                    }

                    // Until one real image arrives, a frame whose Y plane is all 0 with chroma all
                    // -128 (0x80), or whose chroma plane is all 0, is dropped; custom capture
                    // skips this drop.
                    if (!firstNormalImageArrived ) {
                        // first image is empty
                        boolean firstHalfEmpty = true;
                        // The Y plane spans the first width * height bytes; for 320x240 that is
                        // 76800 bytes, and the chroma planes fill the remaining 38400.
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

                    // Portrait frames keep their size; landscape frames are rotated 90 degrees (or
                    // 270 when upside down) and width and height are swapped, so a 320x240 capture
                    // becomes 240x320.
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
                            getFaceNumResultCB.onResult(num);
                            getFaceNumFlag = false;
                        }
                    }

                    // When the front camera image is not mirrored by the device, the mirror is
                    // done here on the CPU; the renderer then mirrors only when the device already
                    // did.
                    boolean noDeviceMirrorImage = mFrontCameraMirrorImage;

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
                    // changedRender marks the first frame after switching between the effect
                    // renderer and the beautify threads.
                    boolean changedRender = (lastFrameIsRender != isRender);
                    lastFrameIsRender = isRender;

                    // Effect renderer path: the frame goes to frameToBeRendered under
                    // effectRenderLock; otherwise it goes to frameToBeProcessed and one beautify
                    // thread is woken.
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

            // Integer.MAX_VALUE marks that the one restart has already been tried; any other value
            // triggers the release and reopen.
            int minDesiredWidth = mMinCaptureWidth;
            if (minDesiredWidth != Integer.MAX_VALUE) {
                mMinCaptureWidth = portrait ? mCaptureWidth : mCaptureHeight;
                mCameraCtrl.safeReleaseCamera();
                mCameraCtrl.openCamera();
            } else if (mVideoStatusListener != null) {
                mVideoStatusListener.onVideoStatusChange(5007);
            }
        }

        /**
         * We should remember that we should create cameraBufData.size as height * width * 3 / 2, to fit yuv420p
         */
        @Override
        public byte[] getCameraBufData() {
            // A YUV420p frame needs width * height * 3 / 2 bytes, for example 640x480 needs
            // 460800. The buffer is only grown, never shrunk.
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

    public static class InvalidCameraIndexException extends Exception {
        public static final long serialVersionUID = 1L;
    }

    public interface ICameraCtrl {
        void safeReleaseCamera();
        boolean openCamera();
        boolean openCamera(int cameraIndex, int width, int height) throws InvalidCameraIndexException;
        void pauseCapture();
        void resumeCapture();
        boolean switchCamera(int cameraIndex);
    }

    @SuppressLint("NewApi")
    public class CameraCtrl implements ICameraCtrl {
        /**
         * On an invalid index it retries once with camera 0; if that also fails, or the index was
         * already 0, it still returns true.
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
         * Releases the camera under cameraLock, then stops the beautify threads and the effect
         * renderer after unlocking.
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
                    // The empty processor is set before stopping preview so no late frame reaches
                    // the real processor.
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

            // Both beautify threads are woken by an end signal marked as a new frame and joined;
            // only slots 0 and 1 are joined, and they are cleared even if a join fails.
            if (beautifyThreads[0] != null) {
                beautifyInputLock.lock();
                try {
                    frameToBeProcessed.endSignal = true;
                    frameToBeProcessed.isNew = true;
                    beautifyInput.signalAll();
                } finally {
                    beautifyInputLock.unlock();
                }
                Logger.logInfo("BEAUTIFY", "end signal put");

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
         * Re-runs autofocus every AUTO_FOCUS_INTERV milliseconds while enabled; stop also removes
         * any pending run from the handler.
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
                // A run that is already posted when stop is called still checks mEnabled and will
                // not focus or repost.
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
    }
}
