package com.ralbevan.mobile.videosdk.effect.venus.resource;

/**
 * Framebuffers with their colour textures, owned by one GL thread and sized to the frame. A slot
 * that has no framebuffer reports -1.
 */
public interface GLResource {

    String TAG = "GLResource";

    /**
     * Returns false when the framebuffers cannot be built at w by h; every slot then reports -1.
     */
    boolean onInit(int w, int h);

    int fbo0();

    int tex0();

    int fbo1();

    int tex1();

    boolean onResize(int w, int h);

    void onDestroy();
}
