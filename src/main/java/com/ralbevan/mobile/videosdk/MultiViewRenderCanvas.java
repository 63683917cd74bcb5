/*
 * Pairs a GLSurfaceView with the YYVideo render mode for it. Both fields stay public and mutable
 * after construction.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;

public class MultiViewRenderCanvas {

    public GLSurfaceView mGLSurfaceView;
    public YYVideo.RenderMode mRenderMode;

    public MultiViewRenderCanvas(GLSurfaceView mGLSurfaceView, YYVideo.RenderMode mRenderMode) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mRenderMode = mRenderMode;
    }
}
