/*
 * Draws an input texture into a chosen texture through a chosen framebuffer using a full-viewport
 * quad whose texture coordinates turn the image upside down. The output writes RGB with alpha
 * forced to 1. init compiles and links the shaders, looks up locations and fills the vertex
 * buffers, and draw needs a successful init. release deletes the program and drops the buffers,
 * and mProgID being positive is what marks the filter as usable.
 */
package com.ralbevan.mobile.videosdk.effect.venus.resource;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import app.log2.Logger;

public class FlipRenderFilter {
    public static final String LOCAL_TAG = "[" + FlipRenderFilter.class.getSimpleName() + "]";
    /**
     * Positions are used directly as clip-space coordinates, so no transform matrix is applied.
     */
    public static final String vertexShaderCode =
            "attribute vec2 attPosition;" +
                    "attribute vec2 attTexCoord;" +
                    "varying vec2 texCoord;" +
                    "void main() {" +
                    "  gl_Position = vec4(attPosition, 0.0, 1.0);" +
                    "  texCoord =  attTexCoord;" +
                    "}";

    /**
     * Forcing alpha to 1.0 discards any alpha in the input texture.
     */
    public static final String fragmentShaderCode =
            "precision highp float;" +
                    "varying vec2 texCoord;" +
                    "uniform sampler2D SamplerRGBA;" +
                    "void main() {" +
                    "    gl_FragColor = vec4(texture2D(SamplerRGBA, texCoord).rgb, 1.0);" +
                    "}";

    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right, giving two
     * triangles that cover the viewport.
     */
    public static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,};
    /**
     * Pairs with CUBE by index: bottom-left (-1,-1) samples (0,1) and top-left (-1,1) samples
     * (0,0), so v runs against y and the output is flipped vertically.
     */
    public static final float TEXTURE_COORD_NORMAL[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,};

    public FloatBuffer mGLCubeBuffer = null;    //顶点buffer，顶点缓冲
    public FloatBuffer mGLTextureBuffer = null;

    public int mAttribPosLocation;
    public int mAttribTexCoordLocation;
    public int mUniformTextureLoc;

    public int mProgID = -1;

    /**
     * Returns the shader handle, or -1 after logging the compile info log when compilation fails.
     */
    private int loadShader(String strSource, int iType) {
        int[] compiled = new int[1];
        int iShader = GLES20.glCreateShader(iType);
        GLES20.glShaderSource(iShader, strSource);
        GLES20.glCompileShader(iShader);
        GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.logError(GLResource.TAG, LOCAL_TAG + "Shader compilation failed with reason: " + GLES20.glGetShaderInfoLog(iShader));
            return -1;
        }
        return iShader;
    }

    /**
     * Returns a linked program or -1. After a successful link, deleting the attached shaders only
     * flags them, and GL frees them along with the program.
     */
    private int loadProgram(String strVSource, String strFSource) {
        int iVShader;
        int iFShader;
        int iProgId;
        int[] link = new int[1];
        iVShader = loadShader(strVSource, GLES20.GL_VERTEX_SHADER);
        if (-1 == iVShader) {
            Logger.logError(GLResource.TAG, LOCAL_TAG + "Vertex Shader program failed");
            return -1;
        }
        iFShader = loadShader(strFSource, GLES20.GL_FRAGMENT_SHADER);
        if (-1 == iFShader) {
            Logger.logError(GLResource.TAG, LOCAL_TAG + "Fragment Shader program failed");
            GLES20.glDeleteShader(iVShader);
            return -1;
        }

        iProgId = GLES20.glCreateProgram();
        GLES20.glAttachShader(iProgId, iVShader);
        GLES20.glAttachShader(iProgId, iFShader);

        GLES20.glLinkProgram(iProgId);

        GLES20.glGetProgramiv(iProgId, GLES20.GL_LINK_STATUS, link, 0);
        if (link[0] <= 0) {
            Logger.logError(GLResource.TAG, LOCAL_TAG + "Shader program link error: " + GLES20.glGetProgramInfoLog(iProgId));
            GLES20.glDeleteShader(iVShader);
            GLES20.glDeleteShader(iFShader);
            return -1;
        }

        GLES20.glDeleteShader(iVShader);
        GLES20.glDeleteShader(iFShader);

        return iProgId;
    }

    public boolean init() {
        mProgID = loadProgram(vertexShaderCode, fragmentShaderCode);
        // The <= 0 test covers both the -1 failure result and 0, which glCreateProgram returns on
        // error.
        if (mProgID <= 0) {
            Logger.logError(GLResource.TAG, LOCAL_TAG + "Cannot build FlipRenderFilter filter");
            return false;
        }

        GLES20.glUseProgram(mProgID);
        mAttribPosLocation = GLES20.glGetAttribLocation(mProgID, "attPosition");
        mAttribTexCoordLocation = GLES20.glGetAttribLocation(mProgID, "attTexCoord");
        mUniformTextureLoc = GLES20.glGetUniformLocation(mProgID, "SamplerRGBA");

        // 4 bytes per float, so 8 floats need 32 bytes; direct native-order buffers let GL read
        // the data straight from client memory.
        mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(CUBE).position(0);

        mGLTextureBuffer = ByteBuffer.allocateDirect(TEXTURE_COORD_NORMAL.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureBuffer.put(TEXTURE_COORD_NORMAL).position(0);

        // Unbinding leaves no program current after init returns.
        GLES20.glUseProgram(0);
        return true;
    }

    public boolean isInit() {
        return mProgID > 0;
    }

    public void draw(int inputTexture, int outputTexture, int outFbo) {
        if (mProgID <= 0) {
            Logger.logError(GLResource.TAG, LOCAL_TAG + "draw fail with mProgID < 0 ");
            return;
        }
        GLES20.glUseProgram(mProgID);
        // The output texture is attached again on every call, so one fbo can target different
        // textures; the fbo stays bound afterwards.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);

        // glVertexAttribPointer reads from the buffer's current position, so it is reset to 0
        // before each use.
        mGLCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribPosLocation, 2, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mAttribPosLocation);

        mGLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        GLES20.glEnableVertexAttribArray(mAttribTexCoordLocation);

        // Set the input texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        // The sampler reads texture unit 0, matching the unit activated above.
        GLES20.glUniform1i(mUniformTextureLoc, 0);

        // Four strip vertices give two triangles. The viewport is not set here, so the caller's
        // current viewport decides the covered area.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Only the program is unbound; the framebuffer, bound texture and enabled attribute arrays
        // remain as draw left them.
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Resetting to -1 makes isInit false and repeated release calls no-ops.
        if (mProgID != -1) {
            GLES20.glDeleteProgram(mProgID);
            mProgID = -1;
        }
        mGLCubeBuffer = null;
        mGLTextureBuffer = null;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // This only logs; the program handle is not deleted here.
        if (mProgID != -1) {
            Logger.logError(GLResource.TAG, String.format(Locale.ENGLISH, LOCAL_TAG + "[finalize] OpenGL Memory Leak mProgID = %d ", mProgID));
        }

    }
}
