/*
 * The EGL helper as its render thread sees it: enter, swap and exit on the GL thread, attach and
 * detach a SurfaceHolder, and query context state. EglHelper implements it.
 */
package com.lorlator.mobile.sharedcontext;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public interface IEglHelper {
    public void enterGLThread();

    public void onSwapGLThread();

    public void exitGLThread();

    public void attachSurfaceToContext(SurfaceHolder surfaceHolder);

    public void detachSurfaceFromContext();

    boolean isExclusiveContext();

    boolean isGLES30Enabled();

    boolean isEGLSurfaceReady();

    boolean isReserveContext();

    public void setSurfaceTexture(SurfaceTexture surfaceTexture);
}
