/*
 * Static wrappers over native image routines for raw YUV byte buffers. They flip and mirror YV12
 * data, convert between the YV12, NV21 and YUV420p layouts, convert RGBA into a separate YUV420p
 * buffer and scale YUV420p frames. Each public method forwards its arguments unchanged to a native
 * method. Methods that take one array and return nothing can only pass a result back by writing it
 * into that array.
 */
package com.ralbevan.mobile.videosdk;

public class VideoTransform {
    public static native void nativeUpsideDownYv12(byte[] data, int width, int height);

    public static native void nativeConvertMirroredImageYv12(byte[] data, int width, int height);

    public static native void nativeConvertNv21toYuv420p(byte[] data, int width, int height);

    public static native void nativeConvertYv12toNv21(byte[] data, int width, int height);

    public static native void nativeConvertYuv420ptoNv21(byte[] data, int width, int height);

    public static native void nativeConvertYuvRGBAto420p(byte[] rgba, byte[] yuv, int width, int height, boolean isMirrored, int rotation);
    public static native boolean nativeScaleYuv420p(byte[] src, int srcWidth, int srcHeight,byte[] dst, int dstWidth,  int dstHeight);

    /**
     * Has no wrapper and is called directly. It takes a source rectangle given by its left, top,
     * right and bottom edges, plus a destination buffer of dstWidth by dstHeight.
     */
    public static native void scale(byte[] srcData, int srcLeft, int srcTop,int srcRight, int srcBottom,
                                    byte[] dstData, int dstWidth,  int dstHeight);

    public static void upsideDownYv12(byte[] data, int width, int height) {
        nativeUpsideDownYv12(data, width, height);
    }

    public static void convertMirroredImageYv12(byte[] data, int width, int height) {
        nativeConvertMirroredImageYv12(data,width,height);
    }

    public static void convertNv21toYuv420p(byte[] data, int width, int height) {
        nativeConvertNv21toYuv420p(data, width, height);
    }

    public static void convertYv12toNv21(byte[] data, int width, int height) {
        nativeConvertYv12toNv21(data, width, height);
    }

    public static void convert420ptoNv21(byte[] data, int width, int height) {
        nativeConvertYuv420ptoNv21(data,width,height);
    }

    /**
     * rgba is the source and yuv the destination. isMirrored and rotation are passed to the native
     * method unchanged.
     */
    public static void convertRGBAto420p(byte[] rgba,byte[] yuv,int width,int height,boolean isMirrored,int rotation) {
        nativeConvertYuvRGBAto420p(rgba,yuv,width,height,isMirrored,rotation);
    }

    /**
     * Returns the native method's boolean result unchanged.
     */
    public static boolean scaleYuv420p(byte[] src,int srcWidth,int srcHeight,byte[] dst,int dstWidth,int dstHeight) {
        return nativeScaleYuv420p(src,srcWidth,srcHeight,dst,dstWidth,dstHeight);
    }
}
