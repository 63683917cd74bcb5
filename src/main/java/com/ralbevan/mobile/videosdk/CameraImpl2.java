/*
 * Wraps an Android camera2 device behind ICamera so callers can drive it in blocking steps.
 * openCamera blocks on a latch until the device callback fires, then loads the camera
 * characteristics that all the capability queries read. A single preview CaptureRequest.Builder
 * holds every focus, exposure, flash and zoom setting. applyConfigs creates a YUV_420_888
 * ImageReader and a capture session whose only output is that reader's surface. startPreview
 * repeats the built request, and each frame reaches the listener installed by setFrameProcessor,
 * which copies it into the processor's buffer. The expected order is openCamera, the config and
 * setFrameProcessor calls, applyConfigs, startPreview, and finally release.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;

@TargetApi(21)
public class CameraImpl2 implements ICamera{

    public static final String TAG = "CameraImpl2";

    /**
     * Set only in onOpened; openCamera treats null after its wait as a failed open.
     */
    public CameraDevice cameraDevice = null;
    /**
     * Bound to the looper of the HandlerThread made in openCamera; device state callbacks and the
     * image listener run there, and release quits that looper.
     */
    public Handler handler = null;
    /**
     * Loaded once the device opens; if loading fails it stays null, and every capability query
     * dereferences it.
     */
    public CameraCharacteristics characteristics;
    public SurfaceTexture surfaceTexture = null;
    public ReentrantLock cameraLock;
    public ErrorCallback errorCallback;

    public int previewSizeWidth;
    public int previewSizeHeight;
    public int previewFormat;
    /**
     * The one shared request template: each config method mutates it, and every later build
     * carries all settings accumulated so far, including triggers until they are reset.
     */
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Assigned in onConfigured during applyConfigs; the preview, focus, metering, torch and zoom
     * methods all need it set.
     */
    public CameraCaptureSession captureSession;

    /**
     * Kept across applyConfigs calls and replaced only when the configured preview size changes.
     */
    public ImageReader imageReader;
    /**
     * Read when applyConfigs creates the reader, so setFrameProcessor has to run before
     * applyConfigs for frames to be delivered.
     */
    public ImageReader.OnImageAvailableListener onImageAvailableListener;

    /**
     * When true, the focus capture from setFocusArea aborts the session's captures on its first
     * partial result.
     */
    public boolean cancelAutoFocusImmediately = false;

    // openCamera will handle all exceptions.
    // If the camera does not open successfully, null will be returned.
    public static CameraImpl2 openCamera(Context appContext, int id) {

        // The camera manager is also captured by the state callback to fetch characteristics once
        // the device id is known.
        CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        Logger.logError(TAG, "after get CameraManager");

        // Turns the asynchronous open into a blocking call: it is counted down on open,
        // disconnect, error, or when openCamera itself throws, so the await below returns in each
        // case.
        final CountDownLatch openLatch = new CountDownLatch(1);
        // A dedicated thread carries the device callbacks and later the image listener; it lives
        // until release quits its looper.
        HandlerThread handlerThread = new HandlerThread(CameraImpl2.class.getName());
        handlerThread.start();
        Handler _handler = new Handler(handlerThread.getLooper());

        final CameraImpl2 camera = new CameraImpl2(_handler);
        final CameraManager _manager = manager;

        CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice cameraDevice) {
                camera.cameraDevice = cameraDevice;

                try {
                    // Characteristics are fetched after the device is stored; on failure the
                    // camera is still returned, with characteristics left null.
                    camera.characteristics = _manager.getCameraCharacteristics(cameraDevice.getId());
                } catch (final CameraAccessException e) {
                    Logger.logWarnWithThrowable(TAG, "failed to get CameraCharacteristics", e);
                }

                Logger.logError(TAG, "succeed in opening the camera");

                // The builder is made before the latch opens, so the camera handed back already
                // has a preview template to configure.
                camera.genPreviewRequestBuilder();

                // Releases the thread blocked in openCamera only after cameraDevice,
                // characteristics and the builder are set.
                openLatch.countDown();
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                Logger.logWarn(TAG, "CameraDevice.StateCallback.onDisconnected");

                // A disconnect during opening also ends the wait; cameraDevice is still null then,
                // so openCamera returns null.
                openLatch.countDown();

                // is this order correct?
                camera.release();

                // no callback is set yet while openCamera is still waiting
                if (camera.errorCallback != null) {
                    camera.errorCallback.onError();
                }
            }

            @Override
            public void onError(@NonNull CameraDevice cameraDevice, int errCode) {
                Logger.logError(TAG, "CameraDevice.StateCallback.onError\t" + "errCode:\t" + errCode);

                // As with disconnect, the wait ends here; errorCallback can only have been set on
                // a camera already returned from openCamera.
                openLatch.countDown();

                // is this order correct?
                camera.release();

                // no callback is set yet while openCamera is still waiting
                if (camera.errorCallback != null) {
                    camera.errorCallback.onError();
                }
            }

            @Override
            public void onClosed(@NonNull CameraDevice cameraDevice) {
                Logger.logInfo(TAG, "CameraDevice.StateCallback.onClosed\t");
            }
        };

        try {
            // The camera id is the integer passed in, as a string; callbacks are delivered on the
            // dedicated handler.
            _manager.openCamera(String.valueOf(id), stateCallback, _handler);
        } catch (final CameraAccessException | SecurityException e) {
            Logger.logErrorWithThrowable(TAG, "manager.openCamera exception", e);
            // No callback will arrive after a failed request, so the latch is opened here to keep
            // await from blocking forever.
            openLatch.countDown();
        }

        try {
            // If interrupted, execution continues and the outcome is judged only by whether
            // cameraDevice has been set.
            openLatch.await();
        } catch (final InterruptedException e) {
            Logger.logErrorWithThrowable(TAG, "openLatch.await", e);
        }

        // A failed open still releases, which quits the handler thread started above so it does
        // not linger.
        if (camera.cameraDevice == null) {
            camera.release();
            return null;
        }

        return camera;
    }

    /**
     * Stores the handler used for image listener callbacks and quit by release; everything else is
     * filled in by openCamera and the config methods.
     */
    public CameraImpl2(Handler _handler) {
        handler = _handler;
    }

    /**
     * Creates the preview template from the open device; on failure previewRequestBuilder stays
     * null and later config calls depend on it.
     */
    private void genPreviewRequestBuilder() {
        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (final CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "failed to generate preview request builder", e);
        }
    }

    /**
     * Stops the repeating preview and sends a single capture carrying the precapture trigger
     * START. On completion the trigger is set to IDLE before the preview is restarted, so the
     * one-shot trigger is not resent with every repeating frame.
     */
    private void setMeteringAreaInternal(Rect region, int weight) {
        try {
            // Preview is halted first so that the trigger capture is not interleaved with
            // repeating frames that still carry the old regions.
            captureSession.stopRepeating();

            // Weight is 0 when called from resetMeteringArea and METERING_WEIGHT_MAX - 1 from
            // setMeteringArea.
            MeteringRectangle regionRect = new MeteringRectangle(region, weight);

            // Auto-exposure must be on for the AE regions and precapture trigger to have effect.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] {regionRect});
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            // Completion of this single capture is what resumes preview; no handler is passed
            // here.
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(@androidx.annotation.NonNull CameraCaptureSession session, @androidx.annotation.NonNull CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureProgressed(@androidx.annotation.NonNull CameraCaptureSession session, @androidx.annotation.NonNull CaptureRequest request, @androidx.annotation.NonNull CaptureResult partialResult) {

                }

                @Override
                public void onCaptureCompleted(@androidx.annotation.NonNull CameraCaptureSession session, @androidx.annotation.NonNull CaptureRequest request, @androidx.annotation.NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);

                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

                    try {
                        // Repeating frames are issued without a callback; the regions set above
                        // stay in the builder and keep applying.
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } catch (final CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "failed to setMeteringArea", e);
        }
    }

    /**
     * Copies one camera frame into the caller's byte array by handing each plane's buffer, pixel
     * stride and row stride to a native routine, so plane layouts with interleaved or padded
     * chroma are described fully. Frames in any format other than YUV_420_888 are logged and data
     * is left untouched. The array comes from the frame processor and its size is set by the
     * caller.
     */
    @TargetApi(19)
    private void getYuv420pDataFromImage(Image image, byte[] data) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            // not likely to happen, but just log here.
            Logger.logError(TAG, "image format is not YUV_420_888");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        // In YUV_420_888 plane 0 is luma and planes 1 and 2 are the U and V chroma planes.
        YYVideoJniProxy.getYuv420pFromImagePlane(data, width, height,
                planes[0].getBuffer(), planes[0].getPixelStride(), planes[0].getRowStride(),
                planes[1].getBuffer(), planes[1].getPixelStride(), planes[1].getRowStride(),
                planes[2].getBuffer(), planes[2].getPixelStride(), planes[2].getRowStride()
                );
    }

    /**
     * Only width and height are stored; they take effect the next time applyConfigs compares them
     * with the current reader.
     */
    @Override
    public void configPreviewSize(int width, int height, int color_format) {
        previewSizeWidth = width;
        previewSizeHeight = height;
    }

    @Override
    public void configPreviewFormat(int format){
        // applyConfigs accepts only ImageFormat.YUV_420_888 and throws for any other value.
        previewFormat = format;
    }

    @Override
    public boolean isFocusSupported() {
        // True when the device lists at least one autofocus mode of any kind.
        int modes[] = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null || modes.length == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isAutoFocusSupported() {
        // Scans the advertised AF modes for CONTROL_AF_MODE_AUTO; a missing list counts as
        // unsupported.
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        boolean supportAutoFocus = false;

        if (afModes != null) {
            for (int mode : afModes) {
                if (CaptureRequest.CONTROL_AF_MODE_AUTO == mode) {
                    supportAutoFocus = true;
                    break;
                }
            }
        }

        return supportAutoFocus;
    }

    @Override
    public boolean isVideoContinuousFocusSupported() {
        // Same scan as isAutoFocusSupported, looking for the continuous-video mode.
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        boolean supportVideoContFocus = false;

        if (afModes != null) {
            for (int mode : afModes) {
                if (CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO == mode) {
                    supportVideoContFocus = true;
                    break;
                }
            }
        }

        return supportVideoContFocus;
    }

    @Override
    public void configFocusModeVideoContinuous() {
        // Only edits the builder; the mode reaches the camera at the next build, such as
        // startPreview or a later resubmit.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public void configFocusModeAuto() {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    }

    @Override
    public boolean isFocusAreaSupported() {
        // The device reports how many AF regions it accepts; zero or an absent value means focus
        // areas cannot be set.
        Integer max = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (max != null && max > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isMeteringAreaSupported() {
        // Same test as for focus areas, using the AE region limit.
        Integer max = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (max != null && max > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void resetMeteringArea() {
        // Covers the whole active array with weight 0; for a 4000x3000 array the rectangle is (0,
        // 0, 3999, 2999).
        setMeteringAreaInternal(new Rect(0, 0, getSensorWidth() - 1, getSensorHeight() - 1), 0);
    }

    @Override
    public boolean isFlashSupported() {
        // A missing flash entry is treated as no flash.
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (available != null) {
            return available;
        } else {
            return false;
        }
    }

    @Override
    public boolean isFlashModeTorchSupported() {
        // Uses the same flash-present key as isFlashSupported, so torch support is reported
        // whenever a flash unit exists.
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (available != null) {
            return available;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAntibandingsSupported() {
        // True when the device lists any antibanding mode.
        int abModes[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        if (abModes == null || abModes.length == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isAntibandingAutoSupported() {
        boolean supportAntibandingAuto = false;

        // Checks that a mode list exists before scanning it for the AUTO antibanding mode.
        if (isAntibandingsSupported()) {
            int[] abModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);

            if (abModes != null) {
                for (int mode : abModes) {
                    if (CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO == mode) {
                        supportAntibandingAuto = true;
                        break;
                    }
                }
            }
        }

        return supportAntibandingAuto;
    }

    @Override
    public void configAntibandingAuto() {
        // Takes effect at the next build of the preview request.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
    }

    /**
     * Builds the capture pipeline for the configured size and format and blocks until the session
     * is ready; every failure surfaces as a RuntimeException.
     */
    @Override
    @TargetApi(21)
    public void applyConfigs() {
        try {
            // Any other format is rejected before any reader or session is touched.
            if (previewFormat != ImageFormat.YUV_420_888) {
                Logger.logError(TAG, "only support YUV_420_888 now");
                throw new RuntimeException("ImageFormat is not YUV_420_888");
            } else {
                // use YUV_420_888

                if (imageReader == null || (imageReader.getWidth() != previewSizeWidth || imageReader.getHeight() != previewSizeHeight)) {
                    // a new imageReader is needed
                    if (imageReader == null) {
                        // create this for the first time
                        imageReader = ImageReader.newInstance(previewSizeWidth, previewSizeHeight, previewFormat, 2);
                        // Frames are delivered on the camera handler thread, using whatever
                        // listener setFrameProcessor installed by now.
                        imageReader.setOnImageAvailableListener(onImageAvailableListener, handler);
                        // The builder targets the reader surface so every preview request writes
                        // frames into it.
                        previewRequestBuilder.addTarget(imageReader.getSurface());
                    } else {
                        // The old session must stop and close before a new one is built around a
                        // different surface.
                        captureSession.stopRepeating();
                        captureSession.close();

                        // The old surface is detached so the builder does not target a surface
                        // that is no longer part of any session.
                        previewRequestBuilder.removeTarget(imageReader.getSurface());
                        imageReader = ImageReader.newInstance(previewSizeWidth, previewSizeHeight, previewFormat, 2);
                        imageReader.setOnImageAvailableListener(onImageAvailableListener, handler);
                        previewRequestBuilder.addTarget(imageReader.getSurface());
                    }

                    CaptureRequest captureRequest = previewRequestBuilder.build();

                    // previewLatch opens on either outcome, previewSuccessLatch only on success,
                    // so its count after the wait tells the two apart.
                    final CountDownLatch previewLatch = new CountDownLatch(1);
                    final CountDownLatch previewSuccessLatch = new CountDownLatch(1);

                    // Session callbacks run on their own thread while this thread blocks below;
                    // that thread quits after either callback.
                    HandlerThread handlerThread = new HandlerThread("preview background thread");
                    handlerThread.start();
                    final Handler backHandler = new Handler(handlerThread.getLooper());

                    // The session has exactly one output, the reader surface, matching the single
                    // target on the builder.
                    cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@androidx.annotation.NonNull CameraCaptureSession session) {
                            captureSession = session;
                            previewSuccessLatch.countDown();
                            previewLatch.countDown();
                            handlerThread.quitSafely();
                        }

                        @Override
                        public void onConfigureFailed(@androidx.annotation.NonNull CameraCaptureSession session) {
                            previewLatch.countDown();
                            handlerThread.quitSafely();
                        }
                    }, backHandler);

                    try {
                        previewLatch.await();

                        // A count still at 1 means onConfigureFailed ran and captureSession was
                        // not replaced.
                        if (previewSuccessLatch.getCount() != 0) {
                            // configuration failed.
                            throw new RuntimeException();
                        } else {
                            return;
                        }
                    } catch (InterruptedException e) {
                        // Interruption is treated as a failed configuration.
                        throw new RuntimeException();
                    }
                } else {
                    // we can just reuse current imageReader
                    captureSession.stopRepeating();

                    CaptureRequest captureRequest = previewRequestBuilder.build();

                    return;
                }
            }
        } catch (CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "failed to applyConfigs", e);
            // Camera access errors from stopping, closing or creating sessions are logged and
            // rethrown unchecked.
            throw new RuntimeException();
        }
    }

    @Override
    @TargetApi(23)
    public boolean isPreviewFormatSupported(int format) {
        // Without a stream configuration map no format can be confirmed, so the answer is false.
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (streamConfigurationMap == null) {
            return false;
        } else {
            return streamConfigurationMap.isOutputSupportedFor(format);
        }
    }

    @Override
    public int getCaptureFrameNum() {
        // Always 0.
        return 0;
    }

    @Override
    public boolean isFacingFront() {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        boolean front = false;

        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            Logger.logInfo(TAG, "camera lens facing front");

            front = true;
        } else {
            Logger.logInfo(TAG, "camera lens not facing front");
        }

        return front;
    }

    @Override
    public int getOrientation() {
        // Sensor rotation in degrees as reported by the device; -1 when the value is absent.
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        if (orientation != null) {
            return orientation;
        } else {
            return -1;
        }
    }

    @Override
    public void release() {
        // Teardown goes from session to device to reader to thread; each step is null-checked, so
        // a camera that never finished opening can be released.
        if (captureSession != null) {
            captureSession.close();
        }

        if (cameraDevice != null) {
            cameraDevice.close();
        }

        if (imageReader != null) {
            // Both the reader's surface and the reader are closed, and the field is cleared so a
            // later applyConfigs would create a new reader.
            imageReader.getSurface().release();
            imageReader.close();
            imageReader = null;
        }

        if (handler != null) {
            // quitSafely lets already queued callbacks run before the handler thread ends.
            handler.getLooper().quitSafely();
        }
    }

    @Override
    public ViewSize getOptimalPreviewSize(OptimalViewSizeSelector selector) {
        ViewSize result = null;
        // Candidate sizes are those the device can output to a SurfaceTexture; null is returned if
        // none are listed.
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (streamConfigurationMap == null) {
            return null;
        }

        Size sizes[] = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

        if (sizes == null || sizes.length == 0) {
            return null;
        }

        ViewSize viewSizes[] = new ViewSize[sizes.length];

        for (int i = 0; i != sizes.length; ++i) {
            viewSizes[i] = new ViewSize(sizes[i].getWidth(), sizes[i].getHeight());
        }

        // The choice among them is left entirely to the caller's selector.
        result = selector.selectOptimalViewSize(viewSizes);

        return result;
    }

    @Override
    public int getSensorWidth() {
        // Width of the active pixel array, the coordinate space used by metering, focus and crop
        // rectangles; 0 when unknown.
        Rect pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (pixelArraySize != null) {
            return pixelArraySize.width();
        } else {
            return 0;
        }
    }

    @Override
    public int getSensorHeight() {
        // Height of the same active array; 0 when unknown.
        Rect pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (pixelArraySize != null) {
            return pixelArraySize.height();
        } else {
            return 0;
        }
    }

    // TODO: need to improve return type?
    @Override
    public void startPreview() throws Exception{
        // Builds whatever the builder holds now and repeats it with no capture callback;
        // captureSession must already exist from applyConfigs, and camera errors propagate to the
        // caller.
        CaptureRequest request = previewRequestBuilder.build();
        captureSession.setRepeatingRequest(request, null, null);
    }

    @Override
    public void stopPreview() {
        try {
            // Errors are logged and not rethrown, unlike startPreview.
            captureSession.stopRepeating();
        } catch (CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "error in stopPreview", e);
        }
    }

    @Override
    public boolean isManuallyStartAutoFocusNeeded() {
        // auto focusing is enabled via previewRequestBuilder
        return false;
    }

    @Override
    public void enableTorch(boolean torch) {
        if (torch) {
            // The flash mode is set in the builder first so the rebuilt request below carries it.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }

        try {
            // Stopping and resubmitting the repeating request makes the change apply immediately
            // rather than at the next configuration.
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "error when enabling torch", e);
        }
    }

    @Override
    public boolean isFaceDetectionSupported() {
        // A positive maximum face count means face detection is available.
        Integer maxDetectedFaceNum = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);

        if (maxDetectedFaceNum != null && maxDetectedFaceNum > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isZoomSupported() {
        // Any reported maximum, even 1.0, counts as zoom support.
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if (maxZoom != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getMaxZoom() {
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if (maxZoom != null) {
            Logger.logError(TAG, "getMaxZoom:\t" + maxZoom);
            // Maps the float factor to integer steps of 0.1 where 1 means 1.0x: a maximum of 4.0
            // gives 31, which setZoom turns back into 4.0; a maximum of 4.05 gives 31.5, truncated
            // to 31.
            return (int) (maxZoom * 10 - 9);
        } else {
            return 0;
        }
    }

    /**
     * Runs a tap-to-focus cycle: stops preview, sends one capture that cancels any active
     * autofocus, then one capture that starts AUTO focus on the given region. When that capture
     * completes, the trigger is cleared and the repeating preview is resumed. The rectangle is in
     * active-array coordinates, like the sensor size getters.
     */
    @Override
    public void setFocusArea(Rect touchArea) {
        try {
            captureSession.stopRepeating();

            // cancel any ongoing focus
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // With AF off in the cancel capture, the following AUTO mode plus START trigger begins
            // a fresh scan.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            captureSession.capture(previewRequestBuilder.build(), null, null);

            // Weight is one below the maximum, the same weight setMeteringArea uses.
            MeteringRectangle meteringRectangle = new MeteringRectangle(touchArea, MeteringRectangle.METERING_WEIGHT_MAX - 1);

            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {meteringRectangle});
            // CONTROL_MODE_AUTO lets the per-algorithm AF setting below take effect.
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // start auto-focus
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

            // Only the completion of this capture restarts preview; if it never completes, preview
            // stays stopped.
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(@androidx.annotation.NonNull CameraCaptureSession session, @androidx.annotation.NonNull CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureProgressed(@androidx.annotation.NonNull CameraCaptureSession session, @androidx.annotation.NonNull CaptureRequest request, @androidx.annotation.NonNull CaptureResult partialResult) {
                    super.onCaptureProgressed(session, request, partialResult);

                    // Aborting drops this and any pending captures in the session.
                    if (cancelAutoFocusImmediately) {
                        try {
                            session.abortCaptures();
                        } catch (CameraAccessException e) {
                            Logger.logErrorWithThrowable(TAG, "error while aborting catpures", e);
                        }
                    }
                }

                @Override
                public void onCaptureCompleted(@androidx.annotation.NonNull CameraCaptureSession session, @androidx.annotation.NonNull CaptureRequest request, @androidx.annotation.NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);

                    // Clearing the trigger keeps the repeating request from restarting focus on
                    // every frame, while the region and AUTO mode stay in effect.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

                    try {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        Logger.logErrorWithThrowable(TAG, "error after focus capture", e);
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "failed to set CameraAccessException", e);
        }
    }

    @Override
    public void setMeteringArea(Rect expArea) {
        // Weighted one below the maximum; resetMeteringArea uses the same path with weight 0 over
        // the whole array.
        setMeteringAreaInternal(expArea, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    @Override
    public void setAutoFocusCallback(AutoFocusCallback autoFocusCB) {
        // we use capture callback, so this function has nothing to do.
    }

    @Override
    public void setZoom(int zoomValue) {
        // Zoom is done by cropping the active array, so its size is required.
        Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (sensorArraySize == null) {
            Logger.logWarn(TAG, "failed to get SENSOR_INFO_ACTIVE_ARRAY_SIZE");
            return;
        }

        // Inverse of getMaxZoom: a value of 11 gives a ratio of 2.0 and a value of 1 gives 1.0.
        float ratio = (float) (zoomValue + 9) / 10.0f;
        int croppedWidth = (int) (sensorArraySize.width() / ratio);
        int croppedHeight = (int) (sensorArraySize.height() / ratio);

        Logger.logError(TAG, "onTouch, zoom:\t" + zoomValue + "\tw:\t" + croppedWidth + "\th:\t" + croppedHeight);

        // For a 4000x3000 array at ratio 2.0 the crop is 2000x1500, so x is 1000 and y is 750.
        int x = (sensorArraySize.width() - croppedWidth) / 2;
        int y = (sensorArraySize.height() - croppedHeight) / 2;
        // The crop is centred: each edge moves inward by x or y, giving (1000, 750, 3000, 2250)
        // for an array starting at (0, 0) in the example above.
        Rect zoomingArea = new Rect(sensorArraySize.left + x, sensorArraySize.top + y, sensorArraySize.right - x, sensorArraySize.bottom - y);

        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomingArea);
        try {
            captureSession.stopRepeating();
            // The new crop region applies once the repeating request is resubmitted.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Logger.logErrorWithThrowable(TAG, "failed to set zoom", e);
        }
    }

    @Override
    public void stopFaceDetection() {
        // not implemented
    }

    @Override
    public void setFrameProcessor(final FrameProcessor processor){
        // The listener is only created here; it is attached to the reader when applyConfigs builds
        // one.
        onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage skips older queued frames and returns null when no new image
                // is ready.
                Image image = reader.acquireLatestImage();
                if(image == null) return;

                // The processor supplies the destination buffer, which must be large enough for a
                // YUV420p frame of the preview size.
                byte raw[] = processor.getCameraBufData();

                getYuv420pDataFromImage(image, raw);

                processor.onNonemptyFrame(raw);

                // Closing frees one of the reader's two image slots; without it the reader stops
                // delivering frames.
                image.close();
            }
        };
    }

    @Override
    public void setLock(ReentrantLock lock) {
        // Stored only; it is not used within the methods shown here.
        cameraLock = lock;

    }

    @Override
    public void setErrorCallback(ErrorCallback cb) {
        // Invoked from the device disconnect and error callbacks on the camera handler thread,
        // after release has run.
        errorCallback = cb;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surface) {
        // Stored only; the capture session outputs solely to the ImageReader surface.
        surfaceTexture = surface;
    }

}
