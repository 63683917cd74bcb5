package com.ralbevan.mobile.videosdk;

import app.log2.Logger;

/**
 * Opens the camera by index, using Camera2 when supported.
 */
public class YYVideo$CameraCtrl$4 implements Runnable {
	public final YYVideo.CameraCtrl this$1;
	public final int val$cameraIndex;

	public YYVideo$CameraCtrl$4(YYVideo.CameraCtrl ctrl, int cameraId) {
		this.this$1 = ctrl;
		this.val$cameraIndex = cameraId;
	}

	@Override
	public void run() {
		try {
			this$1.outer().mCamera = this$1.outer().isCamera2Supported ? CameraImpl2.openCamera(this$1.outer().mContext, val$cameraIndex) :
                    CameraImpl.openCamera(val$cameraIndex);
		} catch (Exception ex) {
			Logger.logErrorWithThrowable("YYVideo", "error when open camera " + val$cameraIndex, ex);
			// On failure mCamera is left null for the waiting thread.
			this$1.outer().mCamera = null;
		} finally {
			// Always counts down, so a thread waiting on mCameraOpenLatch is released even when
			// opening fails.
			this$1.outer().mCameraOpenLatch.countDown();
		}
	}
}
