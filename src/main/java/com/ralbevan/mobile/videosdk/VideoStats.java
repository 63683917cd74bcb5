/*
 * Immutable snapshot of fifteen integer video statistics: send, encode, capture and receive rates,
 * encoded frame size, packet loss, byte counts, delay and total duration. Every value is set once
 * through the constructor and exposed through getters and a one-line toString. Nothing here
 * computes or validates a value; each field holds exactly what its creator passed in.
 */
package com.ralbevan.mobile.videosdk;

public final class VideoStats {
    public final int mSentBitrate;
    public final int mSentFrameRate;
    public final int mEncoderOutputFrameRate;
    public final int mEncodedBitrate;
    public final int mEncodedFrameWidth;
    public final int mEncodedFrameHeight;
    /**
     * Loss rates are stored as given with no range check, so their scale is whatever the producer
     * used.
     */
    public final int mTxPacketLossRate;
    public final int mCaptureFrameRate;
    public final int mTotalDuration;
    /**
     * Byte counters are int, so each can hold at most 2147483647.
     */
    public final int mTxVideoBytes;
    public final int mRxVideoBytes;
    public final int mTxVideoBitrate;
    public final int mRxVideoBitrate;
    public final int mLastmileDelay;
    public final int mRxPacketLossRate;

    /**
     * Takes all fifteen values by position, in the same order as the fields. Because every
     * parameter is an int, swapping two arguments such as width and height still compiles and
     * stores each value in the other field.
     */
    public VideoStats(
            int sentBitrate,
            int sentFrameRate,
            int encoderOutputFrameRate,
            int encodedBitrate,
            int encodedFrameWidth,
            int encodedFrameHeight,
            int txPacketLossRate,
            int captureFrameRate,
            int totalDuration,
            int txVideoBytes,
            int rxVideoBytes,
            int txVideoBitrate,
            int rxVideoBitrate,
            int lastmileDelay,
            int rxPacketLossRate) {
        this.mSentBitrate = sentBitrate;
        this.mSentFrameRate = sentFrameRate;
        this.mEncoderOutputFrameRate = encoderOutputFrameRate;
        this.mEncodedBitrate = encodedBitrate;
        this.mEncodedFrameWidth = encodedFrameWidth;
        this.mEncodedFrameHeight = encodedFrameHeight;
        this.mTxPacketLossRate = txPacketLossRate;
        this.mCaptureFrameRate = captureFrameRate;
        this.mTotalDuration = totalDuration;
        this.mTxVideoBytes = txVideoBytes;
        this.mRxVideoBytes = rxVideoBytes;
        this.mTxVideoBitrate = txVideoBitrate;
        this.mRxVideoBitrate = rxVideoBitrate;
        this.mLastmileDelay = lastmileDelay;
        this.mRxPacketLossRate = rxPacketLossRate;
    }

    /**
     * Each getter returns its final field unchanged. The fields are also public, so they can be
     * read directly.
     */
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

    public int getTotalDuration() {
        return mTotalDuration;
    }

    public int getTxVideoBytes() {
        return mTxVideoBytes;
    }

    public int getRxVideoBytes() {
        return mRxVideoBytes;
    }

    public int getTxVideoBitrate() {
        return mTxVideoBitrate;
    }

    public int getRxVideoBitrate() {
        return mRxVideoBitrate;
    }

    public int getLastmileDelay() {
        return mLastmileDelay;
    }

    public int getRxPacketLossRate() {
        return mRxPacketLossRate;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order, separated by commas with no spaces, for example
        // starting with VideoStats{mSentBitrate=800,mSentFrameRate=15, and ending with a closing
        // brace.
        return "VideoStats{" +
                "mSentBitrate=" + mSentBitrate +
                ",mSentFrameRate=" + mSentFrameRate +
                ",mEncoderOutputFrameRate=" + mEncoderOutputFrameRate +
                ",mEncodedBitrate=" + mEncodedBitrate +
                ",mEncodedFrameWidth=" + mEncodedFrameWidth +
                ",mEncodedFrameHeight=" + mEncodedFrameHeight +
                ",mTxPacketLossRate=" + mTxPacketLossRate +
                ",mCaptureFrameRate=" + mCaptureFrameRate +
                ",mTotalDuration=" + mTotalDuration +
                ",mTxVideoBytes=" + mTxVideoBytes +
                ",mRxVideoBytes=" + mRxVideoBytes +
                ",mTxVideoBitrate=" + mTxVideoBitrate +
                ",mRxVideoBitrate=" + mRxVideoBitrate +
                ",mLastmileDelay=" + mLastmileDelay +
                ",mRxPacketLossRate=" + mRxPacketLossRate +
                "}";
    }
}
