/*
 * Turns touches on the video's preview view into camera zoom and tap-to-focus. onTouch feeds each
 * event to a pinch detector reporting to PreviewZoomListener and a tap detector reporting to
 * PreviewFocusListener, which call back into zoomByScaleFacotr and setFocusAndMeteringAreaByTap.
 * Each tap becomes a metering rect and a focus rect from calculateTapArea, applied to the camera
 * while the video's cameraLock is held.
 */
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
public class PreviewTouchListener implements View.OnTouchListener {

	public ScaleGestureDetector zoomingDetector;
	public GestureDetector fmDetector;
	public final YYVideo video;
	
	public PreviewTouchListener(YYVideo yyVideo) {
		this.video = yyVideo;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean onTouch(View v, MotionEvent event) {
		// Events from any view other than mShowView are logged and left unconsumed.
		if (v != video.mShowView) {
			Logger.logWarn("YYVideo", "wrong view v=" + v + ", mShowView=" + video.mShowView);
			return false;
		}
		if (zoomingDetector == null) {
			zoomingDetector = new ScaleGestureDetector(video.mContext, new PreviewZoomListener(this));
		}
		if (fmDetector == null) {
			fmDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
			fmDetector.setOnDoubleTapListener(new PreviewFocusListener(this));
		}

		zoomingDetector.onTouchEvent(event);
		fmDetector.onTouchEvent(event);
		return true;
	}

	public void zoomByScaleFacotr(float scaleFactor) {
		// Multiplies the scale kept from earlier pinches by this gesture's factor, clamps it to
		// [1, mMaxScale] and turns it into a zoom index: mScale 1.0, factor 2.0 and mZoomRatio 10
		// give 10, which is then clamped to [1, mMaxZoom].
		scaleFactor = MathUtils.clamp(video.mScale * scaleFactor, 1.0F, video.mMaxScale);
		// Transfer scaleFactor to zoom index
		int zoom = (int) ((scaleFactor - 1) * video.mZoomRatio);
		// zoom index should be at least 1:
		zoom = MathUtils.clamp(zoom, 1, video.mMaxZoom);
		if (video.mCamera != null) {
			video.mCamera.setZoom(zoom);
		}
	}

	public void setFocusAndMeteringAreaByTap(float x, float y) {
		// The tap is offset by the preview margins; metering uses coefficient 1.5, a larger box
		// than the focus box at 1.
		final Rect r = calculateTapArea(video.mLeftMargin + x, video.mTopMargin + y, 1.5F);
		final Rect r2 = calculateTapArea(video.mLeftMargin + x, video.mTopMargin + y, 1);
		setMeteringAndFocusArea(r, r2);
	}

	public Rect calculateTapArea(float x, float y, float coefficient) {
		if (video.mMatrix == null) {
			video.mMatrix = new Matrix();
			video.initPointTransform(video.transformMatrix, video.mShowView.getWidth(), video.mShowView.getHeight());
		}

		// Box sides are a tenth of the view size times the coefficient: a 1080x1920 view with
		// coefficient 1.5 gives 162x288.
		int areaSize = (int) (video.mViewWidth * coefficient / 10);
		int areaSize2 = (int) (video.mViewHeight * coefficient / 10);

		// The box is clamped to stay inside the scaled preview before the matrix maps it.
		int left = MathUtils.clamp((int)x - areaSize /2, 0, video.mScaledPreviewWidth - areaSize);
		int top = MathUtils.clamp((int) y - areaSize2 / 2, 0, video.mScaledPreviewHeight - areaSize2);
		RectF rectF =  new RectF(left, top, left + areaSize, top + areaSize2);
		video.mMatrix.mapRect(rectF);
		// On the Camera2 path each edge is scaled to sensor pixels: left -500 with mSensorWidth
		// 4000 gives 500/2000*4000 = 1000, and results are clamped to [0, size-1].
		if (video.isCamera2Supported) {
			// Map from the [-1000, 1000] metering space to sensor pixels
			rectF.left = MathUtils.clamp((rectF.left + 1000.0F) / 2000.0F * video.mSensorWidth, 0, video.mSensorWidth - 1);
			rectF.right = MathUtils.clamp((rectF.right + 1000.0F) / 2000.0F * video.mSensorWidth, 0, video.mSensorWidth - 1);
			rectF.top = MathUtils.clamp((rectF.top + 1000.0F) / 2000.0F * video.mSensorHeight, 0, video.mSensorHeight - 1);
			rectF.bottom = MathUtils.clamp((rectF.bottom + 1000.0F) / 2000.0F * video.mSensorHeight, 0, video.mSensorHeight - 1);
			// The front camera flips the box on both sensor axes, the back camera only
			// horizontally; edges are swapped so left stays at or below right.
			if (video.mFrontCamera) {
				float left1 = video.mSensorWidth - 1 - rectF.right;
				float right = video.mSensorWidth - 1 - rectF.left;
				float top1 = video.mSensorHeight - 1 - rectF.bottom;
				float bottom = video.mSensorHeight - 1 - rectF.top;
				rectF.left = left1;
				rectF.right = right;
				rectF.top = top1;
				rectF.bottom = bottom;
			} else {
				float left1 = video.mSensorWidth - 1 - rectF.right;
				float right = video.mSensorWidth - 1 - rectF.left;
				rectF.left = left1;
				rectF.right = right;
			}
		} else {
			// In the other branch only the front camera is mirrored, by negating both axes around
			// zero.
			if (video.mFrontCamera) {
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
		// Camera changes happen under cameraLock, released in finally even if a camera call
		// throws.
		video.cameraLock.lock();
		try {
			if (video.mCameraSupportsMeteringArea) {
				if (video.mCamera != null) {
					video.mCamera.setMeteringArea(meteringRect);
				}

				if (video.mHandler != null) {
					// The pending reset is removed first, so each tap restarts the 3000 ms delay
					// before mResetMeteringAreaTask runs.
					video.mHandler.removeCallbacks(video.mResetMeteringAreaTask);
					video.mHandler.postDelayed(video.mResetMeteringAreaTask, 3000L);
				}
			}
			if (video.mCamera != null && video.mCameraSupportsFocusArea && video.mCameraSupportsAutoFocus) {
				video.mCamera.setFocusArea(focusRect);
			}

			// The autofocus callback is set only off the Camera2 path and only when focus areas
			// and autofocus are both supported.
			if (video.mCameraSupportsFocusArea && video.mCameraSupportsAutoFocus && !video.isCamera2Supported) {
				final ICamera.AutoFocusCallback cb = new ICamera.AutoFocusCallback();
				cb.setAutoFocusCallback(video.mFocusOnTouchCallback);
				if (video.mCamera != null) {
					video.mCamera.setAutoFocusCallback(cb);
				}
			}
		} finally {
			video.cameraLock.unlock();
		}
	}
}
