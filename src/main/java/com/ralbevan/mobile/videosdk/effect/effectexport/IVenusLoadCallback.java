package com.ralbevan.mobile.videosdk.effect.effectexport;

/**
 * Result of loading a sticker material, with the material's trigger flags.
 */
public interface IVenusLoadCallback {
    /**
     * Answers HelloSpi.loadMaterial. triggerFlags belong to the material just loaded.
     */
    void onLoadDone(boolean loadResult, int triggerFlags);
}
