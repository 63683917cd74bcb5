/*
 * Declares static native routines that work on caller-supplied frame buffers. They cover
 * strength-based image touch-up, black-probability and black-frame checks, YUV 4:2:0 to RGBA
 * conversion each way through a ByteBuffer, and 90 or 270 degree rotation from src into dst.
 */
package com.ralbevan.mobile.videosdk;

import java.nio.ByteBuffer;

public class AutoToucherWrapper {
    public static native void bigo_closeAutoToucher();

    public static native int bigo_detectBlackProb(byte[] image, int width, int height, int strdie);

    public static native void bigo_touchimageWithStrength(byte[] image, int width, int height, int strdie, int detectRange);

    public static native void bigo_yuv420ToRgba(ByteBuffer rgbaOut, byte[] yuv, int width, int height, int strdie, int rgbaStride);

    public static native void bigo_rgbaToYuv420(byte[] yuvOut, ByteBuffer rgba, int width, int height, int strdie, int rgbaStride);

    public static native void bigo_rotate90(byte[] src, byte[] dst, int width, int height);

    public static native void bigo_rotate270(byte[] src, byte[] dst, int width, int height);

    public static native boolean IsBlackFrame(byte[] imageBuf, int width, int height, int rowStride, float threshold);
}
