/*
 * Immutable snapshot of eight audio call statistics, each an int set once in the constructor and
 * read back through a getter or toString. Nothing is computed, converted or validated, so the
 * values and their units are exactly what the caller supplied.
 */
package com.ralbevan.mobile.mediasdk;

/**
 * Final, and every field is public final, so reading a field directly and calling its getter give
 * the same value.
 */
public final class AudioStats {
    /**
     * 通话总时长
     */
    public final int mTotalDuration;
    /**
     * 发送的字节数
     */
    public final int mTxAudioBytes;
    /**
     * 接收的字节数
     */
    public final int mRxAudioBytes;

    /**
     * 上行音频发送比特率
     */
    public final int mTxAudioBitrate;
    /**
     * 下行音频接收比特率
     */
    public final int mRxAudioBitrate;
    /**
     * 最后一次连麦端到端延时
     */
    public final int mLastmileDelay;

    /**
     * 发包丢包率
     */
    public final int mTxPacketLossRate;

    /**
     * 收包丢包率
     */
    public final int mRxPacketLossRate;

    /**
     * All eight parameters are ints, so swapping two arguments still compiles; keep the call order
     * matching this signature.
     */
    public AudioStats(int totalDuration, int txAudioBytes, int rxAudioBytes, int txAudioBitrate,
                      int rxAudioBitrate, int lastmileDelay, int txPacketLossRate, int rxPacketLossRate) {
        mTotalDuration = totalDuration;
        mTxAudioBytes = txAudioBytes;
        mRxAudioBytes = rxAudioBytes;

        mTxAudioBitrate = txAudioBitrate;
        mRxAudioBitrate = rxAudioBitrate;
        mLastmileDelay = lastmileDelay;

        mTxPacketLossRate = txPacketLossRate;
        mRxPacketLossRate = rxPacketLossRate;
    }

    /**
     * 获取通话总时长
     */
    public int getTotalDuration() {
        return mTotalDuration;
    }

    /**
     * 获取发送的字节数
     */
    public int getTxAudioBytes() {
        return mTxAudioBytes;
    }

    /**
     * 获取接收的字节数
     */
    public int getRxAudioBytes() {
        return mRxAudioBytes;
    }

    /**
     * 获取上行音频发送比特率
     */
    public int getTxAudioBitrate() {
        return mTxAudioBitrate;
    }

    /**
     * 获取下行音频接收比特率
     */
    public int getRxAudioBitrate() {
        return mRxAudioBitrate;
    }

    /**
     * 获取最后一次连麦端到端延时
     */
    public int getLastmileDelay() {
        return mLastmileDelay;
    }

    /**
     * 获取发包丢包率
     */
    public int getTxPacketLossRate() {
        return mTxPacketLossRate;
    }

    /**
     * 获取收包丢包率
     */
    public int getRxPacketLossRate() {
        return mRxPacketLossRate;
    }

    @Override
    public String toString() {
        // Produces one line with no spaces, for example
        // AudioStats{mTotalDuration=60,mTxAudioBytes=1200,...}, listing fields in declaration
        // order.
        return "AudioStats{" +
                "mTotalDuration=" + mTotalDuration +
                ',' + "mTxAudioBytes=" + mTxAudioBytes +
                ',' + "mRxAudioBytes=" + mRxAudioBytes +
                ',' + "mTxAudioBitrate=" + mTxAudioBitrate +
                ',' + "mRxAudioBitrate=" + mRxAudioBitrate +
                ',' + "mLastmileDelay=" + mLastmileDelay +
                ',' + "mTxPacketLossRate=" + mTxPacketLossRate +
                ',' + "mRxPacketLossRate=" + mRxPacketLossRate +
                '}';
    }
}
