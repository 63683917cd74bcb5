/*
 * Immutable pair of outgoing audio bitrate and send-side packet loss, stored as given and read
 * through getters or toString.
 */
package com.ralbevan.mobile.mediasdk;

public final class LocalAudioStats {
    /**
     * 推流音频码率
     */
    public final int  mSentBitrate;

    /**
     * 丢包率
     */
    public final int  mTxPacketLossRate;


    /**
     * Assigns both values with no range checks.
     */
    public LocalAudioStats(int sentBitrate, int txPacketLossRate) {
        mSentBitrate = sentBitrate;
        mTxPacketLossRate = txPacketLossRate;
    }

    /**
     * 获取推流音频码率
     */
    public int getSentBitrate() {
        return mSentBitrate;
    }

    /**
     * 获取丢包率
     */
    public int getTxPacketLossRate() {
        return mTxPacketLossRate;
    }

    @Override
    public String toString() {
        // Prints both fields with no spaces, for example
        // LocalAudioStats{mSentBitrate=32,mTxPacketLossRate=0}.
        return "LocalAudioStats{" +
                "mSentBitrate=" + mSentBitrate +
                ',' + "mTxPacketLossRate=" + mTxPacketLossRate +
                '}';
    }

}
