package com.ralbevan.mobile.videosdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Single and double taps both set focus and metering at the tap point.
 */
public class YYVideo$11$2 implements GestureDetector.OnDoubleTapListener {
	
	public final YYVideo$11 this$1;

	public YYVideo$11$2(YYVideo$11 touch) {
		this.this$1 = touch;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent evt) {
		this$1.setFocusAndMeteringAreaByTap(evt.getX(), evt.getY());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent evt) {
		this$1.setFocusAndMeteringAreaByTap(evt.getX(), evt.getY());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent evt) {
		return true;
	}
}
