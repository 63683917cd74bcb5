/*
 * Strategy for context setup, swapping and surface attach or detach. EglOperationProxy picks one
 * implementation and delegates to it.
 */
package com.lorlator.mobile.sharedcontext;

import android.view.SurfaceHolder;

public interface IEglOperation {
    public boolean onEnterGLThread();

    public void onExitGLThread();

    public int onSwapGLThread();

    public void detachSurfaceFromContext();

    public void attachSurfaceToContext(SurfaceHolder surfaceHolder);

    public boolean isEGLSurfaceReady();
}
