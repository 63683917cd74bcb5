package com.ralbevan.mobile.mediasdk;

/**
 * Three AAC profile choices used by LiveTranscoding, with no fields or methods.
 */
public enum  AudioCodecProfileType {
    LC_AAC,
    HE_AAC,
    HE_V2_AAC
}
