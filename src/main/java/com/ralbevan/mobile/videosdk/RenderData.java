/*
 * Mutable bundle describing one frame to render: a YUV buffer with its size and color flags,
 * mirroring state, and up to nine layout slots held in parallel arrays. Slot 0 alone drives
 * yuvBufferSize and toString.
 */
package com.ralbevan.mobile.videosdk;

import java.nio.ByteBuffer;

public class RenderData {

    public ByteBuffer imageYuvData = null;
    public boolean preview = false;
    public boolean rendered = false;
    public boolean isBt709 = false;
    public boolean isFullRange = true;
    public int width = 0;
    public int height = 0;
    public int encWidthForShow = 0;
    public int encHeightForShow = 0;

    /**
     * Byte size of a 4:2:0 frame for slot 0. It ignores the width and height fields, so 640x480 in
     * slot 0 gives 640 * 480 * 3 / 2 = 460800. It returns 0 until mRenderWidthArray[0] is set.
     */
    public int yuvBufferSize() {
        return mRenderWidthArray[0] * mRenderHeightArray[0] * 3 /2;
    }

    public boolean isFrontCamera;
    public boolean mNeedMirrored = false;
    public boolean mMirrorSwitched = false;

    public ByteBuffer imageAtlasData = null;

    public int mRenderFrameNum = 0;
    public long mUidToMirror = 0;
    public int mRenderWidthBase = 0;
    public int mRenderHeightBase = 0;
    /**
     * These arrays are parallel: index i in each one describes the same slot. Writing a tenth slot
     * throws ArrayIndexOutOfBoundsException.
     */
    public long[] mBlendUids = new long[9];
    public int[] mRenderWidthArray = new int[9];
    public int[] mRenderHeightArray = new int[9];
    public int[] mRenderLeftArray = new int[9];
    public int[] mRenderRightArray = new int[9];
    public int[] mRenderTopArray = new int[9];
    public int[] mRenderBottomArray = new int[9];
    public int[] mColorMatrixArray = new int[9];
    public int[] mIsFullRangeArray = new int[9];
    public int[] mRenderModeArrayAtlas = new int[9];

    /**
     * Prints only slot 0 of each array, with the rectangle in the order left, top, right, bottom.
     */
    @Override
    public String toString() {
        return "RenderData{"
               + ", preview=" + preview
               + ", rendered=" + rendered
               + ", mRenderFrameNum=" + mRenderFrameNum
               + ", mUidToMirror=" + mUidToMirror
               + ", mRenderWidthBase=" + mRenderWidthBase
               + ", mRenderHeightBase=" + mRenderHeightBase
               + ", mBlendUids=" + mBlendUids[0]
               + ", mRenderWidthArray=" + mRenderWidthArray[0]
               + ", mRenderHeightArray=" + mRenderHeightArray[0]
               + ", mRenderLeftArray=(" + mRenderLeftArray[0] + "," + mRenderTopArray[0] + "," + mRenderRightArray[0] + "," + mRenderBottomArray[0]
               + ", mRenderModeArrayAtlas=" + mRenderModeArrayAtlas[0]
               + '}';
    }
}
