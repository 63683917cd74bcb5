/*
 * Composes several video frames into one planar YUV mosaic. blend reads the frames one after
 * another from an atlas buffer and scales each to a common cell size, cropping the centre when
 * aspect ratios differ. It mirrors the frame of one chosen uid and copies each frame to its render
 * position on a canvas three cells wide and high, over an optional background converted from RGBA.
 * Oversized canvases are halved until they fit. getData, getWidth and getHeight return null or
 * zero until blend has built a result.
 */
package com.ralbevan.mobile.videosdk;

public class AtlasImageBlender {
    public static final int MAX_OUTPUT_WIDTH = 1024;
    public static final int MAX_OUTPUT_HEIGHT = 1024;

    public static final int DEFAULT_GRID_NUM = 3;

    public static final byte DEFAULT_YPLANE_VALUE = (byte)20;
    public static final byte DEFAULT_UVPLANE_VALUE = (byte)120;

    public static final int YV12 = 1;
    public static final int YUV420P = 2;

    public RenderData renderDataToShow;

    public byte[] mImageData = null;
    public int mWidth;
    public int mHeight;

    public YYVideo.BackgroundData mBackgroundData;


    public AtlasImageBlender(RenderData renderData, YYVideo.BackgroundData backgroundData) {
        this.renderDataToShow = renderData;
        this.mBackgroundData = backgroundData;
    }

    /**
     * Copies an rw × rh region from a planar YUV source starting at (sx, sy) into the target at
     * (x, y): luma row by row, then rw/2 bytes per chroma row for rh/2 rows. The chroma offsets
     * come from integer halving, so coordinates and sizes are expected to be even.
     */
    private void blendSubImage(byte[] target, int x, int y, int targetWidth, int targetHeight, int targetFormat,
                               byte[] source, int sx, int sy, int subImageWidth, int subImageHeight, int sourceFormat,
                               /*copy regionWidth, copy regionHeight*/ int rw, int rh) {
        int sourceRowOffset = sy * subImageWidth;
        int sourceImagePos0 = sourceRowOffset + sx;

        int targetRowOffset = y * targetWidth;
        int targetImagePos0 = targetRowOffset + x;

        for (int i = 0; i < rh; i++) {
            System.arraycopy(source, sourceImagePos0, target, targetImagePos0, rw);
            sourceImagePos0 += subImageWidth;
            targetImagePos0 += targetWidth;
        }

        // "a" always addresses the U plane and "b" the V plane. YUV420P puts U at w*h and V at
        // w*h*5/4, while YV12 swaps the two, so a copy can convert between the formats. Any other
        // format value leaves the offsets at 0.
        int s_uv_aOffset = 0;
        int s_uv_bOffset = 0;

        int t_uv_aOffset = 0;
        int t_uv_bOffset = 0;

        if (sourceFormat == YUV420P) {
            s_uv_aOffset =
                    subImageWidth * subImageHeight + sourceRowOffset / 4 + sx / 2;
            s_uv_bOffset = subImageWidth * subImageHeight * 5 / 4
                    + sourceRowOffset / 4 + sx / 2;
        } else if (sourceFormat == YV12) {
            s_uv_aOffset = subImageWidth * subImageHeight * 5 / 4
                    + sourceRowOffset / 4 + sx / 2;
            s_uv_bOffset =
                    subImageWidth * subImageHeight + sourceRowOffset / 4 + sx / 2;
        }

        // Example: a 12×12 YUV420P target with x = 4 and y = 6 has its luma start at 76 and its U
        // start at 144 + 72/4 + 2 = 164, which is row 3, column 2 of the 6-wide U plane.
        if (targetFormat == YUV420P) {
            t_uv_aOffset =
                    targetWidth * targetHeight + targetRowOffset / 4 + x / 2;
            t_uv_bOffset = targetWidth * targetHeight * 5 / 4
                    + targetRowOffset / 4 + x / 2;
        } else if (targetFormat == YV12) {
            t_uv_aOffset = targetWidth * targetHeight * 5 / 4
                    + targetRowOffset / 4 + x / 2;
            t_uv_bOffset =
                    targetWidth * targetHeight + targetRowOffset / 4 + x / 2;
        }

        for (int i = 0; i < rh / 2; i++) {
            System.arraycopy(source, s_uv_aOffset, target, t_uv_aOffset, rw / 2);
            System.arraycopy(source, s_uv_bOffset, target, t_uv_bOffset, rw / 2);
            s_uv_aOffset += subImageWidth / 2;
            s_uv_bOffset += subImageWidth / 2;
            t_uv_aOffset += targetWidth / 2;
            t_uv_bOffset += targetWidth / 2;
        }

        return;
    }



