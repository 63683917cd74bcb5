package com.ralbevan.mobile.mediasdk;

/**
 * An image on the transcoded output (the watermark or the background) as the media layer takes
 * it: its url and the region it covers, in pixels.
 */
public final class BigoImage {

    public final String mUrl;

    public final int mX;

    public final int mY;

    public final int mWidth;

    public final int mHeight;

    /**
     * Stores the values as given, with no check of the url or that the region is positive or
     * inside the output.
     */
    public BigoImage(String url, int x, int y, int width, int height) {
        this.mUrl = url;
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
    }
}
