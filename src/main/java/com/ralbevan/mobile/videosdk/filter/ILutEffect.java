package com.ralbevan.mobile.videosdk.filter;

import android.content.Context;

/**
 * A colour lookup-table effect: maps each pixel of a texture through a 512x512 LUT image (an 8x8
 * grid of 64x64 blue slices) into a framebuffer texture. Runs on a thread with a current GL
 * context.
 */
public interface ILutEffect {

    /**
     * Builds the GL program; returns false when it cannot be built.
     */
    boolean initEffect(Context context);

    /**
     * Strength of the effect, 0 (input unchanged) to 1 (fully mapped).
     */
    void setIntensity(float intensity);

    /**
     * Draws srcTexture mapped through lutTexture into outTexture, attached to outFbo, at width by
     * height; returns outTexture, or srcTexture when nothing was drawn.
     */
    int processEffect(int srcTexture, int lutTexture, int width, int height, int outFbo, int outTexture);

    /**
     * Frees the program that initEffect built; initEffect can build it again.
     */
    void releaseEffect();
}
