/*
 * Carries a result, with the session and sequence ids of its request, a result code, a seat order
 * version and a list of VsMicSeat, across a Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order, four longs then the list, and CREATOR uses that constructor to
 * rebuild instances.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class VsEnableMicRes implements Parcelable {

    public VsEnableMicRes(long sid, long seqId, long resCode, long orderVersion,
      ArrayList<VsMicSeat> micSeats) {
        mSid = sid;
        mSeqId = seqId;
        mResCode = resCode;
        mOrderVersion = orderVersion;
        mMicSeats = micSeats;
    }

    public VsEnableMicRes(Parcel in) {
        mSid = in.readLong();
        mSeqId = in.readLong();
        mResCode = in.readLong();
        mOrderVersion = in.readLong();
        // A fresh list is filled from the parcel, with this class's loader used to create the
        // VsMicSeat elements.
        mMicSeats = new ArrayList<>();
        in.readList(mMicSeats, VsEnableMicRes.class.getClassLoader());
    }

  /**
   * 获取结果对应的请求的session id
   */
    public long getSid() {
        return mSid;
    }

    /**
     * 获取结果对应的请求的sequence id
     */
    public long getSeqId() {
        return mSeqId;
    }

    /**
     * 获取结果码.
     */
    public long getResCode() {
        return mResCode;
    }

    /**
     * 获取当前麦位版本号
     */
    public long getOrderVersion() {
        return mOrderVersion;
    }

    /**
     * 获取当前麦位信息列表
     */
    public ArrayList<VsMicSeat> getMicSeats() {
        // Returns the stored list itself, not a copy, so changes made by the caller show in this
        // object.
        return mMicSeats;
    }

    @Override
	public String toString() {
		return new StringBuilder()
				.append("VsEnableMicRes{").append("mSid=").append(mSid)
				.append(",mSeqId=").append(mSeqId)
				.append(",mResCode=").append(mResCode)
				.append(",mOrderVersion=").append(mOrderVersion)
				.append(",mMicSeats=").append(mMicSeats)
				.append("}")
				.toString();
	}

	public static final Parcelable.Creator<VsEnableMicRes> CREATOR =
            new Parcelable.Creator<VsEnableMicRes>() {
                public VsEnableMicRes createFromParcel(Parcel in) {
                    return new VsEnableMicRes(in);
                }

                public VsEnableMicRes[] newArray(int size) {
                    return new VsEnableMicRes[size];
                }
            };

    @Override
    public int describeContents() {
        // Zero, since no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The flags argument is ignored; this order is the layout the Parcel constructor reads
        // back.
        out.writeLong(mSid);
        out.writeLong(mSeqId);
        out.writeLong(mResCode);
        out.writeLong(mOrderVersion);
        out.writeList(mMicSeats);
    }

    public final long mSid;
    public final long mSeqId;
    public final long mResCode;
    public final long mOrderVersion;
    public final ArrayList<VsMicSeat> mMicSeats;
}
