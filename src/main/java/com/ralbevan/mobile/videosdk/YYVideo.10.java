package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.ralbevan.mobile.util.SdkEnvironment;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;

public class YYVideo extends YYVideoInterface{

    public static class InvalidCameraIndexException extends Exception {
        public static final long serialVersionUID = 1L;
    }
    
    public Object lightLock = new byte[0];
    public LorleliaOrientation mUserSetVideoCaptureOrientation = null;
    public int mUserSetVideoCaptureOrientationType = -1;
    
    public int mCameraRawWidth = 0;
    public int mCameraRawHeight = 0;
    public int mMaxCaptureFrameRate = 0;
    public int mCaptureWidth = 320;
    public int mCaptureHeight = 240;
    public int mPreferEncodeWidth = 320; 
    public int mPreferEncodeHeight = 180;

    public boolean portrait = false;
    public boolean upsideDown = false;
    public boolean mFrontCamera = false;
    public Context mContext = null;
    public HandlerThread mHandlerThread = null;
    public Handler mHandler = null;
    
    public boolean isCamera2Supported = detectCamera2Support();

    public volatile ICamera mCamera = null;

    public OnVideoStatusListener mVideoStatusListener = null;

    public int mCameraIndex = 0;
    public ICameraCtrl mCameraCtrl;
    public GLES20ImageRender mShowViewGles20Render;
    public TextureViewRender mRender;
    public boolean mCanEnableFaceBeauty;
    public RenderData glRenderData;
    public RenderData glRenderDataToShow;
    public ReentrantLock imageDataLock;
    
    public CountDownLatch mCameraOpenLatch; 

    public boolean mCameraSupportsFocusArea;
    public boolean mCameraSupportsMeteringArea;
    public boolean mCameraSupportsVideoContinuousFocus;
    public boolean mCameraSupportsAutoFocus;
    public Matrix transformMatrix;

    public interface ICameraCtrl {
        public boolean openCamera();
        public boolean openCamera(final int preferredCameraIndex,
                                  final int preferEncodeWidth, final int preferEncodeHeight)
    		throws InvalidCameraIndexException;
        public boolean switchCamera(final int cameraPosition);

        public void pauseCapture();
        public void resumeCapture();
        public void safeReleaseCamera();
    }
    
    @SuppressLint("NewApi")
	public class CameraCtrl implements ICameraCtrl {
    	
