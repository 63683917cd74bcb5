package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import app.log2.Logger;
import app.sdk.VideoSdkHolder;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
public class YYVideo extends YYVideoInterface {

	public int mCameraRawWidth = 0;
	public int mCameraRawHeight = 0;
	public int mCameraRawRegionWidth;
	public int mCameraRawRegionHeight;
	public int mCaptureWidth = 320;
	public int mCaptureHeight = 240;
	public int mPreferEncodeWidth = 320;
	public int mPreferEncodeHeight = 180;
	public int mEncodeWidth = 320;
	public int mEncodeHeight = 180;
	public boolean mCameraSupportTorch = false;
	public HandlerThread mHandlerThread = null;
	public Handler mHandler = null;
	public boolean isCamera2Supported = detectCamera2Support();
	public volatile ICamera mCamera = null;
	public final ReentrantLock cameraLock = new ReentrantLock();
	public OnVideoStatusListener mVideoStatusListener = null;
	public int mCameraIndex = 0;
	public ICameraCtrl mCameraCtrl;
	public SurfaceTexture mSurfaceTexture;
	public GLSurfaceView mShowView;
	public GLES20ImageRender mShowViewGles20Render;
	public TextureViewRender mRender;
	public boolean mUseAutoExposure;
	public volatile boolean mIsVideoMuted;
	public int mFramesChecked;
	public boolean mCameraGranted;
	public Yuv420pFrameProcessor mYuv420pFrameProcessor;
	public AtomicBoolean mVideoStarted;
	public long mLastVideoStartTs;
	public long mLastVideoDuration;
	public volatile FrameInfo frameToBeProcessed;
	public final Lock beautifyInputLock;
	public BeautifyThread[] beautifyThreads;
	public boolean mIsCapturePaused;
	public int mSensorWidth;
	public int mSensorHeight;
	public int mMaxZoom;
	public float mMaxScale;
	public float mZoomRatio;
	public float mScale;

	public static class InvalidCameraIndexException extends Exception {

		public static final long serialVersionUID = 1L;
	}

	public static class DummyFocusCallback implements Camera.AutoFocusCallback {

