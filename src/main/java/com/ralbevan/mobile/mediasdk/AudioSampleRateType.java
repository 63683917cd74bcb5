package com.ralbevan.mobile.mediasdk;

/**
 * Three sample-rate choices used by LiveTranscoding, named as constants with no fields.
 */
public enum AudioSampleRateType {
    TYPE_32000,
    TYPE_44100,
    TYPE_48000

}
