package sg.bigo.opensdk.api.struct;

/**
 * An image placed on the transcoding canvas (watermark or background): its url and the region it
 * covers, in pixels.
 */
@DataClass
public class BigoImageConfig {
    public final String mUrl;
    public final int mX;
    public final int mY;
    public final int mWidth;
    public final int mHeight;

    /**
     * Values are stored as given, with no check on the url or the region.
     */
    public BigoImageConfig(String url, int x, int y, int width, int height) {
        mUrl = url;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }
}
