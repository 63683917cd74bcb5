/*
 * Pixel layouts a LorleliaVideoFrameParam can carry; its parcel form stores the ordinal.
 */
package com.ralbevan.mobile.videosdk;

public enum LorleliaVideoFrameFormat {
    I420, // YUV420P
    RGBA32, // RGBA按每32bit
}
