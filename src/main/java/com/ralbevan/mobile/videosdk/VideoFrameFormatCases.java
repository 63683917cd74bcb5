/*
 * Maps LorleliaVideoFrameFormat ordinals to case numbers: I420 gives 1, RGBA32 gives 2, and any
 * other format 0; a constant missing at run time is skipped.
 */
package com.ralbevan.mobile.videosdk;

public class VideoFrameFormatCases {
	public static final int[] CASE_BY_ORDINAL = new int[LorleliaVideoFrameFormat.values().length];

	static {
		try {
			CASE_BY_ORDINAL[LorleliaVideoFrameFormat.I420.ordinal()] = 1;
		} catch (NoSuchFieldError error) {
		}
		try {
			CASE_BY_ORDINAL[LorleliaVideoFrameFormat.RGBA32.ordinal()] = 2;
		} catch (NoSuchFieldError error) {
		}
	}
}