        private void doWithPreviewSize(int preferEncodeWidth, int preferEncodeHeight) {
    		ICamera.ViewSize actuallySize = mCamera.getOptimalPreviewSize(new MyOptimalViewSizeSelector());
            if (actuallySize != null) {
                Logger.logInfo("YYVideo", "actuallySize,w:\t" + actuallySize.width + "\th:\t" + actuallySize.height);
                Logger.logInfo("YYVideo", "preferSize,w:\t" + preferEncodeWidth + "\th:\t" + preferEncodeHeight);
                if (mCaptureWidth != actuallySize.width ||
                        mCaptureHeight != actuallySize.height) {
                    // Size and buffers change together under imageDataLock so a renderer never
                    // sees a new size with an old, smaller buffer.
                    imageDataLock.lock();
                    try {
                        mCaptureWidth = actuallySize.width;
                        mCaptureHeight = actuallySize.height;

                        // frames larger than 1280x720 need bigger YUV buffers
                        if (mCaptureWidth*mCaptureHeight > 1280*720) {
                            glRenderData = new RenderData();
                            glRenderData.imageYuvData = ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2); 
                            YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)128, mCaptureHeight*mCaptureWidth, (mCaptureHeight*mCaptureWidth)/2);
                            glRenderDataToShow.imageYuvData =  ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2);
                        }
                        if (mShowViewGles20Render != null) {
                        	mShowViewGles20Render.updateDisplay();
                        }
                        if (mRender != null) {
                        	mRender.updateDisplay();
                        }
                    }
                    finally {
                        imageDataLock.unlock();
                    }
                }
                
                // Runs on every call, even when the size is unchanged, so derived sizes follow the
                // current capture size.
                setCaptureSize();
                
                mCanEnableFaceBeauty = isFaceBeautifyUsableInternal(mCaptureWidth, mCaptureHeight);
                
                mCamera.configPreviewSize(mCameraRawWidth, mCameraRawHeight, mMaxCaptureFrameRate);

                Log.e("sdkfps", String.format("camera %d %d", mCaptureWidth, mCaptureHeight));
            }
            else {
                // A null optimal size aborts configuration with an unchecked exception instead of
                // running with an unknown capture size.
                throw new RuntimeException("getOptimalPreviewSize failed");
            }
        	
        }

        private void doWithPreviewFrameRate() {
        }
        
        private void doWithPreviewFormat() {

        	// Camera2 delivers YUV_420_888; the older API uses NV21, so the format follows the
        	// same flag that chose the implementation.
        	if (!isCamera2Supported) {
        		mCamera.configPreviewFormat(ImageFormat.NV21);
        		Logger.logInfo("YYVideo", "preview format: nv21");
        	} else {
        		mCamera.configPreviewFormat(ImageFormat.YUV_420_888);
        		Logger.logInfo("YYVideo", "preview format: YUV_420_888");
        	}

        }
        
        /**
         * Returns true only when plain auto focus was configured. Continuous video focus is
         * preferred unless the config disables it, and in that case it returns false.
         */
        private boolean doWithFocusAndMetering() {
            boolean supportsAutoFocus = false;

        	if (mCamera.isFocusSupported()) {
        		mCameraSupportsAutoFocus = mCamera.isAutoFocusSupported();
        		mCameraSupportsVideoContinuousFocus = mCamera.isVideoContinuousFocusSupported();

                if (SdkEnvironment.CONFIG.continuousFocusDisabled == false && mCameraSupportsVideoContinuousFocus) {
            		mCamera.configFocusModeVideoContinuous();
            	}
            	else if (mCameraSupportsAutoFocus) {
                    mCamera.configFocusModeAuto();
                    supportsAutoFocus = true;
            	}
            }
            else {
            	mCameraSupportsAutoFocus = false;
            	mCameraSupportsVideoContinuousFocus = false;
            }

        	// Focus and metering areas are queried only on API 14 or later; below that the
        	// focus-area flag is cleared.
        	if (Build.VERSION.SDK_INT >= 14) {
        		mCameraSupportsFocusArea = mCamera.isFocusAreaSupported();
        		mCameraSupportsMeteringArea = mCamera.isMeteringAreaSupported();
        	}
        	else {
        		mCameraSupportsFocusArea = false;
        	}

            return supportsAutoFocus;
        }

        private boolean doWithTorch() {
            boolean supportsTorchMode = false;
        	if (mCamera.isFlashSupported() && mCamera.isFlashModeTorchSupported()) {
                supportsTorchMode = true;
            }
            return supportsTorchMode;
        }

        private void doWithAntibanding() {
        	if (SdkEnvironment.CONFIG.antibandingEnabled) {
	        	if (mCamera.isAntibandingsSupported()) {
                //Only the auto antibanding mode is used.
	        		if (mCamera.isAntibandingAutoSupported()) {
                        mCamera.configAntibandingAuto();
	        		}
	        	}
        	}
        }

        /**
         * Returns false and releases the camera, reporting status 5007, when the camera
         * orientation is unknown. Otherwise it sets portrait, upsideDown and transformMatrix.
         */
        private boolean doWithOrientation() {

    		mFrontCamera = mCamera.isFacingFront();
            Logger.logInfo("YYVideo", "mFrontCamera:\t" + mFrontCamera);

    		int rotateangle;
    		int displayangle = 0;
    		int rotation = 0;

            try
            {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                rotation = display.getRotation();
            }
    		catch (Exception e)
    		{
                Logger.logErrorWithThrowable("YYVideo", "failed to get default display rotation", e);
    		}

    		// Surface rotation constants 0 to 3 map to 0, 90, 180 and 270 degrees. If the display
    		// query fails, rotation stays 0.
    		switch (rotation) {
            case 0: displayangle = 0; break;
            case 1: displayangle = 90; break;
            case 2: displayangle = 180; break;
            case 3: displayangle = 270; break;
        	}

            int cameraOrientate = 0;
            cameraOrientate = mCamera.getOrientation();
            if (cameraOrientate == -1) {
                Logger.logError("YYVideo", "failed to get camera orientation");
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                if (mVideoStatusListener != null) {
                    mVideoStatusListener.onVideoStatusChange(5007);
                }
                return false;
            }

            Logger.logInfo("YYVideo", "preview camera Orientation " + cameraOrientate);

        	// The front camera adds the display angle and the back camera subtracts it. For
        	// example, a back camera at 90 with the display at 90 gives (90-90+360)%360 = 0, and a
        	// front camera at 270 with the display at 90 gives 0.
        	if(mFrontCamera) {
        		rotateangle = (cameraOrientate + displayangle) % 360;
        	}
        	else {
        		rotateangle = (cameraOrientate - displayangle + 360) % 360;
        	}

        	LorleliaOrientation userOrientation;
        	int userOrientationType;
        	// Copies both user settings under lightLock so they are read as a consistent pair.
        	synchronized (lightLock) {
        		userOrientation = mUserSetVideoCaptureOrientation;
        		userOrientationType = mUserSetVideoCaptureOrientationType;
			}

        	// A user-set orientation replaces the display angle, using its ordinal times 90
        	// degrees.
        	if (userOrientation != null) {
        		if (mFrontCamera) {
        			rotateangle = (cameraOrientate + userOrientation.ordinal() *90) % 360;
        		}
        		else {
        			rotateangle = (cameraOrientate - userOrientation.ordinal() * 90 + 360) % 360;
        		}
        		if (userOrientationType > 0) {
                    setConfigResolutionType(userOrientationType);
        		}
        	}

        	// a configured rotation overrides the computed one: 0-3 for the front camera, 4-7 for the back camera
        	if (mFrontCamera) {
        		if (SdkEnvironment.CONFIG.captureRotationOverride >> 0 >= 0 && SdkEnvironment.CONFIG.captureRotationOverride >> 0 <= 3) {
        			rotateangle = (SdkEnvironment.CONFIG.captureRotationOverride >> 0) * 90;
        		}
        	}
        	else {
        		if (SdkEnvironment.CONFIG.captureRotationOverride >= 4 && SdkEnvironment.CONFIG.captureRotationOverride <= 7) {
        			rotateangle = (SdkEnvironment.CONFIG.captureRotationOverride - 4) * 90;
        		}
        	}

        	// A rotation that is not a multiple of 90 leaves portrait and upsideDown unchanged.
        	if(rotateangle == 0) {
        		portrait = true;
        		upsideDown = false;
        	}
        	else if(rotateangle == 90) {
        		portrait = false;
        		upsideDown = false;
        	}
        	else if(rotateangle == 180) {
        		portrait = true;
        		upsideDown = true;
        	}
        	else if(rotateangle == 270) {
        		portrait = false;
        		upsideDown = true;
        	}
        	// The front image is mirrored by the scale below, so its rotation is inverted to
        	// match. For example, 90 becomes 270.
        	if(mFrontCamera) {
        		rotateangle = (360 - rotateangle) % 360;
        	}
        	transformMatrix = new Matrix();
        	transformMatrix.setRotate(rotateangle);
        	transformMatrix.postScale(mFrontCamera ? -1 : 1, 1);

            return true;
        }

        @Override
		public boolean openCamera()
        {
            // If the requested index is invalid, it retries once with index 0 and stores 0 as the
            // current index.
            try {
                return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);
            }
            catch (InvalidCameraIndexException e) {
                Logger.logErrorWithThrowable("YYVideo", "failed to open camera:\t" + mCameraIndex, e);
                if (mCameraIndex != 0) {
		            mCameraIndex = 0;
                    try {
                        return openCamera(mCameraIndex, mPreferEncodeWidth, mPreferEncodeHeight);    
                    }
                    catch (InvalidCameraIndexException e2) {
                        // This logs the first exception, e, not e2.
                        Logger.logErrorWithThrowable("YYVideo", "failed to open camera:\t" + mCameraIndex, e);
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        }

        private void openCamera(final int cameraIndex) {

        	// Opens on the handler thread directly; from any other thread it posts itself there
        	// and blocks until the open finishes or four seconds pass. Calling it on the handler
        	// thread through the posting branch would deadlock, which the looper check prevents.
        	if (Looper.myLooper() == mHandlerThread.getLooper()) {
                try {
                    mCamera = (isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraIndex) : CameraImpl.openCamera(cameraIndex));
                }
                catch (Exception e) {
                    Logger.logErrorWithThrowable("YYVideo", "error when open camera " + cameraIndex, e);
                    mCamera = null;
                }
        	} else {

        		mCameraOpenLatch = new CountDownLatch(1);
        		boolean ret = mHandler.post(new Runnable() {
        			public void run() {
        				try {
        					openCamera(cameraIndex);
        				} finally {
        					// Counting down in finally lets the waiting caller return even when
        					// the open throws.
        					mCameraOpenLatch.countDown();
        				}
        			}
        		});

        		if (ret) {
        			try {
        				// On timeout the open may still complete later, so a release is queued
        				// behind it on the same handler; because the handler runs tasks in order,
        				// the release always runs after the pending open.
        				if (!mCameraOpenLatch.await(4, TimeUnit.SECONDS)) {
        					mHandler.post(new Runnable() {

        						@Override
        						public void run() {
        							mCameraCtrl.safeReleaseCamera();    
        						}
        					});

        				}

        			} catch (InterruptedException e) {
        				mCamera = null;
        				Logger.logErrorWithThrowable("YYVideo", "error when openning camera", e);
        			}
        		} else {
        			// A failed post means the open never runs, so no camera is available.
        			mCamera = null;
        		}


        	}
    		
            
        }
    }

}
