/*
 * Sends confirmed single taps and double taps on the preview to the shared PreviewTouchListener,
 * which sets focus and metering at the tap point.
 */
package com.ralbevan.mobile.videosdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PreviewFocusListener implements GestureDetector.OnDoubleTapListener {
	
	public final PreviewTouchListener touchListener;

	public PreviewFocusListener(PreviewTouchListener touch) {
		this.touchListener = touch;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent evt) {
		touchListener.setFocusAndMeteringAreaByTap(evt.getX(), evt.getY());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent evt) {
		touchListener.setFocusAndMeteringAreaByTap(evt.getX(), evt.getY());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent evt) {
		// Events inside a double tap are consumed with no action.
		return true;
	}
}
