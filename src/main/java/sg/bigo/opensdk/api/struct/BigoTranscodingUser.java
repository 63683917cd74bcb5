/*
 * Immutable description of where one user's video sits in a mixed transcoding layout: position,
 * size, stacking order, alpha and audio channel. It can be passed through an Android Parcel, and
 * the Parcel constructor and writeToParcel must stay in step.
 */
package sg.bigo.opensdk.api.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 转码信息
 */
@DataClass
public class BigoTranscodingUser implements Parcelable {

    public final long mUid; // 主播UID
    public final int mX;    // 该主播在合图布局中的横坐标
    public final int mY;    // 该主播在合图布局中的纵坐标
    public final int mWidth;  // 该主播在该位置的宽度
    public final int mHeight; // 该主播在该位置的高度
    public final int mZOrder; // 该主播在该位置显示图层的顺序
    public final float mAlpha;  // 该主播的透明度，范围从0.0（透明）到1.0（不透明）
    public final int mAudioChannel; // 目前填0即可

    /**
     * Live Transcoding
     *
     * @param mUid          uid of the user
     * @param mX            X pos of region
     * @param mY            Y pos of region
     * @param mWidth        width
     * @param mHeight       height
     * @param mZOrder       z order in layout
     * @param mAlpha        alpha
     * @param mAudioChannel audio channel, use 0
     */
    public BigoTranscodingUser(long mUid, int mX, int mY, int mWidth, int mHeight, int mZOrder, float mAlpha, int mAudioChannel) {
        this.mUid = mUid;
        this.mX = mX;
        this.mY = mY;
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        this.mZOrder = mZOrder;
        this.mAlpha = mAlpha;
        this.mAudioChannel = mAudioChannel;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: a long, five ints (x, y,
     * width, height, z order), a float, then an int. Reordering or adding a field on only one side
     * shifts every later value.
     */
    public BigoTranscodingUser(Parcel in) {
        mUid = in.readLong();
        mX = in.readInt();
        mY = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mZOrder = in.readInt();
        mAlpha = in.readFloat();
        mAudioChannel = in.readInt();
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

    /**
     * Required by Parcelable; the framework uses it to rebuild instances and typed arrays from a
     * Parcel.
     */
    public static final Creator<BigoTranscodingUser> CREATOR = new Creator<BigoTranscodingUser>() {
        @Override
        public BigoTranscodingUser createFromParcel(Parcel in) {
            return new BigoTranscodingUser(in);
        }

        @Override
        public BigoTranscodingUser[] newArray(int size) {
            return new BigoTranscodingUser[size];
        }
    };

    @Override
    public String toString() {
        // The output is labelled TranscodingUser, without the Bigo prefix.
        return "TranscodingUser{" +
                "mUid=" + mUid +
                ",mX=" + mX +
                ",mY=" + mY +
                ",mWidth=" + mWidth +
                ",mHeight=" + mHeight +
                ",mZOrder=" + mZOrder +
                ",mAlpha=" + mAlpha +
                ",mAudioChannel=" + mAudioChannel +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the layout that the Parcel constructor reads back. A user with uid 7
        // at (0,0) is written as 7, 0, 0, then the remaining ints, the float and the last int.
        dest.writeLong(mUid);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mZOrder);
        dest.writeFloat(mAlpha);
        dest.writeInt(mAudioChannel);
    }
}
