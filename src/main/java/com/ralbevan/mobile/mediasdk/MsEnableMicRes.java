/*
 * Holds one result record made of four longs and a list of MsMicSeat, and can be sent through an
 * Android Parcel. writeToParcel writes the four longs in field order and then the list, and the
 * Parcel constructor reads them back in exactly that order. Changing one side without the other
 * shifts every later value.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class MsEnableMicRes implements Parcelable {

    public final long mSid;

    public final long mSeqId;

    public final long mResCode;

    public final long mOrderVersion;

    /**
     * The list is stored by reference from the constructor and returned by the getter, so the
     * final field fixes the list object but not its contents.
     */
    public final ArrayList<MsMicSeat> mMicSeats;

    public MsEnableMicRes(
            long sid,
            long seqId,
            long resCode,
            long orderVersion,
            ArrayList<MsMicSeat> micSeats) {
        this.mSid = sid;
        this.mSeqId = seqId;
        this.mResCode = resCode;
        this.mOrderVersion = orderVersion;
        this.mMicSeats = micSeats;
    }

    public long getSid() {
        return mSid;
    }
    public long getSeqId() {
        return mSeqId;
    }
    public long getResCode() {
        return mResCode;
    }
    public long getOrderVersion() {
        return mOrderVersion;
    }
    public ArrayList<MsMicSeat> getMicSeats() {
        return mMicSeats;
    }

    @Override
    public String toString() {
        return "MsEnableMicRes{" +
                "mSid=" + mSid +
                "," + "mSeqId=" + mSeqId +
                "," + "mResCode=" + mResCode +
                "," + "mOrderVersion=" + mOrderVersion +
                "," + "mMicSeats=" + mMicSeats +
        "}";
    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * Must mirror writeToParcel: sid, seqId, resCode and orderVersion, then the list. The list is
     * read into a fresh ArrayList, using this class's loader to rebuild the MsMicSeat elements
     * from the same package.
     */
    public MsEnableMicRes(Parcel in) {
        this.mSid = in.readLong();
        this.mSeqId = in.readLong();
        this.mResCode = in.readLong();
        this.mOrderVersion = in.readLong();
        this.mMicSeats = new ArrayList<MsMicSeat>();
        in.readList(mMicSeats, MsEnableMicRes.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mSid);
        dest.writeLong(this.mSeqId);
        dest.writeLong(this.mResCode);
        dest.writeLong(this.mOrderVersion);
        // The list goes last, so the reader can take the four fixed-size longs first.
        dest.writeList(this.mMicSeats);
    }

    public static final Parcelable.Creator<MsEnableMicRes> CREATOR = new Parcelable.Creator<MsEnableMicRes>() {
        @Override
        public MsEnableMicRes createFromParcel(Parcel source) {
            return new MsEnableMicRes(source);
        }

        @Override
        public MsEnableMicRes[] newArray(int size) {
            return new MsEnableMicRes[size];
        }
    };
}
