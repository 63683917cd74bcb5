/*
 * Subclass of MediaCodecDecoder2 with a native setJniObject; its constructor passes the HwDecoder,
 * null and the fixed string "yyvideo" to the parent constructor.
 */
package com.ralbevan.mobile.codec;

import media.decoder.CodecEntry;
import media.decoder.HwDecoder;

public class MediaCodecDecoder2ForYyvideo extends MediaCodecDecoder2 {
    public MediaCodecDecoder2ForYyvideo(HwDecoder hwDecoder, CodecEntry[] codecEntryArr) {
        super(hwDecoder, null, "yyvideo");
    }

    @Override
    public native void setJniObject();
}
