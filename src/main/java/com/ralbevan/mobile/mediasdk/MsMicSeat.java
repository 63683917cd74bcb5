/*
 * Describes one seat entry with a uid, a seat number, two mute flags, an int timestamp and two
 * strings, and it can be written to and read from an Android Parcel. The Parcel layout is a long,
 * an int, two bytes for the booleans, an int, then two strings, and writeToParcel and the Parcel
 * constructor must keep that order. MsEnableMicRes and MsMicSeats carry lists of these entries.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class MsMicSeat implements Parcelable {

    public final long mUid;

    public final int mMicNum;

    public final boolean mVideoMuted;

    public final boolean mAudioMuted;

    /**
     * Stored as an int rather than a long, so the parcel uses writeInt and readInt for it;
     * widening it means changing both sides.
     */
    public final int mTimestamp;

    /**
     * Strings pass through writeString and readString, which also carry null, so either string may
     * come back null.
     */
    public final String mExtraInfo;

    public final String mChannelName;

    public MsMicSeat(
            long uid,
            int micNum,
            boolean videoMuted,
            boolean audioMuted,
            int timestamp,
            String extraInfo,
            String channelName) {
        this.mUid = uid;
        this.mMicNum = micNum;
        this.mVideoMuted = videoMuted;
        this.mAudioMuted = audioMuted;
        this.mTimestamp = timestamp;
        this.mExtraInfo = extraInfo;
        this.mChannelName = channelName;
    }

    public long getUid() {
        return mUid;
    }
    public int getMicNum() {
        return mMicNum;
    }
    public boolean getVideoMuted() {
        return mVideoMuted;
    }
    public boolean getAudioMuted() {
        return mAudioMuted;
    }
    public int getTimestamp() {
        return mTimestamp;
    }
    public String getExtraInfo() {
        return mExtraInfo;
    }
    public String getChannelName() {
        return mChannelName;
    }

    @Override
    public String toString() {
        return "MsMicSeat{" +
                "mUid=" + mUid +
                "," + "mMicNum=" + mMicNum +
                "," + "mVideoMuted=" + mVideoMuted +
                "," + "mAudioMuted=" + mAudioMuted +
                "," + "mTimestamp=" + mTimestamp +
                "," + "mExtraInfo=" + mExtraInfo +
                "," + "mChannelName=" + mChannelName +
        "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MsMicSeat(Parcel in) {
        this.mUid = in.readLong();
        this.mMicNum = in.readInt();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0. For example, true
        // is written as 1, and 1 != 0 gives true back.
        this.mVideoMuted = in.readByte() != 0;
        this.mAudioMuted = in.readByte() != 0;
        this.mTimestamp = in.readInt();
        this.mExtraInfo = in.readString();
        this.mChannelName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mUid);
        dest.writeInt(this.mMicNum);
        // Parcel writes booleans here as single bytes, in the same position the constructor reads
        // them: videoMuted first, then audioMuted.
        dest.writeByte((byte)(this.mVideoMuted ? 1 : 0));
        dest.writeByte((byte)(this.mAudioMuted ? 1 : 0));
        dest.writeInt(this.mTimestamp);
        dest.writeString(this.mExtraInfo);
        dest.writeString(this.mChannelName);
    }

    public static final Parcelable.Creator<MsMicSeat> CREATOR = new Parcelable.Creator<MsMicSeat>() {
        @Override
        public MsMicSeat createFromParcel(Parcel source) {
            return new MsMicSeat(source);
        }

        @Override
        public MsMicSeat[] newArray(int size) {
            return new MsMicSeat[size];
        }
    };
}
