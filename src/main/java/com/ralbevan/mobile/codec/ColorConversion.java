/*
 * Declares one native method, convert2Yuv420p, which takes a format code, input and output
 * ByteBuffers, sizes, stride, rotation and slice height. It also builds a list of eight integer
 * format codes once, when the class loads.
 */
package com.ralbevan.mobile.codec;

import android.annotation.TargetApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@TargetApi(16)
public class ColorConversion {
    public static final ArrayList<Integer> colorFormats;

    public static native int convert2Yuv420p(int format, ByteBuffer input, int width, ByteBuffer output, int outputSize, int stride, int rotation, int w, int h, int sliceHeight);

    static {
        // The list keeps insertion order, so iteration and indexed reads see these eight codes
        // exactly as added; it is a public, mutable ArrayList.
        colorFormats = new ArrayList<>();
        colorFormats.add(Integer.valueOf(2130706688));
        colorFormats.add(Integer.valueOf(2141391872));
        colorFormats.add(Integer.valueOf(21));
        colorFormats.add(Integer.valueOf(19));
        colorFormats.add(Integer.valueOf(39));
        colorFormats.add(Integer.valueOf(20));
        colorFormats.add(Integer.valueOf(2141391875));
        colorFormats.add(Integer.valueOf(2141391876));
    }
}
