/*
 * Immutable snapshot of local video sending statistics: sent and encoded bitrates, frame rates,
 * encoded frame size, transmit packet loss and capture frame rate. The constructor fixes all eight
 * values. They are exposed both as public final fields and through getters, and toString prints
 * them.
 */
package com.ralbevan.mobile.videosdk;

public final class LocalVideoStats {

    public final int mSentBitrate;
    public final int mSentFrameRate;
    public final int mEncoderOutputFrameRate;
    public final int mEncodedBitrate;
    public final int mEncodedFrameWidth;
    public final int mEncodedFrameHeight;
    public final int mTxPacketLossRate;
    public final int mCaptureFrameRate;

    /**
     * Arguments are stored in parameter order. All eight are ints, so swapping two arguments still
     * compiles, and callers must follow this exact order.
     */
    public LocalVideoStats(int mSentBitrate, int mSentFrameRate, int mEncoderOutputFrameRate, int mEncodedBitrate, int mEncodedFrameWidth, int mEncodedFrameHeight, int mTxPacketLossRate, int mCaptureFrameRate) {
        this.mSentBitrate = mSentBitrate;
        this.mSentFrameRate = mSentFrameRate;
        this.mEncoderOutputFrameRate = mEncoderOutputFrameRate;
        this.mEncodedBitrate = mEncodedBitrate;
        this.mEncodedFrameWidth = mEncodedFrameWidth;
        this.mEncodedFrameHeight = mEncodedFrameHeight;
        this.mTxPacketLossRate = mTxPacketLossRate;
        this.mCaptureFrameRate = mCaptureFrameRate;
    }


    public int getSentBitrate() {
        return mSentBitrate;
    }


    public int getSentFrameRate() {
        return mSentFrameRate;
    }


    public int getEncoderOutputFrameRate() {
        return mEncoderOutputFrameRate;
    }


    public int getEncodedBitrate() {
        return mEncodedBitrate;
    }


    public int getEncodedFrameWidth() {
        return mEncodedFrameWidth;
    }


    public int getEncodedFrameHeight() {
        return mEncodedFrameHeight;
    }


    public int getTxPacketLossRate() {
        return mTxPacketLossRate;
    }


    public int getCaptureFrameRate() {
        return mCaptureFrameRate;
    }

    /**
     * Emits the fields in declaration order as comma-separated name=value pairs inside braces, for
     * example LocalVideoStats{mSentBitrate=500,mSentFrameRate=15,...}.
     */
    @Override
    public String toString() {
        return "LocalVideoStats{" +
                "mSentBitrate=" + mSentBitrate +
                ",mSentFrameRate=" + mSentFrameRate +
                ",mEncoderOutputFrameRate=" + mEncoderOutputFrameRate +
                ",mEncodedBitrate=" + mEncodedBitrate +
                ",mEncodedFrameWidth=" + mEncodedFrameWidth +
                ",mEncodedFrameHeight=" + mEncodedFrameHeight +
                ",mTxPacketLossRate=" + mTxPacketLossRate +
                ",mCaptureFrameRate=" + mCaptureFrameRate +
                "}";
    }
}
