/*
 * An immutable description of a frame's format and size that can travel in a Parcel. writeToParcel
 * writes the format ordinal, width and height, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class LorleliaVideoFrameParam implements Parcelable {
    public final LorleliaVideoFrameFormat mFormat;
    public final int mWidth;
    public final int mHeight;

    public LorleliaVideoFrameParam(LorleliaVideoFrameFormat format, int width, int height) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
    }

    public LorleliaVideoFrameFormat getFormat() {
        return mFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "LorleliaVideoFrameParam{" +
                "mFormat=" + mFormat +
                ",mWidth=" + mWidth +
                ",mHeight=" + mHeight +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The format is stored as an ordinal, so reordering LorleliaVideoFrameFormat's constants
        // changes what a written parcel decodes to.
        dest.writeInt(mFormat.ordinal());
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    public static final Creator<LorleliaVideoFrameParam> CREATOR = new Creator<LorleliaVideoFrameParam>() {
        @Override
        public LorleliaVideoFrameParam createFromParcel(Parcel in) {
            return new LorleliaVideoFrameParam(in);
        }

        @Override
        public LorleliaVideoFrameParam[] newArray(int size) {
            return new LorleliaVideoFrameParam[size];
        }
    };

    public LorleliaVideoFrameParam(Parcel in) {
        // An int outside the enum's range makes the values() indexing throw
        // ArrayIndexOutOfBoundsException; these reads must stay in write order.
        mFormat = LorleliaVideoFrameFormat.values()[in.readInt()];
        mWidth = in.readInt();
        mHeight = in.readInt();
    }
}
