package com.ralbevan.mobile.videosdk.effect.effectexport;

/**
 * Result of unloading the current sticker material.
 */
public interface IVenusUnloadCallback {
    /**
     * Answers HelloSpi.unloadMaterial. result is false when the unload failed.
     */
    void onUnloadDone(boolean result);
}
