/*
 * Scans the cameras once through the legacy Camera API and caches one front-facing id and one
 * other id in static fields. Each getter triggers the scan before reading its field.
 */
package app.device;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.utils.Log;

public class CameraIds {

    public static final String logTag = Constants.getLogTag(CameraIds.class);
    /**
     * Stays -1 while no camera with a non-front facing has been found, or while no scan has
     * succeeded.
     */
    public static int backCameraId = -1;

    public static int getFrontCameraId() {
        loadCameraInfo();
        return frontCameraId;
    }

    public static int getBackCameraId() {
        loadCameraInfo();
        return backCameraId;
    }

    public static boolean cameraInfoLoaded = false;
    public static int frontCameraId = -1;

    /**
     * Runs only until one scan succeeds. An exception leaves cameraInfoLoaded false, so the next
     * getter call scans again. When several cameras share a facing, the highest index wins,
     * because later iterations overwrite earlier ones.
     */
    public static void loadCameraInfo() {
        if (cameraInfoLoaded) {
            return;
        }
        try {
            final int numberOfCameras = Camera.getNumberOfCameras();
            // One CameraInfo is refilled for each index rather than allocated per camera.
            final CameraInfo cameraInfo = new CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                } else {
                    backCameraId = i;
                }
            }
            cameraInfoLoaded = true;
        } catch (final Exception e) {
            Log.w(logTag, "failed to get camera info", e);
        }
    }
}
