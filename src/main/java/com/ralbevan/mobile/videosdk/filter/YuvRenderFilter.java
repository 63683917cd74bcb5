/*
 * Converts three separate I420 planes to RGB on the GPU. bindTextures puts Y, U and V on units 0
 * to 2 and uploads the 3x3 matrix and the offset it is given. The shader adds the offset to the
 * sampled YUV triple and then multiplies by the matrix. onInit must run on the linked program
 * before bindTextures, because it caches every location used there.
 */
package com.ralbevan.mobile.videosdk.filter;

import android.opengl.GLES20;

/**
 * Draws I420 planes (textures[0..2]: Y, U, V luminance textures on units 0 to 2) as RGB, with
 * the colour offset and matrix that draw is given (see FilterBase's BT.601 and BT.709 tables).
 */
public class YuvRenderFilter extends FilterBase {

    /**
     * Each plane is a one-channel texture read through .r, and all three are read at the same
     * coordinate, so the sampler scales up the quarter-size U and V planes of I420. Output alpha
     * comes from the alpha uniform, not from any plane.
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D SamplerY;\n" +
            "uniform sampler2D SamplerU;\n" +
            "uniform sampler2D SamplerV;\n" +
            "uniform mat3 colorMat;\n" +
            "uniform vec3 colorOffset;\n" +
            "uniform float alpha;\n" +
            "void main() {\n" +
            "    vec3 yuv = vec3(texture2D(SamplerY, textureCoordinate).r,\n" +
            "                    texture2D(SamplerU, textureCoordinate).r,\n" +
            "                    texture2D(SamplerV, textureCoordinate).r);\n" +
            "    vec3 rgb = colorMat * (yuv + colorOffset);\n" +
            "    gl_FragColor = vec4(rgb, alpha);\n" +
            "}";

    public int mUniformTextureY = -1;
    public int mUniformTextureU = -1;
    public int mUniformTextureV = -1;
    public int mUniformColorMat = -1;
    public int mUniformColorOffset = -1;

    public YuvRenderFilter(boolean flipVertical) {
        super(FRAGMENT_SHADER, flipVertical);
    }

    @Override
    public void onInit() {
        mUniformTextureY = GLES20.glGetUniformLocation(mProgram, "SamplerY");
        mUniformTextureU = GLES20.glGetUniformLocation(mProgram, "SamplerU");
        mUniformTextureV = GLES20.glGetUniformLocation(mProgram, "SamplerV");
        mUniformColorMat = GLES20.glGetUniformLocation(mProgram, "colorMat");
        mUniformColorOffset = GLES20.glGetUniformLocation(mProgram, "colorOffset");
    }

    @Override
    public void bindTextures(int[] textures, float[] colorOffset, float[] colorMat) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(mUniformTextureY, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glUniform1i(mUniformTextureU, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
        GLES20.glUniform1i(mUniformTextureV, 2);

        // colorMat needs 9 floats, read column by column because transpose is false, the only
        // value GLES 2 accepts. colorOffset needs 3 floats and is added before the multiply.
        GLES20.glUniformMatrix3fv(mUniformColorMat, 1, false, colorMat, 0);
        GLES20.glUniform3fv(mUniformColorOffset, 1, colorOffset, 0);
    }
}
