/*
 * Immutable report of one RTMP push session: its id, URL, state enum and error code, all set once
 * in the constructor.
 */
package com.ralbevan.mobile.mediasdk;

public final class KAudioSdkRtmpStreamStateInfo {
    /**
     * Rtmp推流会话id
     */
    public final long mSid;

    /**
     * Rtmp推流url
     */
    public final String mRtmpUrl;

    /**
     * Rtmp推流状态
     */
    public final KMediaRtmpStreamState mState;
    /**
     * Rtmp推流错误码
     */

    public final KMediaRtmpStreamErrCode mErrCode;

    /**
     * Stores the arguments as given, with no null checks on the URL or the enums.
     */
    public KAudioSdkRtmpStreamStateInfo(long sid, String rtmpUrl, KMediaRtmpStreamState state, KMediaRtmpStreamErrCode errCode) {
        mSid = sid;
        mRtmpUrl = rtmpUrl;
        mState = state;
        mErrCode = errCode;
    }

    /**
     * 获取RTMP推流会话id
     */
    public long getSid() {
        return mSid;
    }

    /**
     * 获取RTMP推流url
     */
    public String getRtmpUrl() {
        return mRtmpUrl;
    }

    /**
     * 获取RTMP推流状态
     */
    public KMediaRtmpStreamState getState() {
        return mState;
    }

    /**
     * 获取RTMP推流错误码
     */
    public KMediaRtmpStreamErrCode getErrCode() {
        return mErrCode;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order, with no spaces after the commas.
        return "KAudioSdkRtmpStreamStateInfo{" +
                "mSid=" + mSid +
                ',' + "mRtmpUrl=" + mRtmpUrl +
                ',' + "mState=" + mState +
                ',' + "mErrCode=" + mErrCode +
                '}';
    }
}
