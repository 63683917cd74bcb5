/*
 * Receives a render fps value and a notice that environment init failed.
 */
package com.ralbevan.mobile.videosdk;

public interface RenderStatusCallback {
    void informRenderFps(int fps);
    void envInitFailed();
}
