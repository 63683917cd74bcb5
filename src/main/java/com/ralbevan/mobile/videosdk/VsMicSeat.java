/*
 * Holds one seat's state (user id, seat number, video and audio mute flags, timestamp, extra info
 * and channel name) in final fields and moves it across a Parcel; VsEnableMicRes and VsMicSeats
 * carry lists of these. writeToParcel and the Parcel constructor must agree on the order: long,
 * int, two bytes, int, then two strings.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class VsMicSeat implements Parcelable {
    public VsMicSeat(long uid, int micNum, boolean videoMuted, boolean audioMuted,
              int timestamp, String extraInfo, String channelName) {
        mUid = uid;
        mMicNum = micNum;
        mVideoMuted = videoMuted;
        mAudioMuted = audioMuted;
        mTimestamp = timestamp;
        mExtraInfo = extraInfo;
        mChannelName = channelName;
    }

    public VsMicSeat(Parcel in) {
        mUid = in.readLong();
        mMicNum = in.readInt();
        // Any non-zero byte reads back as true, matching the 1 or 0 written for each flag.
        mVideoMuted = in.readByte() != 0;
        mAudioMuted = in.readByte() != 0;
        mTimestamp = in.readInt();
        // Strings written as null come back as null.
        mExtraInfo = in.readString();
        mChannelName = in.readString();
    }

    /**
     * 获取这个麦位对应的uid.
     */
    public long getUid() {
        return mUid;
    }

    /**
     * 获取这个麦位的编号.
     */
    public int getMicNum() {
        return mMicNum;
    }

    /**
     * 获取该用户在这个麦位上状态信息中的视频开关.
     */
    public boolean getVideoMuted() {
        return mVideoMuted;
    }

    /**
     * 获取该用户在这个麦位上状态信息中的音频开关.
     */
    public boolean getAudioMuted() {
        return mAudioMuted;
    }

    /**
     * 获取时间戳.
     */
    public int getTimestamp() {
        return mTimestamp;
    }

    /**
     * 获取额外信息.
     */
    public String getExtraInfo() { return mExtraInfo; }

    /**
     * Channel name given at construction or read from the parcel; no null check is made.
     */
    public String getChannelName() {
        return mChannelName;
    }

    @Override
    public String toString() {
        // Fields are listed in declaration order for logging.
        return new StringBuilder()
                .append("VsMicSeat{")
                .append("mUid=").append(mUid)
                .append(",mMicNum=").append(mMicNum)
                .append(",mVideoMuted=").append(mVideoMuted)
                .append(",mAudioMuted=").append(mAudioMuted)
                .append(",mTimestamp=").append(mTimestamp)
                .append(",mExtraInfo=").append(mExtraInfo)
                .append(",mChannelName=").append(mChannelName)
                .append("}")
                .toString();
    }

    public static final Parcelable.Creator<VsMicSeat> CREATOR =
            new Parcelable.Creator<VsMicSeat>() {
                public VsMicSeat createFromParcel(Parcel in) {
                    return new VsMicSeat(in);
                }

                // Returns an array of nulls for the framework to fill.
                public VsMicSeat[] newArray(int size) {
                    return new VsMicSeat[size];
                }
            };

    @Override
    public int describeContents() {
        // Zero, since no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Flags are ignored; changing this order without changing the Parcel constructor breaks
        // decoding.
        out.writeLong(mUid);
        out.writeInt(mMicNum);
        out.writeByte((byte) (mVideoMuted ? 1 : 0));
        out.writeByte((byte) (mAudioMuted ? 1 : 0));
        out.writeInt(mTimestamp);
        out.writeString(mExtraInfo);
        out.writeString(mChannelName);
    }

    public final long mUid;
    public final int mMicNum;
    public final boolean mVideoMuted;
    public final boolean mAudioMuted;
    public final int mTimestamp;
    public final String mExtraInfo;
    public final String mChannelName;
}