    public byte[] getData() {
        return mImageData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }


    /**
     * Returns false, leaving the output untouched, when there is no render data, no atlas or no
     * frame.
     */
    public boolean blend() {
        if (renderDataToShow == null || renderDataToShow.imageAtlasData == null
                || renderDataToShow.mRenderFrameNum <= 0)
            return false;

        int maxWidth = 0;
        int maxHeight = 0;
        int minLeft = 0;
        int minTop = Integer.MAX_VALUE;

        // The cell size is the largest even width and height among the render rectangles, so a
        // 101-wide rectangle counts as 100. minTop, the highest top edge, becomes the canvas's
        // top.
        for (int i = 0; i < renderDataToShow.mRenderFrameNum; i++) {
            // bit0 set as 0 to make it as 2's times.
            int width = renderDataToShow.mRenderRightArray[i] - renderDataToShow.mRenderLeftArray[i];
            width = (width / 2) * 2;
            int height = renderDataToShow.mRenderBottomArray[i] - renderDataToShow.mRenderTopArray[i];
            height = (height / 2) * 2;

            if (width > maxWidth)
                maxWidth = width;
            if (height > maxHeight)
                maxHeight = height;

            int top = renderDataToShow.mRenderTopArray[i];
            if (minTop > top)
                minTop = top;
        }

        // Example: 320×240 cells give a 960×720 canvas of 1,036,800 bytes; the new array is
        // zero-filled wherever no background or frame lands.
        mWidth = DEFAULT_GRID_NUM * maxWidth;
        mHeight = DEFAULT_GRID_NUM * maxHeight;
        mImageData = new byte[mWidth * mHeight * 3 / 2];

        YYVideo.BackgroundData backgroundData = mBackgroundData;
        byte[] backgroundImage = null;
        // The background is converted only when RGBA data exists and scaled only when its size
        // differs from the canvas. It is then copied over the whole canvas before any frame.
        if (backgroundData != null && backgroundData.rgbaBuf != null) {
            // rgba to yuv420p
            backgroundImage = new byte[backgroundData.width * backgroundData.height * 3 / 2];
            VideoTransform.convertRGBAto420p(backgroundImage, backgroundData.rgbaBuf, backgroundData.width,
                    backgroundData.height, true, 709);
        }
        if (backgroundImage != null) {
            byte[] scaledBackgroundImage;
            if (backgroundData.width != mWidth || backgroundData.height != mHeight) {
                scaledBackgroundImage = new byte[mWidth * mHeight * 3 / 2];
                VideoTransform.scaleYuv420p(scaledBackgroundImage, mWidth, mHeight, backgroundImage,
                        backgroundData.width, backgroundData.height);
            } else {
                scaledBackgroundImage = backgroundImage;
            }
            backgroundImage = null;
            blendSubImage(mImageData, 0, 0, mWidth, mHeight, YUV420P, scaledBackgroundImage, 0, 0, mWidth, mHeight,
                    YUV420P, mWidth, mHeight);
        }

        // Frames lie back to back in the atlas, each w*h*3/2 bytes, so currentPos must advance by
        // exactly that; a wrong size shifts every later frame.
        int currentPos = 0;
        for (int i = 0; i < renderDataToShow.mRenderFrameNum; i++) {
            int w = renderDataToShow.mRenderWidthArray[i];
            int h = renderDataToShow.mRenderHeightArray[i];
            int size = w * h * 3 / 2;
            byte[] tmpImage = new byte[size];

            renderDataToShow.imageAtlasData.position(currentPos);
            renderDataToShow.imageAtlasData.get(tmpImage);
            currentPos += size;

            // First scale with keeping aspect ratio as far as possible. if aspect ratio
            // mismatch, we cropped it in center.
            if (w * maxHeight == h * maxWidth) {
                // direct scale
                byte[] scaledImage;

                // The aspect ratios are compared by cross-multiplying. A 640×480 frame into
                // 320×240 cells gives 640*240 = 480*320, so it is scaled straight to the cell; a
                // frame that is already cell-sized is used as is.
                if (w != maxWidth || h != maxHeight) {
                    scaledImage = new byte[maxWidth * maxHeight * 3 / 2];
                    VideoTransform.scaleYuv420p(scaledImage, maxWidth, maxHeight, tmpImage, w, h);
                } else {
                    scaledImage = tmpImage;
                }
                if (renderDataToShow.mUidToMirror == renderDataToShow.mBlendUids[i])
                    VideoTransform.convertMirroredImageYv12(scaledImage, maxWidth, maxHeight);
                this.blendSubImage(mImageData,
                        renderDataToShow.mRenderLeftArray[i] - minLeft,
                        renderDataToShow.mRenderTopArray[i] - minTop,
                                mWidth, mHeight, YUV420P,
                        scaledImage, 0, 0, maxWidth, maxHeight, YUV420P, maxWidth, maxHeight);
            } else {
                int scaledWidth;
                int scaledHeight;
                int copyRegionLeft;
                int copyRegionTop;


                // The frame is scaled to cover the cell and the overflow is cropped. For 480×640
                // into 320×240, 320/480 beats 240/640, giving a width of 320, a height of 426
                // after even rounding, and a crop top of ((426-240)/4)*2 = 92. A 640×360 frame
                // takes the other branch: width 426, height 240, crop left 53.
                if ((float) maxWidth / (float) w > (float) maxHeight / (float) h) {
                    scaledWidth = maxWidth;
                    scaledHeight = ((int) ((float) h * ((float) maxWidth / (float) w) + 0.5) / 2) * 2;
                    copyRegionLeft = 0;
                    copyRegionTop = ((scaledHeight - maxHeight) / 4) * 2;
                } else {
                    scaledWidth = ((int) ((float) w * ((float) maxHeight / (float) h) + 0.5) / 2) * 2;
                    scaledHeight = maxHeight;
                    copyRegionLeft = (scaledWidth - maxWidth) / 2;
                    copyRegionTop = 0;
                }
                byte[] scaledImage = new byte[scaledWidth * scaledHeight * 3 / 2];
                VideoTransform.scaleYuv420p(scaledImage, scaledWidth, scaledHeight, tmpImage, w, h);

                if (renderDataToShow.mUidToMirror == renderDataToShow.mBlendUids[i])
                    VideoTransform.convertMirroredImageYv12(scaledImage, scaledWidth, scaledHeight);

                this.blendSubImage(mImageData, renderDataToShow.mRenderLeftArray[i] - minLeft,
                        renderDataToShow.mRenderTopArray[i] - minTop,
                                mWidth, mHeight, YUV420P,
                        scaledImage, copyRegionLeft, copyRegionTop, scaledWidth, scaledHeight, YUV420P, maxWidth,
                        maxHeight);
            }
        }

        // This runs only when both sides exceed 1024. Sides are halved, rounded down to even,
        // until either fits, then the canvas is rescaled once: 2160×3840 becomes 1080×1920, then
        // 540×960.
        if (mWidth > MAX_OUTPUT_WIDTH && mHeight > MAX_OUTPUT_HEIGHT) {
            int outWidth = mWidth;
            int outHeight = mHeight;

            do {
                outWidth = (outWidth / 4) * 2;
                outHeight = (outHeight / 4) * 2;
            } while (outWidth > MAX_OUTPUT_WIDTH && outHeight > MAX_OUTPUT_HEIGHT);

            byte[] rawData = mImageData;

            mImageData = new byte[outWidth * outHeight * 3 / 2];
            VideoTransform.scaleYuv420p(mImageData, outWidth, outHeight, rawData, mWidth, mHeight);
            mWidth = outWidth;
            mHeight = outHeight;
        }

        return true;
    }
}
