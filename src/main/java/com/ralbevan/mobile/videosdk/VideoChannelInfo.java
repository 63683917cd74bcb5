/*
 * Immutable holder for a single join-channel time in milliseconds, used as the argument of
 * VideoCrossPlatformApi.preSetJoinChannelInfo and printed by toString.
 */
package com.ralbevan.mobile.videosdk;

public final class VideoChannelInfo {
    public final long mJoinchannelMillisecond;

    public VideoChannelInfo(
            long JoinchannelMillisecond) {
        this.mJoinchannelMillisecond = JoinchannelMillisecond;
    }

    public long getJoinchannelMillisecond() {
        return mJoinchannelMillisecond;
    }

    @Override
    public String toString() {
        return "VideoChannelInfo{" +
                "mJoinchannelMillisecond=" + mJoinchannelMillisecond +
                '}';
    }
}
