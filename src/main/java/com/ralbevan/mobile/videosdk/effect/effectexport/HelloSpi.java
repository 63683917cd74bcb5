package com.ralbevan.mobile.videosdk.effect.effectexport;

import android.content.Context;

/**
 * The effect engine as the render code sees it: engine start, sticker materials, face lift,
 * per-frame texture processing and face counts. Engine work is asynchronous and reported through
 * the callbacks of this package.
 */
public interface HelloSpi {

    String type();

    String sayHello();

    /**
     * Completion is reported through initCallback.onInitDone.
     */
    void initVenusEngine(IVenusInitCallback initCallback, Context context, String appKey, String logDir, String modelDir);

    /**
     * The outcome arrives through cb.onLoadDone together with the material's trigger flags.
     */
    boolean loadMaterial(String dir, IVenusLoadCallback cb);

    /**
     * The outcome arrives through cb.onUnloadDone.
     */
    void unloadMaterial(IVenusUnloadCallback cb);

    void release();

    void setFaceliftLevel(int levelEye, int levelFace);

    boolean isGLES30Enable();

    /**
     * Whether processWithTexture has anything to draw.
     */
    boolean isWorking();

    /**
     * Runs the effects over originTextureId on the calling GL thread; returns the texture to show.
     */
    int processWithTexture(byte[] nv21Data, int originTextureId, int originWidth, int originHeight, boolean isBackCamera);

    /**
     * Frees the calling GL thread's resources.
     */
    void releaseRenderResource();

    boolean initSharedContext(int width, int height);

    /**
     * Pairs with initSharedContext.
     */
    void releaseSharedContext();

    String getCurrentMaterialForDebug();

    int getFaceNumAdvanced();

    /**
     * Counts faces in the raw frame passed in. getFaceNumAdvanced takes no frame.
     */
    int getFaceNumBasis(int width, int height, int format, byte[] data);
}
