/*
 * Wraps one legacy android.hardware.Camera for the video SDK. openCamera creates the instance and
 * fills its CameraInfo. The config and query methods lazily fetch and share one cached
 * Camera.Parameters object, which applyConfigs or some setters push to the device. startPreview
 * binds the SurfaceTexture, queues two callback buffers and starts frames flowing into the
 * callback built by setFrameProcessor. That callback swaps buffers with the FrameProcessor under
 * the shared cameraLock, crops padded frames for entries in remapModels, and converts frames from
 * models outside Yuv420pModels before handing them on; expected order is openCamera,
 * configuration, applyConfigs, setSurfaceTexture, setLock, setFrameProcessor, then startPreview.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;

public class CameraImpl implements ICamera {
    public static final String TAG = "CameraImpl";
    /**
     * Build.MODEL values for which isYuv420p is true; for them the preview callback skips
     * convertNv21toYuv420p, and copyYuv420pRegion crops three separate planes instead of one
     * interleaved chroma plane.
     */
    public static final List<String> Yuv420pModels = Collections.unmodifiableList(Arrays.asList("ZTE-T U880","MT680","Lenovo A668t"));

    /**
     * Key for remapModels pairing a Build.MODEL string with a camera index; equals and hashCode
     * are overridden so a freshly built key finds the stored entry.
     */
    public static class CameraModel
    {
        public int cameraIndex;
        public String phoneModel;
        public CameraModel(String model, int index)
        {
            phoneModel = model;
            cameraIndex = index;
        }

        @Override
        public int hashCode() {
            // Hashes the concatenated string, e.g. model "X" with index 1 hashes "X1"; different
            // pairs can share a hash ("X1" with 2 and "X" with 12), but equals still tells them
            // apart.
            return (phoneModel+cameraIndex).hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this==o) {
                return true;
            }
            if (o instanceof CameraModel) {
                CameraModel cameraModel = (CameraModel)o;
                // Expects phoneModel to be non-null, since it is dereferenced here.
                return this.phoneModel.equals(cameraModel.phoneModel) && this.cameraIndex == cameraModel.cameraIndex;
            }
            return false;
        }
    }

    /**
     * Extra pixels the camera delivers around the wanted picture on each side; configPreviewSize
     * requests the picture size plus these, and copyYuv420pRegion crops them away.
     */
    public static class ImageRemap {
        public int leftPadding;
        public int rightPadding;
        public int topPadding;
        public int bottomPadding;
        public ImageRemap(int left, int right, int top, int bottom) {
            this.leftPadding = left;
            this.rightPadding = right;
            this.topPadding = top;
            this.bottomPadding = bottom;
        }
    }

    /**
     * Padding table keyed by model and camera, read once per CameraImpl in the constructor; a
     * missing entry leaves imageRemap null, so frames pass through uncropped.
     */
    public static final Map<CameraModel, ImageRemap> remapModels;
    static {
        Map<CameraModel, ImageRemap> models = new HashMap<>();
        // One model's front camera gets 12 rows of top padding and none elsewhere.
        models.put(new CameraModel("ASUS_T00J", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT), new ImageRemap(0, 0 , 12, 0));
        remapModels = Collections.unmodifiableMap(models);
    }

    /**
     * Returns null only when Camera.open yields null; on success info is filled, so isFacingFront
     * works without another query.
     */
    public static CameraImpl openCamera(int camIndex) {
        CameraImpl camera = new CameraImpl(camIndex);
        camera.camera = Camera.open(camIndex);
        if (camera.camera == null) {
            return null;
        }
        Camera.getCameraInfo(camIndex, camera.info);
        return camera;
    }

    public int cameraIndex;
    public Camera camera;
    /**
     * Requested picture size without remap padding; the callback and the cropping use it while the
     * camera itself runs at the padded size.
     */
    public ViewSize previewSize = new ViewSize(0,0);
    public SurfaceTexture surfaceTexture;
    public Camera.CameraInfo info = new Camera.CameraInfo();
    /**
     * Cached parameters shared by nearly every method; most fill it lazily from
     * camera.getParameters(), and several only stage changes until applyConfigs or another setter
     * calls setParameters.
     */
    public Camera.Parameters parameters;
    public Camera.PreviewCallback previewCallback;
    /**
     * Supplied by setLock and shared with code outside this class; the preview callback holds it
     * while it queues a buffer back to the camera.
     */
    public ReentrantLock cameraLock;
    public boolean isYuv420p = Yuv420pModels.contains(Build.MODEL);

    public ImageRemap imageRemap;
    /**
     * With remap, one padded-size buffer that the callback swaps with the camera each frame; after
     * each frame it holds the array just received, whose picture has been cropped into the
     * processor's buffer.
     */
    public byte[] shadowCameraBufData;

    public CameraImpl(int cameraIndex) {
        this.cameraIndex = cameraIndex;
        // Lookup uses the running device's model; the result is null when no padding entry exists.
        imageRemap = remapModels.get(new CameraModel(Build.MODEL, cameraIndex));
        captureFrameNum = 0;
    }

    @Override
    public void configPreviewSize(int aWidth, int aHeight, int frameRate)
    {
        // Everything staged here reaches the device only when applyConfigs runs.
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        if (imageRemap != null) {
            // Requests the padded size while previewSize keeps the requested one, e.g. 640x480
            // with top padding 12 requests 640x492.
            parameters.setPreviewSize(aWidth + imageRemap.leftPadding + imageRemap.rightPadding,
                    aHeight + imageRemap.topPadding + imageRemap.bottomPadding);
            Logger.logInfo(TAG, String.format("actual preview size is:\t %dx%d",
                    aWidth + imageRemap.leftPadding + imageRemap.rightPadding,
                    aHeight + imageRemap.topPadding + imageRemap.bottomPadding));
        } else {
            parameters.setPreviewSize(aWidth, aHeight);
        }
        previewSize.width = aWidth;
        previewSize.height = aHeight;
        // Recording hint and frame rate are staged only above 24; at 24 or below the device
        // defaults stay untouched.
        if (frameRate>24) {
            parameters.setRecordingHint(true);
            parameters.setPreviewFrameRate(frameRate);
        }
    }

    @Override
    public void configPreviewFormat(int format)
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        parameters.setPreviewFormat(format);
    }

    @Override
    public boolean isPreviewFormatSupported(int aPreviewFormat)
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
         List<Integer> fotmats = parameters.getSupportedPreviewFormats();
        return fotmats.contains(aPreviewFormat);
    }

    @Override
    public boolean isFocusSupported()
    {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        List<String> supportModels = parameters.getSupportedFocusModes();
        // A null list from getSupportedFocusModes means no focus control; an empty list would
        // still count as supported.
        return supportModels != null;
    }

    @Override
    public boolean isAutoFocusSupported()
    {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        List<String> supportModels = parameters.getSupportedFocusModes();
        return supportModels.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    @Override
    public boolean isVideoContinuousFocusSupported()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        List<String> supportModels = parameters.getSupportedFocusModes();
        return supportModels.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public void configFocusModeAuto()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Unlike configFocusModeVideoContinuous, this pushes the parameters at once.
        camera.setParameters(parameters);
    }
    @Override
    public void configFocusModeVideoContinuous()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        // Staged only; applied by applyConfigs.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public boolean isFocusAreaSupported() {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        // A count above zero means the driver accepts focus area lists.
        return parameters.getMaxNumFocusAreas() > 0;
    }

    @Override
    public boolean isMeteringAreaSupported() {
        if (parameters == null) {
            parameters = camera.getParameters();
        }

        int maxNum = parameters.getMaxNumMeteringAreas();
        Logger.logInfo(TAG, "getMaxNumMeteringAreas " + maxNum);
        return maxNum > 0;
    }

    @Override
    public boolean isFlashSupported()
    {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        List<String> falshModel = parameters.getSupportedFlashModes();
        // A null flash mode list means no flash; an empty list would still count as supported.
        return falshModel != null;
    }

    @Override
    public boolean isFlashModeTorchSupported()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        List<String> falshModel = parameters.getSupportedFlashModes();
        return falshModel.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isAntibandingsSupported()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        List<String> anitibanging = parameters.getSupportedAntibanding();
        return anitibanging != null;
    }

    @Override
    public boolean isAntibandingAutoSupported()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        List<String> anitibanging = parameters.getSupportedAntibanding();
        return anitibanging.contains(Camera.Parameters.ANTIBANDING_AUTO);
    }

    @Override
    public void configAntibandingAuto()
    {
        if(parameters == null)
        {
            parameters = camera.getParameters();
        }
        // Staged only; applied by applyConfigs.
        parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
    }

    public int captureFrameNum;

    @Override
    public int getCaptureFrameNum() { return captureFrameNum; }
    @Override
    public boolean isFacingFront()
    {
        // Depends on info filled by openCamera; an instance built only through the constructor
        // keeps the default facing value.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public int getOrientation() {
        // Queries fresh info instead of using the cached info field; if the query throws, the
        // warning is logged and the default orientation 0 of a new CameraInfo is returned.
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        try {
            android.hardware.Camera.getCameraInfo(cameraIndex, info);
        } catch (Exception e) {
            Logger.logWarnWithThrowable(TAG, "get camera "+cameraIndex+" info failed", e);
            // ignore
        }
        return info.orientation;
    }

    @Override
    public void setLock(ReentrantLock lock)
    {
        cameraLock = lock;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surface) { surfaceTexture = surface; }

    @Override
    public void setErrorCallback(final ErrorCallback callBack)
    {
        // Adapts the platform callback: logs the error code and the camera's identity hash, then
        // calls the SDK callback, which receives neither.
        camera.setErrorCallback(new Camera.ErrorCallback() {
            public void onError (int error, Camera camera)
            {
                Logger.logError(TAG, String.format("Camera.ErrorCallback, error:%d\tcamera:%d", error, System.identityHashCode(camera)));
                callBack.onError();
            }
        });
    }

    public ICamera.FrameProcessor mProcessor = null;

    @Override
    public void setFrameProcessor(ICamera.FrameProcessor processor) {
        mProcessor = processor;
        // Built here but registered with the camera only in startPreview, so setFrameProcessor
        // must come first.
        previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera)
            {
                // Incremented for every callback, including empty ones; read through
                // getCaptureFrameNum.
                captureFrameNum++;
                YYVideo.writeYuv(data, " capture " + captureFrameNum + ".yuv");
                // A null frame skips the buffer requeue and is reported as empty.
                if (data == null) {
                    mProcessor.onEmptyFrame();
                    return;
                } else {
                    // A buffer goes back into the camera's queue before processing so capture
                    // keeps going; the lock serialises this with other holders of cameraLock.
                    cameraLock.lock();
                    if (imageRemap != null) {
                        // Allocated once at the padded size with 3/2 bytes per pixel, e.g. 640x492
                        // gives 472320 bytes.
                        if (shadowCameraBufData == null) {
                            shadowCameraBufData = new byte[(previewSize.width + imageRemap.leftPadding + imageRemap.rightPadding)
                                    * (previewSize.height + imageRemap.topPadding + imageRemap.bottomPadding) *3/2];
                        }
                        camera.addCallbackBuffer(shadowCameraBufData);
                    } else {
                        // Without remap, the processor's current buffer goes back to the camera
                        // and the filled data array becomes the processor's buffer, so the two
                        // swap each frame with no copy.
                        camera.addCallbackBuffer(mProcessor.getCameraBufData());
                    }
                    cameraLock.unlock();

                    if (imageRemap != null) {
                        // The received padded frame becomes the shadow buffer for the next
                        // requeue; its cropped picture is written into the processor's buffer,
                        // which replaces data from here on.
                        shadowCameraBufData = data;
                        byte[] buf = mProcessor.getCameraBufData();
                        copyYuv420pRegion(shadowCameraBufData, buf, previewSize.width, previewSize.height, imageRemap);
                        data = buf;
                    } else {
                        mProcessor.setCameraBufData(data);
                    }

                    // Conversion runs at the unpadded size, after any cropping.
                    if (!isYuv420p) {
                        VideoTransform.convertNv21toYuv420p(data,
                                previewSize.width, previewSize.height);
                    }

                    mProcessor.onNonemptyFrame(data);
                }
            }
        };
    }

    /**
     * Crops a planar Y, U, V frame (an NV21 frame when isYuv420p is false) of size
     * (width+left+right) x (height+top+bottom) down to width x height in the same layout,
     * dropping the padding. Paddings should be even so the halved chroma offsets line up
     * with the luma crop; odd values round down.
     */
    public void copyYuv420pRegion(byte[] orgData, byte[] desData, int width, int height, ImageRemap remap) {
        // Padded source dimensions; with 640x480 and top padding 12 these are 640 and 492.
        int rightWidth = width + remap.leftPadding + remap.rightPadding;
        int rightHeight = height + remap.topPadding + remap.bottomPadding;

        //remap y
        for (int row = 0; row < height; row++) {
            // Each destination luma row of width bytes comes from the padded row shifted down by
            // topPadding and right by leftPadding; in the example row 0 reads from 12*640 = 7680.
            int desIndex = row*width;
            int orgIndex = (row+remap.topPadding)*rightWidth + remap.leftPadding;
            System.arraycopy(orgData, orgIndex, desData, desIndex, width);
        }

        //remap u
        int yLength = rightWidth*rightHeight;
        // Chroma starts after the full padded luma plane, 640*492 = 314880 in the example; chroma
        // has half the rows, so the row offsets are halved.
        int uvHeight = height/2;
        if (!isYuv420p) {
            // NV21 keeps V and U interleaved in one half-height plane with the padded luma row stride.
            for (int row = 0; row < uvHeight; row++) {
                int desIndex = width*height + row*width;
                // In the example row 0 reads from 314880 + 6*640 = 318720; halving then doubling
                // leftPadding keeps the start on a whole V,U pair.
                int orgIndex = yLength + (row+remap.topPadding/2)*rightWidth + (remap.leftPadding/2)*2;
                System.arraycopy(orgData, orgIndex, desData, desIndex, width);
            }
            return;
        }
        for (int row = 0; row < uvHeight; row++) {
            int desIndex = width*height + row*width/2;
            // Planar U rows are half width with stride rightWidth/2; in the example row 0 reads
            // from 314880 + 6*320 = 316800 and writes at 640*480 = 307200.
            int orgIndex = yLength + (row+remap.topPadding/2)*rightWidth/2 + remap.leftPadding/2;
            System.arraycopy(orgData, orgIndex, desData, desIndex, width/2);
        }

        //remap v
        yLength = yLength*5/4;
        // V starts a quarter luma plane after U in both buffers: 314880*5/4 = 393600 in the source
        // and 640*480*5/4 = 384000 in the destination.
        int uvLength = width*height*5/4;

        for (int row = 0; row < uvHeight; row++) {
            int desIndex = uvLength + row*width/2;
            int orgIndex = yLength + (row+remap.topPadding/2)*rightWidth/2 + remap.leftPadding/2;
            System.arraycopy(orgData, orgIndex, desData, desIndex, width/2);
        }
    }

    @Override
    public void applyConfigs()
    {

        // Does nothing while no config or query method has filled parameters; otherwise logs the
        // flattened parameters and pushes them.
        if (this.parameters != null) {
            Logger.logInfo(TAG, "camera=" + this.parameters.flatten());
            this.camera.setParameters(parameters);
        }
    }

    @Override
    public void release()
    {
        if (this.camera != null) {
            this.camera.release();
        }
    }

    @Override
    public void startPreview() throws IOException
    {
        // Uses the staged preview size, which includes remap padding, so the SurfaceTexture buffer
        // matches what the camera delivers; a config method must have filled parameters first.
        Camera.Size size = this.parameters.getPreviewSize();
        Logger.logInfo(TAG, String.format("get effective previewSize: %dx%d", size.width, size.height));
        surfaceTexture.setDefaultBufferSize(size.width, size.height);
        camera.setPreviewTexture(surfaceTexture);

        camera.setPreviewCallbackWithBuffer(previewCallback);
        if (this.parameters == null) {
            this.parameters = camera.getParameters();
        }

        // Two buffers at 12 bits per pixel, e.g. 640x492 gives 472320 bytes each, so the camera
        // can fill one while the callback holds the other.
        int bufferSize = (size.width * size.height) * 3 /2;
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        
        camera.setPreviewCallbackWithBuffer(previewCallback);
        camera.startPreview();
    }
    @Override
    public void stopPreview()
    {
        this.camera.stopPreview();
    }

    @Override
    public boolean isManuallyStartAutoFocusNeeded() {
        return true;
    }

    @Override
    public void resetMeteringArea() {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        // A null list clears the metering areas and leaves the choice to the driver; applied at
        // once.
        parameters.setMeteringAreas(null);
        camera.setParameters(parameters);
    }

    @Override
    public void setMeteringArea(Rect rect) {
        // One area at the top weight 1000, with rect in the camera's -1000..1000 coordinate space;
        // expects parameters to be cached already.
        List<Camera.Area> newList = new ArrayList<Camera.Area>();
        newList.add(new Camera.Area(rect, 1000));
        parameters.setMeteringAreas(newList);
        camera.setParameters(parameters);
    }

    @Override
    public void setFocusArea(Rect rect) {
        // Cancels any running focus, then switches to auto mode so a later setAutoFocusCallback
        // focuses on this area.
        camera.cancelAutoFocus();

        List<Camera.Area> newList = new ArrayList<Camera.Area>();
        newList.add(new Camera.Area(rect, 1000));
        parameters.setFocusAreas(newList);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
    }

    @Override
    public void setAutoFocusCallback(final AutoFocusCallback callback) {
        if (callback != null) {
            // Each call starts one autofocus run; the object from getAutoFocusCallback must be a
            // Camera.AutoFocusCallback, or the cast throws ClassCastException.
            camera.autoFocus((Camera.AutoFocusCallback)callback.getAutoFocusCallback());
        } else {
            camera.autoFocus(null);
        }
    }

    @Override
    public boolean isFaceDetectionSupported() {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        return parameters.getMaxNumDetectedFaces() > 0;
    }

    @Override
    public void stopFaceDetection() {
    }

    @Override
    public boolean isZoomSupported() {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        return parameters.isZoomSupported();
    }

    @Override
    public int getMaxZoom() {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        return parameters.getMaxZoom();
    }

    @Override
    public void setZoom(int zoom) {
        if (parameters == null) {
            parameters = camera.getParameters();
        }
        // Zoom index from 0 to getMaxZoom, applied at once.
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    @Override
    public int getSensorWidth() {
        return 0;
    }

    @Override
    public int getSensorHeight() {
        return 0;
    }

    @Override
    public void enableTorch(boolean bOpen) {
        // No-op until parameters is cached, and no flash modes means return without touching the
        // camera; an unavailable requested mode only logs, yet the parameters are still pushed.
        if (parameters !=null) {
            List<String> avalFalshModes = parameters.getSupportedFlashModes();
            if (avalFalshModes == null) {
                return;
            }
            if (bOpen) {
                if(avalFalshModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                    Logger.logWarn(TAG, "torch not supported");
            } else {
                if(avalFalshModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                else
                    Logger.logWarn(TAG, "flash off not supported");
            }
            camera.setParameters(parameters);
        }
    }

    @Override
    public ViewSize getOptimalPreviewSize(OptimalViewSizeSelector selector) {
        // A fresh local copy shadows the cached field, so staged changes are neither read nor
        // altered.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && 0 != sizes.size()) {
            int size = sizes.size();
            ViewSize[] tmpSizes = new ViewSize[size];

            for (int i = 0; i < size; i++) {
                tmpSizes[i] = new ViewSize(sizes.get(i).width, sizes.get(i).height);
            }

            // Choice is left to the selector; null is returned when the device reports no sizes.
            return selector.selectOptimalViewSize(tmpSizes);
        }

        return null;
    }

    public Camera getCamera() {
        return this.camera;
    }
}
