/*
 * Draws a single RGBA texture through FilterBase, with only its alpha scaled.
 */
package com.ralbevan.mobile.videosdk.filter;

import android.opengl.GLES20;

/**
 * Draws one RGBA texture (textures[0], unit 0) with its alpha scaled by setAlpha.
 */
public class RgbaRenderFilter extends FilterBase {

    /**
     * rgb passes through as sampled and only alpha is multiplied: a texel (0.8, 0.4, 0.2, 1.0)
     * with alpha 0.5 gives (0.8, 0.4, 0.2, 0.5).
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float alpha;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alpha);\n" +
            "}";

    public int mUniformTexture = -1;

    /**
     * No vertical flip by default.
     */
    public RgbaRenderFilter() {
        this(false);
    }

    public RgbaRenderFilter(boolean flipVertical) {
        super(FRAGMENT_SHADER, flipVertical);
    }

    @Override
    public void onInit() {
        mUniformTexture = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
    }

    @Override
    public void bindTextures(int[] textures, float[] colorOffset, float[] colorMat) {
        // The sampler is bound to unit 0; neither colour array is read here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(mUniformTexture, 0);
    }
}