		private DummyFocusCallback() {}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Logger.logDebug("YYVideo", "auto focus done:" + success);
		}
	}

	public interface ICameraCtrl {

		public boolean openCamera(int cameraIndex, int width, int height) throws InvalidCameraIndexException;

		public boolean openCamera();

		public void safeReleaseCamera();

		public void resumeCapture();

		public void pauseCapture();

		public boolean switchCamera(int cameraIndex);
	}

	@SuppressLint("NewApi")
	public class CameraCtrl implements ICameraCtrl {

		@Override
		public boolean openCamera(int cameraIndex, int width, int height) throws InvalidCameraIndexException {
			// The frame check and permission state are reset on every open attempt, including
			// attempts that fail.
			mFramesChecked = 0;
			mCameraGranted = false;
			cameraLock.lock();
			try {
				openCamera(cameraIndex);
				if (mCamera == null) {
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(5007);
					}
					return false;
				}
				if(isCamera2Supported) {
					mSensorWidth = mCamera.getSensorWidth();
					mSensorHeight = mCamera.getSensorHeight();
				}
				if(!doWithOrientation()){
					return false;
				}
				try {
					mCamera.setErrorCallback(new ICamera.ErrorCallback() {
						@Override
						public void onError() {
							// The error callback takes the same lock as openCamera, so the camera
							// cannot be released while it is being set up or used.
							cameraLock.lock();
							try{
								if (mCamera != null) {
									mCamera.release();
									mCamera = null;
								}

								if (mVideoStatusListener != null) {
									mVideoStatusListener.onVideoStatusChange(5007);
								}
							}finally{
								cameraLock.unlock();
							}
						}
					});
					initZoom();
					doWithPreviewSize(width, height);
					mCamera.setSurfaceTexture(mSurfaceTexture);
					Logger.logInfo("YYVideo", "build fingerprint:" + Build.FINGERPRINT);
					doWithPreviewFormat();
					boolean avaiable = doWithFocusAndMetering();
					mCameraSupportTorch = doWithTorch();
					doWithAntibanding();
					doWithPreviewFrameRate();
                    // The shared lock is handed to the camera so its own calls hold the same
                    // cameraLock as this controller.
                    mCamera.setLock(cameraLock);
                    mCamera.setFrameProcessor(mYuv420pFrameProcessor);

                    // Settings gathered by the doWith steps above take effect only here, so any
                    // new setting step has to come before this call.
                    mCamera.applyConfigs();
					Logger.logInfo("YYVideo", "openCamera: " + "mCameraRawWidth " + mCameraRawWidth + " mCameraRawHeight " +
							mCameraRawHeight + "\n mCameraRawRegionWidth " + mCameraRawRegionWidth + " " +
							"mCameraRawRegionHeight " + mCameraRawRegionHeight + "\n mCaptureWidth " +
							mCaptureWidth + " mCaptureHeight " + mCaptureHeight + "\n mEncodeWidth " +
							mEncodeWidth + " mEncodeHeight " + mEncodeHeight + "\n mPreferEncodeWidth " +
							mPreferEncodeWidth + " mPreferEncodeHeight " + mPreferEncodeHeight);
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(5006);
					}

					Logger.logInfo("YYVideo", "set camera parameters successfully");
				} catch (RuntimeException e) {
					// A failed parameter step releases the camera and reports 5007, the same
					// status used when opening fails.
					Logger.logErrorWithThrowable("YYVideo", "invalid camera parameters to set", e);
					if (mCamera != null) {
						mCamera.release();
						mCamera = null;
					}
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(5007);
					}
					return false;
				}

				try {
					if (mShowViewGles20Render != null) {
						mShowViewGles20Render.updateVertexBuffer();
					}
					if (mRender != null) {
						mRender.updateVertexBuffer();
					}
					// Auto exposure is left on only when the camera also supports face detection.
					if (mUseAutoExposure && !mCamera.isFaceDetectionSupported()) {
						mUseAutoExposure = false;
					}
					mCamera.startPreview();
					// Periodic focus runs only when focus setup succeeded and the camera needs
					// focus started by hand.
					if(avaiable) {
						if (mCamera.isManuallyStartAutoFocusNeeded()) {
							mAutoFocusTask.start();
						}
					}
					beautifyInputLock.lock();
					try {
						// Any pending frame is dropped under the input lock before the beautify
						// threads start, so no frame from an earlier session gets processed.
						frameToBeProcessed.clear();
					} finally {
						beautifyInputLock.unlock();
					}
					// Two beautify threads are started, so beautifyThreads needs room for at least
					// two entries.
					for (int i = 0; i < 2; i++) {
						beautifyThreads[i] = new BeautifyThread();
						beautifyThreads[i].id = i;
						beautifyThreads[i].start();
						beautifyThreads[i].setName("Beautify " + i);
					}
					if (initEffectRender()) {
						Logger.logInfo("YYVideo", "EffectRender inited.");
					}

					Logger.logInfo("YYVideo", "start camera preview successfully");
				} catch (Exception e) {
					Logger.logErrorWithThrowable("YYVideo", "camera start preview failed", e);
					if (mCamera != null) {
						mCamera.release();
						mCamera = null;
					}
					if (mVideoStatusListener != null) {
						mVideoStatusListener.onVideoStatusChange(5007);
					}
					// A failure after preview setup is raised as InvalidCameraIndexException, not
					// returned as false.
					throw new InvalidCameraIndexException();
				}
				// The index is stored only after the preview starts, so a failed open leaves the
				// earlier index in place.
				mCameraIndex = cameraIndex;
				if(!mIsVideoMuted){
					VideoSdkHolder.proxy.yyvideo_startLowQualityMonitor();
				}
				return true;
			} finally {
				cameraLock.unlock();
			}
		}

		@Override
		public void safeReleaseCamera() {
            // Release work runs on the handler thread. A caller on another thread blocks until it
            // finishes, and a caller already on that thread runs it directly so it does not wait
            // on itself.
            if (Looper.myLooper() != mHandlerThread.getLooper()) {
                final CountDownLatch waitCallbackLatch = new CountDownLatch(1);
                boolean ret = mHandler.post(new Runnable() {

                    @Override
                    public void run() {
						YYVideo.CameraCtrl.this.doSafeReleaseCamera();
                        waitCallbackLatch.countDown();
                    }
                });
                
                // If the post is rejected, the release runs on the calling thread so the camera is
                // still freed.
                if (ret) {
                    try {
                        // The wait is capped at 4 seconds so a stuck handler thread cannot block
                        // the caller for good; a timeout is only logged.
                        if (!waitCallbackLatch.await(4, TimeUnit.SECONDS)) {
                            Logger.logError("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.logWarnWithThrowable("YYVideo", "await interrupted", e);
                    }
                } else {
					YYVideo.CameraCtrl.this.doSafeReleaseCamera();
                }
            } else {
				YYVideo.CameraCtrl.this.doSafeReleaseCamera();
            }

            // wait until the tasks already queued on the handler thread have run
            if (Looper.myLooper() != mHandlerThread.getLooper()) {
                final CountDownLatch latch = new CountDownLatch(1);
                boolean ret = mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        latch.countDown();
                    }
                });

                if (ret) {
                    try {
                        if (!latch.await(4, TimeUnit.SECONDS)) {
                            Logger.logError("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.logWarnWithThrowable("YYVideo", "await interrupted", e);
                    }
                } else {
                    Logger.logWarn("YYVideo", "fail to post in safeReleaseCamera");
                }

            }
        }

		@Override
		public void  resumeCapture() {
			Logger.logInfo("YYVideo", "resumeCapture paused=" + mIsCapturePaused + ", camera=" + mCamera);
			// Does nothing unless capture was paused, so calling it repeatedly is harmless.
			if(!mIsCapturePaused){
				return;
			}
			cameraLock.lock();
			try{
				if(mCamera == null){
					mCameraCtrl.openCamera();
				}
			} finally {
				cameraLock.unlock();
			}
			mIsCapturePaused = false;
			VideoSdkHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
		}

		@Override
		public void pauseCapture() {
			Logger.logInfo("YYVideo", "pauseCapture paused=" + mIsCapturePaused);
			if(mIsCapturePaused) {
				return;
			}
			mCameraCtrl.safeReleaseCamera();
			mIsCapturePaused = true;
			VideoSdkHolder.proxy.yyvideo_setCapturePaused(mIsCapturePaused);
			// Running time is added only once per start; getAndSet clears the flag, so a second
			// pause adds nothing.
			if(mVideoStarted.getAndSet(false) && (mLastVideoStartTs > 0)) {
				mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
				mLastVideoStartTs = 0;
			}
		}

		@Override
		public boolean switchCamera(int cameraIndex) {
			return switchCamera(cameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
		}

		public class AutoFocusTask implements Runnable {

			/**
			 * Interval in milliseconds; focus is requested again every 10 seconds while the task
			 * is enabled.
			 */
			public static final int AUTO_FOCUS_INTERV = 10000;
			public boolean mEnabled = false;
			public DummyFocusCallback		mDummyCallback = new DummyFocusCallback();

			private AutoFocusTask() {}

			private void postNext() {
				if (mHandler != null) {
					mHandler.postDelayed(this, AUTO_FOCUS_INTERV);
				}
			}

			@Override
			public void run() {
				// Once stop clears mEnabled, a run that is already queued does nothing and does
				// not post itself again.
				if (mEnabled) {
					autoFocus(mDummyCallback);
					postNext();
				}
			}

			public void start() {
				mEnabled = true;
				postNext();
			}

			public void stop() {
				mEnabled = false;
				if (mHandler != null) {
					mHandler.removeCallbacks(this);
				}
			}
		}

		public AutoFocusTask	mAutoFocusTask = new AutoFocusTask();

		public void initZoom() {
			if (mShowView == null) {
				Logger.logError("YYVideo", "initZoom show view not set");
				return;
			}

			if (!mCamera.isZoomSupported()) {
				Logger.logInfo("YYVideo", "initZoom zoom not support");
				// Without zoom support mMaxScale stays at 1.0 because this return skips the
				// half-step added at the end.
				mMaxZoom = 1;
				mMaxScale = 1.0f;
				mZoomRatio = 1.0f;
				return;
			}
			mScale = 1.0f;

			// the scale is capped at 8x; larger zoom ranges are mapped onto it through mZoomRatio
			int maxZoom = mCamera.getMaxZoom();
			// When maxZoom is 0 or 1, the previous mMaxZoom, mZoomRatio and mMaxScale values are
			// kept, and mMaxScale still gets the half-step below.
			if (maxZoom > 1) {
				mMaxZoom = maxZoom;
				if (maxZoom <= 8) {
					mMaxScale = maxZoom;
					mZoomRatio = 1.0f;
				} else {
					mMaxScale = 8.0f;
					// Spreads the zoom steps above 1 over the seven steps between scale 1 and 8;
					// for maxZoom 22 this gives 21 / 7 = 3 zoom steps per unit of scale.
					mZoomRatio = (maxZoom - 1) / 7.0f;
				}
			}
			// Half a step of headroom is added in every path that reaches here, so a camera with
			// maxZoom 4 gets mMaxScale 4.5, and one with maxZoom 20 gets 8.5.
			mMaxScale += 0.5;
		}

		public void autoFocus(Camera.AutoFocusCallback callback) {
			cameraLock.lock();
			try {
				if (mCamera != null) {
					ICamera.AutoFocusCallback<Camera> autoFocusCallback = new ICamera.AutoFocusCallback<>();
					autoFocusCallback.setAutoFocusCallback(callback);
					mCamera.setAutoFocusCallback(autoFocusCallback);
				}
			} finally {
				cameraLock.unlock();
			}
		}
	}
}
