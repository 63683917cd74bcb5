/*
 * Describes one user entry with a uid, a position and size as ints, a z-order, a float alpha and
 * an audio channel int, and it can be sent through an Android Parcel. The Parcel layout is one
 * long, five ints, one float and one int, written by writeToParcel and read back by the Parcel
 * constructor in the same order. The fields are final and set once, either from the constructor
 * arguments or from the parcel.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class TranscodingUser implements Parcelable {

    public final long mUid;

    /**
     * The four geometry values x, y, width and height are plain ints with no range check, so
     * negative or zero values are kept as given.
     */
    public final int mX;

    public final int mY;

    public final int mWidth;

    public final int mHeight;

    public final int mZOrder;

    /**
     * Alpha is the only float field, written with writeFloat and read with readFloat in the same
     * slot.
     */
    public final float mAlpha;

    public final int mAudioChannel;

    public TranscodingUser(
            long uid,
            int x,
            int y,
            int width,
            int height,
            int zOrder,
            float alpha,
            int audioChannel) {
        this.mUid = uid;
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
        this.mZOrder = zOrder;
        this.mAlpha = alpha;
        this.mAudioChannel = audioChannel;
    }

    public long getUid() {
        return mUid;
    }
    public int getX() {
        return mX;
    }
    public int getY() {
        return mY;
    }
    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }
    public int getZOrder() {
        return mZOrder;
    }
    public float getAlpha() {
        return mAlpha;
    }
    public int getAudioChannel() {
        return mAudioChannel;
    }

    @Override
    public String toString() {
        return "TranscodingUser{" +
                "mUid=" + mUid +
                "," + "mX=" + mX +
                "," + "mY=" + mY +
                "," + "mWidth=" + mWidth +
                "," + "mHeight=" + mHeight +
                "," + "mZOrder=" + mZOrder +
                "," + "mAlpha=" + mAlpha +
                "," + "mAudioChannel=" + mAudioChannel +
        "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads back in writeToParcel order: uid, x, y, width, height, zOrder, alpha, audioChannel.
     * For example, inserting a new int before alpha on only one side would make readFloat consume
     * that int's bytes.
     */
    public TranscodingUser(Parcel in) {
        this.mUid = in.readLong();
        this.mX = in.readInt();
        this.mY = in.readInt();
        this.mWidth = in.readInt();
        this.mHeight = in.readInt();
        this.mZOrder = in.readInt();
        this.mAlpha = in.readFloat();
        this.mAudioChannel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mUid);
        dest.writeInt(this.mX);
        dest.writeInt(this.mY);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
        dest.writeInt(this.mZOrder);
        dest.writeFloat(this.mAlpha);
        dest.writeInt(this.mAudioChannel);
    }

    public static final Parcelable.Creator<TranscodingUser> CREATOR = new Parcelable.Creator<TranscodingUser>() {
        @Override
        public TranscodingUser createFromParcel(Parcel source) {
            return new TranscodingUser(source);
        }

        @Override
        public TranscodingUser[] newArray(int size) {
            return new TranscodingUser[size];
        }
    };
}
