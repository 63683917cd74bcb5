package com.ralbevan.mobile.videosdk;

/**
 * Maps the enum ordinal to the switch case. An unknown constant is ignored, so its slot stays 0.
 */
public class YYVideo$16 {
	public static final int[] $SwitchMap$com$polly$mobile$videosdk$LorleliaVideoFrameFormat = new int[LorleliaVideoFrameFormat.values().length];

	static {
		try {
			$SwitchMap$com$polly$mobile$videosdk$LorleliaVideoFrameFormat[LorleliaVideoFrameFormat.I420.ordinal()] = 1;
		} catch (NoSuchFieldError error) {
		}
		try {
			$SwitchMap$com$polly$mobile$videosdk$LorleliaVideoFrameFormat[LorleliaVideoFrameFormat.RGBA32.ordinal()] = 2;
		} catch (NoSuchFieldError error) {
		}
	}
}
