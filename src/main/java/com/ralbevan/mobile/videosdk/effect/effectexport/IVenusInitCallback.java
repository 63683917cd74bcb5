package com.ralbevan.mobile.videosdk.effect.effectexport;

/**
 * Result of starting the effect engine: whether the engine and the face-detection licence came up.
 */
public interface IVenusInitCallback {
    /**
     * Both flags are reported together in one call, answering initVenusEngine.
     */
    void onInitDone(boolean enableVenus, boolean enableBvt);
}
