/*
 * Immutable holder for sixteen transcoding settings covering video size, rates, images, audio
 * format, codec profiles, colour, extra info and per-user entries. The constructor only assigns
 * fields, and each getter returns its field, so there are no defaults, checks or derived values.
 * Object fields hold the caller's references, so the map and images are shared rather than copied.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;

public final class LiveTranscoding {
    /**
     * 视频画面最终呈现宽度(像素值)
     */
    public final int mWidth;
    /**
     * 视频画面最终呈现高度(像素值)
     */
    public final int mHeight;
    /**
     * 视频编码码率
     */
    public final int mVideoBitrate;
    /**
     * 视频编码帧率
     */
    public final int mVideoFramerate;
    /**
     * 低延迟模式
     */
    public final boolean mLowLatency;
    /**
     * 视频编码gop帧间隔
     */
    public final int mVideoGop;
    /**
     * 可指定水印，不需要则不用设置
     */
    public final BigoImage mWatermark;
    /**
     * 可指定背景，不需要则不用设置
     */
    public final BigoImage mBackgroundImage;

    /**
     * 最终输出的音频sample rate，支持 32kHz、44.1kHz、48kHz
     */
    public final AudioSampleRateType mAudioSampleRate;
    /**
     * 输出的音频采样码率
     */
    public final int mAudioBitrate;
    /**
     * 音频声道数目: 1（单声道）; 2（双声道）
     */
    public final int mAudioChannels;
    /**
     * 音频编码格式，目前有 LC-AAC, HE-AAC, HE-AACv2
     */
    public final AudioCodecProfileType mAudioCodecProfile;
    /**
     * 最终上推的视频编码格式
     */
    public final VideoCodecProfileType mVideoCodecProfile;
    /**
     * 背景颜色
     */
    public final String mBackgroundColor;
    /**
     * 业务透传的额外消息
     */
    public final String mTranscodingExtraInfo;
    /**
     * 用户转码信息
     */
    public final HashMap<Long, TranscodingUser> mTranscodingUsers;

    /**
     * Several ints come in a row (width, height, bitrate, framerate), so a swapped argument
     * compiles silently; null objects are accepted as well.
     */
    public LiveTranscoding(int width, int height, int videoBitrate, int videoFramerate, boolean lowLatency,
                           int videoGop, BigoImage watermark, BigoImage backgroundImage,
                           AudioSampleRateType audioSampleRate, int audioBitrate, int audioChannels,
                           AudioCodecProfileType audioCodecProfile, VideoCodecProfileType videoCodecProfile,
                           String backgroundColor, String transcodingExtraInfo, HashMap<Long,
            TranscodingUser> transcodingUsers) {
        mWidth = width;
        mHeight = height;
        mVideoBitrate = videoBitrate;
        mVideoFramerate = videoFramerate;
        mLowLatency = lowLatency;
        mVideoGop = videoGop;
        mWatermark = watermark;
        mBackgroundImage = backgroundImage;
        mAudioSampleRate = audioSampleRate;
        mAudioBitrate = audioBitrate;
        // Stored unchecked, so any int is accepted even though the field comment lists only 1 and
        // 2.
        mAudioChannels = audioChannels;
        mAudioCodecProfile = audioCodecProfile;
        mVideoCodecProfile = videoCodecProfile;
        mBackgroundColor = backgroundColor;
        mTranscodingExtraInfo = transcodingExtraInfo;
        // Keeps the caller's HashMap itself; because the field is final only as a reference, later
        // changes to that map show through this object.
        mTranscodingUsers = transcodingUsers;
    }

    /**
     * 获取视频画面最终呈现宽度(像素值)
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * 获取视频画面最终呈现高度(像素值)
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * 获取视频编码码率
     */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * 获取视频编码帧率
     */
    public int getVideoFramerate() {
        return mVideoFramerate;
    }

    /**
     * 获取低延迟模式
     */
    public boolean getLowLatency() {
        return mLowLatency;
    }

    /**
     * 获取视频编码gop帧间隔
     */
    public int getVideoGop() {
        return mVideoGop;
    }

    /**
     * 获取可指定水印，不需要则不用设置
     */
    public BigoImage getWatermark() {
        return mWatermark;
    }

    /**
     * 获取可指定背景，不需要则不用设置
     */
    public BigoImage getBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * 获取最终输出的音频sample rate，支持 32kHz、44.1kHz、48kHz
     */
    public AudioSampleRateType getAudioSampleRate() {
        return mAudioSampleRate;
    }

    /**
     * 获取输出的音频采样码率
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * 获取音频声道数目: 1（单声道）; 2（双声道）
     */
    public int getAudioChannels() {
        return mAudioChannels;
    }

    /**
     * 获取音频编码格式，目前有 LC-AAC, HE-AAC, HE-AACv2
     */
    public AudioCodecProfileType getAudioCodecProfile() {
        return mAudioCodecProfile;
    }

    /**
     * 获取视频编码格式
     */
    public VideoCodecProfileType getVideoCodecProfile() {
        return mVideoCodecProfile;
    }

    /**
     * 获取背景颜色
     */
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * 获取业务透传的额外消息
     */
    public String getTranscodingExtraInfo() {
        return mTranscodingExtraInfo;
    }

    /**
     * 获取用户转码信息
     */
    public HashMap<Long, TranscodingUser> getTranscodingUsers() {
        // Returns the stored map itself, so changes made through it alter this object's contents.
        return mTranscodingUsers;
    }

    @Override
    public String toString() {
        // Nested values use their own toString; the map prints in HashMap form, for example
        // {7=...}.
        return "LiveTranscoding{" +
                "mWidth=" + mWidth +
                ',' + "mHeight=" + mHeight +
                ',' + "mVideoBitrate=" + mVideoBitrate +
                ',' + "mVideoFramerate=" + mVideoFramerate +
                ',' + "mLowLatency=" + mLowLatency +
                ',' + "mVideoGop=" + mVideoGop +
                ',' + "mWatermark=" + mWatermark +
                ',' + "mBackgroundImage=" + mBackgroundImage +
                ',' + "mAudioSampleRate=" + mAudioSampleRate +
                ',' + "mAudioBitrate=" + mAudioBitrate +
                ',' + "mAudioChannels=" + mAudioChannels +
                ',' + "mAudioCodecProfile=" + mAudioCodecProfile +
                ',' + "mVideoCodecProfile=" + mVideoCodecProfile +
                ',' + "mBackgroundColor=" + mBackgroundColor +
                ',' + "mTranscodingExtraInfo=" + mTranscodingExtraInfo +
                ',' + "mTranscodingUsers=" + mTranscodingUsers +
                '}';
    }

}
