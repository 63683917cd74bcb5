/*
 * Subclass of MediaCodecDecoder2 whose only member is a native setJniObject override.
 */
package com.ralbevan.mobile.codec;

public class MediaCodecDecoder2ForLocalPlayer extends MediaCodecDecoder2 {
    @Override
    public native void setJniObject();
}
