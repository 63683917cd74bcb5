/*
 * A GL filter that evens out frame brightness. The fragment shader samples separate Y, U and V
 * textures and converts them to RGB. It scales the colour by how far a supplied average luminance
 * sits from mid-grey, compresses highlights with a tone curve, and writes the result back as YUV
 * in the colour channels. The average comes from the native calcAvgLum over a YUV buffer and a
 * t/b/l/r region, and avgLumLocation is where the shader expects it.
 */
package com.ralbevan.mobile.video.proc;

import android.opengl.GLES20;

import sdk.media.engine.video.gles.GlFilter;

public class AEFilter extends GlFilter {

    public int avgLumLocation;

    public float luminance;

    public static native float calcAvgLum(byte[] yuv, int width, int height, int t, int b, int l, int r);

    @Override
    public void initLocations() {
        super.initLocations();
        avgLumLocation = GLES20.glGetUniformLocation(program, "avgLum");
        GLES20.glGetUniformLocation(program, "t");
        GLES20.glGetUniformLocation(program, "b");
        GLES20.glGetUniformLocation(program, "l");
        GLES20.glGetUniformLocation(program, "r");
    }


    /**
     * With avgLum 0.25 the exposure factor is 0.5 / 0.251 ≈ 1.99, so a channel of 0.5 becomes
     * about 0.996, then 0.996 × (1 + 0.996 / 1.5) ≈ 1.657, then 1.657 / 2.657 ≈ 0.62; a brighter
     * average shrinks the factor and darkens the frame.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;"
                    + "uniform sampler2D SamplerY;"
                    + "uniform sampler2D SamplerU;"
                    + "uniform sampler2D SamplerV;"
                    + "uniform lowp float avgLum;"
                    + "varying vec2 textureCoordinate;"
                    + "void main()"
                    + "{"
                    + "    const float MIDDLE_GREY = 0.5;"
                    + "    const float FUDGE = 0.001;"
                    + "    const float L_WHITE = 1.5;"
                    + "    mediump vec3 yuv;"
                    + "    mediump vec3 rgb;"
                    + "\t  mediump vec3 res;"
                    + "        yuv.x = texture2D(SamplerY, textureCoordinate).r;"
                    + "        yuv.y = texture2D(SamplerU, textureCoordinate).r;"
                    + "        yuv.z = texture2D(SamplerV, textureCoordinate).r;"
                    + "        yuv.xyz = yuv.xyz + vec3(-0.0625, -0.5, -0.5);"

                    + "        rgb = mat3(  1.164,   1.164,   1.164,                         0,   -.391,   2.018,                     1.596,   -.813,       0) * yuv;"

                    + "        rgb*= MIDDLE_GREY / (FUDGE + avgLum);"
                    + "        rgb *= (1.0 + rgb / L_WHITE);"
                    + "        rgb /= (1.0 + rgb);"

                    + "        res.x =  (0.257 * rgb.x) + (0.504 * rgb.y) + (0.098 * rgb.z) + 0.0625 ;"
                    + "        res.y  = (0.439 * rgb.x) - (0.368 * rgb.y) - (0.071 * rgb.z) + 0.500;"
                    + "        res.z = -(0.148 * rgb.x) - (0.291 * rgb.y) + (0.439 * rgb.z) + 0.500;"
                    + "        gl_FragColor = vec4(res,1.0);"
                    + "}";



    public AEFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                FRAGMENT_SHADER);
    }

}
