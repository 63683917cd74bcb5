package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.log2.Logger;

// Zoom by pinching
// Focus gesture is defined in this listener
public class YYVideo$11 implements View.OnTouchListener {

	public ScaleGestureDetector zoomingDetector;
	public GestureDetector fmDetector;
	public final YYVideo this$0;
	
	public YYVideo$11(YYVideo yyVideo) {
		this.this$0 = yyVideo;
	}

	/**
	 * Detectors are built lazily on the first touch, then every event goes to both of them.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean onTouch(View v, MotionEvent event) {
		if (v != this$0.mShowView) {
			Logger.logWarn("YYVideo", "wrong view v=" + v + ", mShowView=" + this$0.mShowView);
			// Returning false leaves touches on other views unhandled.
			return false;
		}
		if (zoomingDetector == null) {
			zoomingDetector = new ScaleGestureDetector(this$0.mContext, new YYVideo$11$1(this));
		}
		if (fmDetector == null) {
			fmDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
			fmDetector.setOnDoubleTapListener(new YYVideo$11$2(this));
		}

		zoomingDetector.onTouchEvent(event);
		fmDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Example: mScale 1, factor 2, mZoomRatio 10 gives zoom index (2-1)*10 = 10, then clamped to
	 * the range 1 to mMaxZoom.
	 */
	public void zoomByScaleFacotr(float scaleFactor) {
		scaleFactor = MathUtils.clamp(this$0.mScale * scaleFactor, 1.0F, this$0.mMaxScale);
		// Transfer scaleFactor to zoom index
		int zoom = (int) ((scaleFactor - 1) * this$0.mZoomRatio);
		// zoom index should be at least 1:
		zoom = MathUtils.clamp(zoom, 1, this$0.mMaxZoom);
		if (this$0.mCamera != null) {
			this$0.mCamera.setZoom(zoom);
		}
	}

	public void setFocusAndMeteringAreaByTap(float x, float y) {
		YYVideo video = this$0;
		// The metering area uses coefficient 1.5 and the focus area uses 1, so metering covers a
		// wider region around the tap.
		final Rect r = calculateTapArea(video.mLeftMargin + x, video.mTopMargin + y, 1.5F);
		video = this$0;
		final Rect r2 = calculateTapArea(video.mLeftMargin + x, video.mTopMargin + y, 1);
		setMeteringAndFocusArea(r, r2);
	}

	/**
	 * Area is a tenth of the view size times the coefficient, kept inside the scaled preview, then
	 * mapped through mMatrix. The matrix is initialised on first use.
	 */
	public Rect calculateTapArea(float x, float y, float coefficient) {
		if (this$0.mMatrix == null) {
			this$0.mMatrix = new Matrix();
			this$0.initPointTransform(this$0.transformMatrix, this$0.mShowView.getWidth(), this$0.mShowView.getHeight());
		}

		YYVideo video = this$0;
		int areaSize = (int) (video.mViewWidth * coefficient / 10);
		int areaSize2 = (int) (video.mViewHeight * coefficient / 10);

		int left = MathUtils.clamp((int)x - areaSize /2, 0, video.mScaledPreviewWidth - areaSize);
		int top = MathUtils.clamp((int) y - areaSize2 / 2, 0, this$0.mScaledPreviewHeight - areaSize2);
		RectF rectF =  new RectF(left, top, left + areaSize, top + areaSize2);
		this$0.mMatrix.mapRect(rectF);
		if (this$0.isCamera2Supported) {
			// Map from the [-1000, 1000] metering space to sensor pixels
			rectF.left = MathUtils.clamp((rectF.left + 1000.0F) / 2000.0F * this$0.mSensorWidth, 0, this$0.mSensorWidth - 1);
			rectF.right = MathUtils.clamp((rectF.right + 1000.0F) / 2000.0F * this$0.mSensorWidth, 0, this$0.mSensorWidth - 1);
			rectF.top = MathUtils.clamp((rectF.top + 1000.0F) / 2000.0F * this$0.mSensorHeight, 0, this$0.mSensorHeight - 1);
			rectF.bottom = MathUtils.clamp((rectF.bottom + 1000.0F) / 2000.0F * this$0.mSensorHeight, 0, this$0.mSensorHeight - 1);
			// The front camera flips both axes and the back camera flips only horizontally.
			// Swapping the edges keeps left at most right.
			if (this$0.mFrontCamera) {
				float left1 = this$0.mSensorWidth - 1 - rectF.right;
				float right = this$0.mSensorWidth - 1 - rectF.left;
				float top1 = this$0.mSensorHeight - 1 - rectF.bottom;
				float bottom = this$0.mSensorHeight - 1 - rectF.top;
				rectF.left = left1;
				rectF.right = right;
				rectF.top = top1;
				rectF.bottom = bottom;
			} else {
				float left1 = this$0.mSensorWidth - 1 - rectF.right;
				float right = this$0.mSensorWidth - 1 - rectF.left;
				rectF.left = left1;
				rectF.right = right;
			}
		} else {
			// In the [-1000, 1000] space, mirroring is negation. Only the front camera needs it
			// there.
			if (this$0.mFrontCamera) {
				float left1 = -rectF.right;
				float right = -rectF.left;
				rectF.left = left1;
				rectF.right = right;
				float top1 = -rectF.bottom;
				float bottom = -rectF.top;
				rectF.top = top1;
				rectF.bottom = bottom;
			}
		}
		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	public void setMeteringAndFocusArea(Rect meteringRect, Rect focusRect) {
		// The camera may be changed from other threads, so every access happens under cameraLock.
		this$0.cameraLock.lock();
		try {
			if (this$0.mCameraSupportsMeteringArea) {
				if (this$0.mCamera != null) {
					this$0.mCamera.setMeteringArea(meteringRect);
				}

				if (this$0.mHandler != null) {
					this$0.mHandler.removeCallbacks(this$0.mResetMeteringAreaTask);
					// Any earlier reset is cancelled first, so the tapped metering area is reset 3
					// s after the last tap.
					this$0.mHandler.postDelayed(this$0.mResetMeteringAreaTask, 3000L);
				}
			}
			if (this$0.mCamera != null && this$0.mCameraSupportsFocusArea && this$0.mCameraSupportsAutoFocus) {
				this$0.mCamera.setFocusArea(focusRect);
			}

			// The auto-focus callback is installed only on the non-Camera2 path.
			if (this$0.mCameraSupportsFocusArea && this$0.mCameraSupportsAutoFocus && !this$0.isCamera2Supported) {
				final ICamera.AutoFocusCallback cb = new ICamera.AutoFocusCallback();
				cb.setAutoFocusCallback(this$0.mFocusOnTouchCallback);
				if (this$0.mCamera != null) {
					this$0.mCamera.setAutoFocusCallback(cb);
				}
			}
		} finally {
			this$0.cameraLock.unlock();
		}
	}
}
