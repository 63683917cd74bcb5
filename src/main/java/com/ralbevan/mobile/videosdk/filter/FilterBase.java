package com.ralbevan.mobile.videosdk.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.log2.Logger;
import sdk.media.engine.video.gles.GlFilter;
import sdk.media.engine.video.gles.TextureRotationUtil;

/**
 * Base of the render filters: one GLES 2 program that draws its input textures over a
 * full-viewport quad. Subclasses give the fragment shader and bind their textures and uniforms.
 * All methods run on a thread with a current GL context; callers bind the program with
 * useProgram before draw and unbind it with unUseProgram after.
 */
public abstract class FilterBase {

    public static final String TAG = "FilterBase";

    public static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}";

    /**
     * Triangle-strip order: bottom-left, bottom-right, top-left, top-right. With no matrix in the
     * vertex shader, these clip-space corners cover the whole viewport.
     */
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * YUV to RGB matrices, column-major as glUniformMatrix3fv takes them: rgb = mat * (yuv +
     * offset). Video range expands Y from 16..235; full range uses Y as it is.
     */
    public static final float[] colorMatBt601Videorange = {
            1.164f, 1.164f, 1.164f,
            0.0f, -0.392f, 2.017f,
            1.596f, -0.813f, 0.0f,
    };
    public static final float[] colorMatBt601Fullrange = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.344f, 1.772f,
            1.402f, -0.714f, 0.0f,
    };
    public static final float[] colorMatBt709Videorange = {
            1.164f, 1.164f, 1.164f,
            0.0f, -0.213f, 2.112f,
            1.793f, -0.533f, 0.0f,
    };
    public static final float[] colorMatBt709Fullrange = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.187f, 1.856f,
            1.575f, -0.468f, 0.0f,
    };
    /**
     * Worked number: a video-range Y of 235/255 becomes 219/255, about 0.859, after the offset,
     * and 0.859 * 1.164 is about 1.0 (white). Y = 16/255 gives 0 (black), and chroma 0.5 gives 0.
     */
    public static final float[] colorOffsetVideoRange = {-16.0f / 255.0f, -0.5f, -0.5f};
    public static final float[] colorOffsetFullRange = {0.0f, -0.5f, -0.5f};

    public final String mFragmentShader;
    public int mProgram = 0;
    public int mAttribPosition = -1;
    public int mAttribTextureCoordinate = -1;
    public int mUniformAlpha = -1;
    public boolean mIsInitialized = false;
    public boolean mFlipVertical;
    public float mAlpha = 1.0f;
    public int mWidth = 0;
    public int mHeight = 0;
    public FloatBuffer mCubeBuffer;
    public FloatBuffer mTextureBuffer;

    /**
     * flipVertical turns the picture upside down on each draw; setFlipVertical changes it later.
     */
    public FilterBase(String fragmentShader, boolean flipVertical) {
        mFragmentShader = fragmentShader;
        mFlipVertical = flipVertical;
    }

    /**
     * Builds the program and reads its locations; on failure isInitialized stays false.
     */
    public void init() {
        // A second init keeps the program already built; call destroy first to rebuild it.
        if (mIsInitialized) {
            return;
        }
        try {
            mProgram = GlFilter.loadProgram(VERTEX_SHADER, mFragmentShader);
        } catch (RuntimeException e) {
            Logger.logErrorWithThrowable(TAG, "build program failed", e);
            // An exception from loadProgram and a returned 0 end the same way: the filter stays
            // uninitialised and draw does nothing.
            mProgram = 0;
        }
        if (mProgram == 0) {
            Logger.logError(TAG, "cannot build " + getClass().getSimpleName());
            return;
        }
        mAttribPosition = GLES20.glGetAttribLocation(mProgram, "position");
        mAttribTextureCoordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        // Stays -1 when the fragment shader declares no alpha uniform; draw then skips setting it.
        mUniformAlpha = GLES20.glGetUniformLocation(mProgram, "alpha");
        // Runs after mProgram is set, so subclasses can look up their uniforms from it.
        onInit();

        // Direct native-order buffers, which glVertexAttribPointer needs for client-side arrays.
        // Sizes are 4 bytes per float and 8 floats for four xy vertices.
        mCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mCubeBuffer.put(CUBE).position(0);
        mTextureBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Set last, so any earlier return leaves draw as a no-op.
        mIsInitialized = true;
    }

    /**
     * Reads the subclass's own uniform locations from mProgram.
     */
    public abstract void onInit();

    /**
     * Binds the input textures to their units and sets the subclass's uniforms.
     */
    public abstract void bindTextures(int[] textures, float[] colorOffset, float[] colorMat);

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public void unUseProgram() {
        GLES20.glUseProgram(0);
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * Output size; draw sets the viewport to it when it is set.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setFlipVertical(boolean flipVertical) {
        mFlipVertical = flipVertical;
    }

    /**
     * Draws textures into the bound framebuffer, unturned (callers pass rotation 0). colorOffset
     * and colorMat are for filters that convert YUV; others take null.
     */
    public void draw(int[] textures, float[] colorOffset, float[] colorMat, int rotation) {
        if (!mIsInitialized) {
            Logger.logError(TAG, "draw before init");
            return;
        }
        // While the size is 0, the viewport the caller set is left as it is.
        if (mWidth > 0 && mHeight > 0) {
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }

        float[] coords = TextureRotationUtil.TEXTURE_NO_ROTATION;
        // The table samples the top of the texture at the bottom of the quad, which is
        // the flipped picture; without a flip the v coordinates are turned back.
        if (!mFlipVertical) {
            coords = new float[] {
                    coords[0], TextureRotationUtil.flip(coords[1]),
                    coords[2], TextureRotationUtil.flip(coords[3]),
                    coords[4], TextureRotationUtil.flip(coords[5]),
                    coords[6], TextureRotationUtil.flip(coords[7]),
            };
        }
        // clear resets position and limit, so the buffer is refilled from 0 on every draw.
        mTextureBuffer.clear();
        mTextureBuffer.put(coords).position(0);

        mCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mCubeBuffer);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        GLES20.glVertexAttribPointer(mAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        GLES20.glEnableVertexAttribArray(mAttribTextureCoordinate);

        if (mUniformAlpha >= 0) {
            GLES20.glUniform1f(mUniformAlpha, mAlpha);
        }
        // Runs after the alpha uniform is set and with the caller's program in use. Uniform calls
        // apply to the current program.
        bindTextures(textures, colorOffset, colorMat);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Only unit 0 is unbound; textures a subclass bound on units 1 and 2 stay bound, and unit
        // 0 is left active.
        GLES20.glDisableVertexAttribArray(mAttribPosition);
        GLES20.glDisableVertexAttribArray(mAttribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Deletes the program; init builds it again.
     */
    public void destroy() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        mIsInitialized = false;
        // The buffers are dropped with the program; init allocates new ones.
        mCubeBuffer = null;
        mTextureBuffer = null;
    }
}
