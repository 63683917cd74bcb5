/*
 * Opens camera cameraIndex through CameraImpl2 when the outer object's isCamera2Supported is set,
 * else through CameraImpl, and stores the camera, or null on failure, in its mCamera.
 */
package com.ralbevan.mobile.videosdk;

import app.log2.Logger;

public class OpenCameraTask implements Runnable {
	public final YYVideo.CameraCtrl ctrl;
	public final int cameraIndex;

	public OpenCameraTask(YYVideo.CameraCtrl ctrl, int cameraId) {
		this.ctrl = ctrl;
		this.cameraIndex = cameraId;
	}

	@Override
	public void run() {
		try {
			ctrl.outer().mCamera = ctrl.outer().isCamera2Supported ? CameraImpl2.openCamera(ctrl.outer().mContext, cameraIndex) :
                    CameraImpl.openCamera(cameraIndex);
		} catch (Exception ex) {
			Logger.logErrorWithThrowable("YYVideo", "error when open camera " + cameraIndex, ex);
			ctrl.outer().mCamera = null;
		} finally {
			// Done in finally, so the latch counts down even when opening throws.
			ctrl.outer().mCameraOpenLatch.countDown();
		}
	}
}
