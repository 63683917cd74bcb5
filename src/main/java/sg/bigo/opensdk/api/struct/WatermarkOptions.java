package sg.bigo.opensdk.api.struct;

/**
 * A watermark image for the local video: where the image is read from and the region it covers,
 * in pixels.
 */
@DataClass
public class WatermarkOptions {
    /**
     * Unlike BigoImageConfig, these fields are mutable and start as null and 0.
     */
    public String watermarkUrl;
    public int x;
    public int y;
    public int width;
    public int height;
}
