package com.ralbevan.mobile.videosdk;

/**
 * Clamps values into a closed range, for the zoom and tap-area arithmetic of the touch handlers.
 */
public class MathUtils {

    /**
     * If min exceeds max, values below min give min and every other value gives max.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
