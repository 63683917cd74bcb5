/*
 * Bundles a sid, a version number and a list of MsMicSeat, and is the value that
 * OnMsMicSeatChangeListener.onMicSeatsUpdate receives. It can be sent through an Android Parcel as
 * two longs followed by the list, and the Parcel constructor reads them back in that order.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class MsMicSeats implements Parcelable {

    public final long mSid;

    public final long mVersion;

    /**
     * The list is kept by reference; the getter hands out the same mutable list.
     */
    public final ArrayList<MsMicSeat> mMicSeats;

    public MsMicSeats(
            long sid,
            long version,
            ArrayList<MsMicSeat> micSeats) {
        this.mSid = sid;
        this.mVersion = version;
        this.mMicSeats = micSeats;
    }

    public long getSid() {
        return mSid;
    }
    public long getVersion() {
        return mVersion;
    }
    public ArrayList<MsMicSeat> getMicSeats() {
        return mMicSeats;
    }

    @Override
    public String toString() {
        return "MsMicSeats{" +
                "mSid=" + mSid +
                "," + "mVersion=" + mVersion +
                "," + "mMicSeats=" + mMicSeats +
        "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MsMicSeats(Parcel in) {
        this.mSid = in.readLong();
        this.mVersion = in.readLong();
        this.mMicSeats = new ArrayList<MsMicSeat>();
        // The list is read into a new ArrayList; the class loader lets Parcel rebuild each
        // MsMicSeat element.
        in.readList(mMicSeats, MsMicSeats.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mSid);
        dest.writeLong(this.mVersion);
        dest.writeList(this.mMicSeats);
    }

    public static final Parcelable.Creator<MsMicSeats> CREATOR = new Parcelable.Creator<MsMicSeats>() {
        @Override
        public MsMicSeats createFromParcel(Parcel source) {
            return new MsMicSeats(source);
        }

        @Override
        public MsMicSeats[] newArray(int size) {
            return new MsMicSeats[size];
        }
    };
}
