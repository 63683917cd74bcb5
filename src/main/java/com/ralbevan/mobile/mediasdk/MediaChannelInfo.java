/*
 * Immutable wrapper around one long timestamp for joining a channel, readable through its getter
 * or toString.
 */
package com.ralbevan.mobile.mediasdk;

public final class MediaChannelInfo {

    /**
     * 开启音视频频道时的时间戳信息
     */
    public final long mJoinchannelMillisecond;

    /**
     * Stores the long exactly as passed, with no unit conversion.
     */
    public MediaChannelInfo(long joinchannelMillisecond) {
        mJoinchannelMillisecond = joinchannelMillisecond;
    }

    /**
     * 获取开启音视频频道时的时间戳信息
     */
    public long getJoinchannelMillisecond() {
        return mJoinchannelMillisecond;
    }

    @Override
    public String toString() {
        return "MediaChannelInfo{" +
                "mJoinchannelMillisecond=" + mJoinchannelMillisecond +
                '}';
    }
}
