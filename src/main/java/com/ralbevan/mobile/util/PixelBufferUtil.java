/*
 * Declares native entry points that load and check OpenGL ES 3, read a pixel region and copy
 * pixels into a byte array.
 */
package com.ralbevan.mobile.util;

public class PixelBufferUtil {
    public PixelBufferUtil() {
    }

    public static native boolean loadGLESv3();

    public static native boolean isGLESv3Loaded();

    public static native void readPixels(int x, int y, int width, int height, int format, int type);

    public static native boolean copyPixels(byte[] dst, int length);
}
