package sdk.media.engine.video.gles;

/**
 * Texture coordinates for a full-screen quad drawn as a triangle strip (bottom-left,
 * bottom-right, top-left, top-right), for each quarter turn.
 */
public class TextureRotationUtil {

    /**
     * The bottom vertices take t = 1 and the top ones t = 0, so the texture's first row lands at
     * the top of the quad.
     */
    public static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Each rotated table is NO_ROTATION with its coordinate pairs moved one corner along for each
     * quarter turn.
     */
    public static final float TEXTURE_ROTATED_90[] = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    public static final float TEXTURE_ROTATED_180[] = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    public static final float TEXTURE_ROTATED_270[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private TextureRotationUtil() {
    }

    /**
     * Mirrors one texture coordinate: 0 becomes 1 and 1 becomes 0.
     */
    public static float flip(final float i) {
        // Any value other than exactly 0.0f gives 0, so only 0 and 1 make sense as input.
        if (i == 0.0f) {
            return 1.0f;
        }
        return 0.0f;
    }
}
