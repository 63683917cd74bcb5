/*
 * Applies live pinch zoom through PreviewTouchListener and saves the final factor into the video's
 * scale when the pinch ends.
 */
package com.ralbevan.mobile.videosdk;

import android.view.ScaleGestureDetector;

public class PreviewZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
	public final PreviewTouchListener touchListener;
	
	public PreviewZoomListener(PreviewTouchListener touch) {
		this.touchListener = touch;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
        touchListener.zoomByScaleFacotr(detector.getScaleFactor());
        // Returning false makes the detector keep accumulating, so each factor is relative to the
        // pinch's start.
        return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
        YYVideo video = touchListener.video;
        video.mScale *= detector.getScaleFactor();
        video.mScale = MathUtils.clamp(video.mScale, 1.0F, video.mMaxScale);
	}
}
