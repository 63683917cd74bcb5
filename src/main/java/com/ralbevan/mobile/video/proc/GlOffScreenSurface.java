/*
 * An off-screen EGL surface that holds the quad and texture coordinates for drawing a frame into
 * an output size. The constructor creates the surface, allocates direct float buffers and calls
 * setRotation, which rebuilds both buffers from the rotation, flips and sizes. The shader and
 * three texture ids are drawing state kept alongside. release frees textures, surface and EGL core
 * in that order, and logTime is an optional timing log.
 */
package com.ralbevan.mobile.video.proc;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import sdk.media.engine.video.gles.EglCore;
import sdk.media.engine.video.gles.EglSurfaceBase;
import sdk.media.engine.video.gles.GlFilter;
import sdk.media.engine.video.gles.TextureRotationUtil;

public class GlOffScreenSurface extends EglSurfaceBase {

    public static final float VERTEX_COORDS[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * Here v runs from 1 at the bottom vertices to 0 at the top, pairing index by index with
     * VERTEX_COORDS.
     */
    public static final float TEXTURE_COORDS[] =
            {
                    0.0F, 1.0F,
                    1.0F, 1.0F,
                    0.0F, 0.0F,
                    1.0F, 0.0F
            };
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer textureBuffer;
    public int[] textureIds;
    public GlFilter shader;
    public int width;
    public int height;
    public int outputWidth;
    public int outputHeight;
    public GlRotation rotation;
    public boolean flipHorizontal;
    public boolean flipVertical;

    public boolean debugEnabled = false;
    public long lastTimestamp = 0;

    public GlOffScreenSurface(EglCore glContext, int width, int height) {
        super(glContext);
        createOffscreenSurface(width, height);

        // -1 marks a slot with no texture; release resets the slots to this value.
        textureIds = new int[] {-1, -1, -1};
        // Four bytes per float, in native byte order, so GL can read the buffers directly.
        vertexBuffer =
                ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS).position(0);
        // Left unfilled here; setRotation writes the texture coordinates.
        textureBuffer =
                ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
        this.width = width;
        this.height = height;
        outputWidth = width;
        outputHeight = height;
        // Must come after width, height and the output size are set, because setRotation reads all
        // four.
        setRotation(GlRotation.NORMAL, false, false);
    }

    // 解包YUV
    public native static int unpacketYUV(int[] wh, byte[] src, int width, int height);

    /**
     * At 90 or 270 degrees the image sides are swapped, the image is scaled by the larger
     * image-to-output ratio, and the quad corners are divided by the resulting ratios. Example:
     * 640×480 in and out at 90 degrees gives an image of 480×640, ratios 0.75 and 1.333, and a new
     * size of 853×640. So x stays ±1 and y becomes ±1 / 1.777 ≈ ±0.5625; with no rotation and
     * equal sizes the quad stays at ±1.
     */
    public void setRotation(final GlRotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.rotation = rotation;

        float imageWidth = (width);
        float imageHeight = (height);

        if (this.rotation == GlRotation.ROTATION_270 || this.rotation == GlRotation.ROTATION_90) {
            //交换宽高
            imageWidth =  (height);
            imageHeight = (width);
        }

        float ratio1 = imageWidth / outputWidth;
        float ratio2 = imageHeight / outputHeight;
        float ratioMax = Math.max(ratio1, ratio2);
        int imageWidthNew = Math.round(outputWidth * ratioMax);
        int imageHeightNew = Math.round(outputHeight * ratioMax);

        float ratioWidth = imageWidthNew / imageWidth;
        float ratioHeight = imageHeightNew / imageHeight;

        // pick the texture coordinates for the rotation, then apply the flips
        float[] textureCords;
        // This picks by ordinal, so it depends on the order of GlRotation's constants: 1, 2 and 3
        // pick the 90, 180 and 270 tables, and anything else picks no rotation.
        switch (this.rotation.ordinal()) {
            case 1:
                textureCords = TextureRotationUtil.TEXTURE_ROTATED_90;
                break;
            case 2:
                textureCords = TextureRotationUtil.TEXTURE_ROTATED_180;
                break;
            case 3:
                textureCords = TextureRotationUtil.TEXTURE_ROTATED_270;
                break;
            default:
                textureCords = TextureRotationUtil.TEXTURE_NO_ROTATION;
                break;
        }
        // Flipping builds a new array, so the shared static tables are never written; even indices
        // are x and odd indices are y.
        if (this.flipHorizontal) {
            textureCords = new float[] {
                    TextureRotationUtil.flip(textureCords[0]), textureCords[1],
                    TextureRotationUtil.flip(textureCords[2]), textureCords[3],
                    TextureRotationUtil.flip(textureCords[4]), textureCords[5],
                    TextureRotationUtil.flip(textureCords[6]), textureCords[7]
            };
        }
        if (this.flipVertical) {
            textureCords = new float[] {
                    textureCords[0], TextureRotationUtil.flip(textureCords[1]),
                    textureCords[2], TextureRotationUtil.flip(textureCords[3]),
                    textureCords[4], TextureRotationUtil.flip(textureCords[5]),
                    textureCords[6], TextureRotationUtil.flip(textureCords[7])
            };
        }
        float[] cube = new float[8];

        cube[0] = VERTEX_COORDS[0] / ratioHeight;
        cube[1] = VERTEX_COORDS[1] / ratioWidth;
        cube[2] = VERTEX_COORDS[2] / ratioHeight;
        cube[3] = VERTEX_COORDS[3] / ratioWidth;
        cube[4] = VERTEX_COORDS[4] / ratioHeight;
        cube[5] = VERTEX_COORDS[5] / ratioWidth;
        cube[6] = VERTEX_COORDS[6] / ratioHeight;
        cube[7] = VERTEX_COORDS[7] / ratioWidth;

        // clear and position(0) make GL read the new values from the start.
        vertexBuffer.clear();
        vertexBuffer.put(cube).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    public void release() {
        GLES20.glDeleteTextures(1, textureIds, 0);
        GLES20.glDeleteTextures(1, textureIds, 1);
        GLES20.glDeleteTextures(1, textureIds, 2);

        textureIds[0] = -1;
        textureIds[1] = -1;
        textureIds[2] = -1;

        // The surface is handed back to the core before the core itself is released; sizes of -1
        // mark the surface as gone.
        eglCore.releaseSurface(eglSurface);
        eglSurface = null;
        surfaceWidth = -1;
        surfaceHeight = -1;
        eglCore.release();
    }

    /**
     * Does nothing unless debugEnabled is set. Otherwise it either only restarts the timer, or
     * logs the prefix followed by the milliseconds since lastTimestamp and then restarts it.
     */
    public final void logTime(String prefix) {
        if (!debugEnabled) return;

        if (prefix == "") {
            lastTimestamp = SystemClock.uptimeMillis();
        } else {
            long nowTimestamp = SystemClock.uptimeMillis();
            Log.e("GlOffScreenSurface", prefix + (nowTimestamp - lastTimestamp));
            lastTimestamp = SystemClock.uptimeMillis();
        }
    }
}
