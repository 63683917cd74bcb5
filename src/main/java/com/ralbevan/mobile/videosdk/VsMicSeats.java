/*
 * Bundles a session id, a seat version and a VsMicSeat list and moves them across a Parcel as two
 * longs followed by the list; the Parcel constructor and writeToParcel must keep that order.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class VsMicSeats implements Parcelable {
    public VsMicSeats(long sid, long version, ArrayList<VsMicSeat> micSeats) {
        mSid = sid;
        mVersion = version;
        mMicSeats = micSeats;
    }

    public VsMicSeats(Parcel in) {
        mSid = in.readLong();
        mVersion = in.readLong();
        // The list is always a new one filled from the parcel, with this class's loader used to
        // build the seat elements.
        mMicSeats = new ArrayList<>();
        in.readList(mMicSeats, VsMicSeats.class.getClassLoader());
    }

    /**
     * 获取请求的session id
     */
    public long getSid() {
        return mSid;
    }

    /**
     * 获取麦位版本号
     */
    public long getVersion() {
        return mVersion;
    }

    /**
     * 获取麦位信息列表
     */
    public ArrayList<VsMicSeat> getMicSeats() {
        // Returns the stored list, not a copy, so edits by the caller change this object.
        return mMicSeats;
    }

    @Override
	public String toString() {
		return new StringBuilder()
				.append("VsMicSeats{")
				.append("mSid=").append(mSid)
				.append(",mVersion=").append(mVersion)
				.append(",mMicSeats=").append(mMicSeats)
				.append("}")
				.toString();
	}

    public static final Parcelable.Creator<VsMicSeats> CREATOR =
            new Parcelable.Creator<VsMicSeats>() {
                public VsMicSeats createFromParcel(Parcel in) {
                    return new VsMicSeats(in);
                }

                public VsMicSeats[] newArray(int size) {
                    return new VsMicSeats[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mSid);
        out.writeLong(mVersion);
        // Flags are ignored; writeList records each seat so readList can rebuild it.
        out.writeList(mMicSeats);
    }

    public final long mSid;
    public final long mVersion;
    public final ArrayList<VsMicSeat> mMicSeats;
}
