/*
 * Declares the camera contract the SDK drives: configure preview size, format, focus, metering and
 * antibanding, apply those settings, start and stop preview, and release. Nested types carry data
 * and callbacks. ViewSize holds a width and height pair. FrameProcessor receives captured frames
 * and exposes a byte buffer through getCameraBufData and setCameraBufData. OptimalViewSizeSelector
 * picks one size from the array of supported sizes, and getOptimalPreviewSize accepts a selector.
 * The is...Supported queries report camera capabilities that match the config and set methods.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;

public interface ICamera {
    class ViewSize {
        public int width;
        public int height;

        public ViewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    interface FrameProcessor {

        void onNonemptyFrame(byte[] frame);

        void onEmptyFrame();

        byte[] getCameraBufData();

        void setCameraBufData(byte[] cameraBufData);

        /**
         * No-op FrameProcessor that logs an error if a non-empty frame reaches it and ignores
         * empty frames and buffer assignment.
         */
        class EmptyFrameProcessor implements FrameProcessor {
            public static final String TAG = "EmptyFrameProcessor";

            @Override
            public void onNonemptyFrame(byte[] bytes) {
                Logger.logError(TAG, "onNonemptyFrame: ");
            }

            @Override
            public void onEmptyFrame() {

            }

            @Override
            public byte[] getCameraBufData() {
                // Each call allocates a new zero-length array, so callers get a non-null buffer. A
                // buffer passed to setCameraBufData is never returned, because that method
                // discards its argument.
                return new byte[0];
            }

            @Override
            public void setCameraBufData(byte[] cameraBufData) {

            }
        }
    }


    /**
     * Generic holder with a public field plus getter and setter. setAutoFocusCallback below takes
     * it as a raw type, so T is unchecked at that call.
     */
    class AutoFocusCallback<T> {

        public T autoFocusCallback;

        public T getAutoFocusCallback() {
            return autoFocusCallback;
        }

        public void setAutoFocusCallback(T autoFocusCallback) {
            this.autoFocusCallback = autoFocusCallback;
        }
    }

    interface ErrorCallback {
        void onError();
    }

    interface OptimalViewSizeSelector {
        ViewSize selectOptimalViewSize(ViewSize[] supportSizes);
    }

    void configPreviewSize(int width, int height, int old);

    void configPreviewFormat(int fmtYUV12);

    boolean isPreviewFormatSupported(int fmtYUV12);

    void configFocusModeVideoContinuous();

    void configFocusModeAuto();

    void resetMeteringArea();

    void configAntibandingAuto();

    void applyConfigs() throws RuntimeException;

    void release();

    boolean isFacingFront();

    void startPreview() throws Exception;

    void stopPreview();

    void enableTorch(boolean enable);

    boolean isFocusSupported();

    boolean isAutoFocusSupported();

    boolean isVideoContinuousFocusSupported();

    boolean isFocusAreaSupported();

    boolean isMeteringAreaSupported();

    boolean isFlashSupported();

    boolean isFlashModeTorchSupported();

    boolean isAntibandingsSupported();

    boolean isAntibandingAutoSupported();

    boolean isManuallyStartAutoFocusNeeded();

    boolean isFaceDetectionSupported();

    boolean isZoomSupported();

    int getOrientation();

    void setFocusArea(Rect rect);

    void setMeteringArea(Rect rect);

    void setAutoFocusCallback(AutoFocusCallback autoFocusCallback);

    void setErrorCallback(ErrorCallback errorCallback);

    ViewSize getOptimalPreviewSize(OptimalViewSizeSelector viewSizeSelector);

    int getMaxZoom();

    void setZoom(int zoomVal);

    void stopFaceDetection();

    void setFrameProcessor(FrameProcessor frameProcessor);

    void setLock(ReentrantLock reentrantLock);

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    int getSensorWidth();

    int getSensorHeight();

    int getCaptureFrameNum();

}
