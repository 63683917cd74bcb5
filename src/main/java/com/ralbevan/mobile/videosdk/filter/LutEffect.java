/*
 * Colour-grades a texture through a lookup-table image on the GPU. processEffect saves the current
 * framebuffer binding, points outFbo at outTexture, binds the program, then calls setSize and draw
 * with a two-texture array that bindTextures reads as textures[0] and textures[1]. onInit caches
 * the uniform locations once the program exists. initEffect must succeed before processEffect
 * draws anything; until then it hands back srcTexture untouched.
 */
package com.ralbevan.mobile.videosdk.filter;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Lookup-table colour effect (see ILutEffect), drawn through FilterBase: textures[0] is the
 * picture on unit 0 and textures[1] the LUT on unit 1, mixed with the picture by the intensity.
 */
public class LutEffect extends FilterBase implements ILutEffect {

    /**
     * Blue picks the tiles: b times 63 falls between two of the 64 tiles, each is read at (r, g)
     * inside it, and the two lookups are blended by the fractional part. Example: b = 0.5 gives
     * 31.5, so tile 31 (column 7, row 3) and tile 32 (column 0, row 4) are mixed half and half.
     * Each tile is 0.125 wide. The half-texel offset and the 0.125 - 1/512 span put r and g of 0
     * and 1 on texel centres inside the tile, so samples do not reach a neighbouring tile. Alpha
     * stays the picture's own.
     */
    public static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D lutTexture;\n" +
            "uniform float intensity;\n" +
            "void main() {\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float blueColor = textureColor.b * 63.0;\n" +
            "    vec2 quad1;\n" +
            "    quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "    vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "    vec2 texPos1;\n" +
            "    texPos1.x = (quad1.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.r);\n" +
            "    texPos1.y = (quad1.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.g);\n" +
            "    vec2 texPos2;\n" +
            "    texPos2.x = (quad2.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.r);\n" +
            "    texPos2.y = (quad2.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.g);\n" +
            "    vec4 newColor1 = texture2D(lutTexture, texPos1);\n" +
            "    vec4 newColor2 = texture2D(lutTexture, texPos2);\n" +
            "    vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "    gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.a), intensity);\n" +
            "}";

    /**
     * Uniform locations stay -1 until onInit reads them from the linked program; GL ignores
     * uniform calls made at location -1.
     */
    public int mUniformTexture = -1;
    public int mUniformLutTexture = -1;
    public int mUniformIntensity = -1;
    /**
     * Uploaded at every draw, so a setIntensity call takes effect on the next processEffect.
     */
    public float mIntensity = 1.0f;

    public LutEffect() {
        super(FRAGMENT_SHADER, false);
    }

    @Override
    public void onInit() {
        mUniformTexture = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        mUniformLutTexture = GLES20.glGetUniformLocation(mProgram, "lutTexture");
        mUniformIntensity = GLES20.glGetUniformLocation(mProgram, "intensity");
    }

    @Override
    public void bindTextures(int[] textures, float[] colorOffset, float[] colorMat) {
        // Sampler uniforms take the unit index, not the texture id: 0 for the picture and 1 for
        // the LUT. The colour offset and matrix are not read here, and processEffect passes null
        // for both.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(mUniformTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glUniform1i(mUniformLutTexture, 1);
        GLES20.glUniform1f(mUniformIntensity, mIntensity);
    }

    /**
     * The built-in shader needs no resources, so context may be null.
     */
    @Override
    public boolean initEffect(Context context) {
        init();
        // This is the same check that processEffect uses to decide whether to draw at all.
        return isInitialized();
    }

    @Override
    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    /**
     * The framebuffer that was bound before is bound again afterwards.
     */
    @Override
    public int processEffect(int srcTexture, int lutTexture, int width, int height, int outFbo, int outTexture) {
        if (!isInitialized()) {
            return srcTexture;
        }
        // The binding is read before outFbo is bound, so it can be put back at the end.
        int[] preFbo = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, preFbo, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFbo);
        // The texture is attached on every call, so one outFbo can serve a different outTexture
        // each time. outTexture must already be allocated at width by height.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outTexture, 0);

        useProgram();
        setSize(width, height);
        draw(new int[] {srcTexture, lutTexture}, null, null, 0);
        unUseProgram();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, preFbo[0]);
        return outTexture;
    }

    @Override
    public void releaseEffect() {
        destroy();
    }
}
