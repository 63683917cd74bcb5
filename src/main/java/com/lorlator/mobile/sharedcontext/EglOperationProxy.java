/*
 * Chooses the shared-context or the exclusive-context implementation at construction and forwards
 * every IEglOperation call to whichever one is current. If entering the GL thread fails on the
 * current impl, it replaces that impl with an exclusive one for good and enters again. After that,
 * all later calls go to the replacement.
 */
package com.lorlator.mobile.sharedcontext;

import android.view.SurfaceHolder;

import app.log.AppLogFacade;

public class EglOperationProxy implements IEglOperation {

    public final IEglCallback mEglCallback;
    public final boolean mIsTextureView;
    public IEglOperation mEglOpImpl;

    public EglOperationProxy(boolean isTextureView, boolean useSharedContext, IEglCallback eglCallback) {
        mIsTextureView = isTextureView;
        mEglCallback = eglCallback;
        if(useSharedContext){
            mEglOpImpl = new ShareContextEglOpImpl(isTextureView, eglCallback);
        }else{
            mEglOpImpl = new ExclusiveContextEglOpImpl(isTextureView, eglCallback);
        }
    }

    @Override
    public boolean onEnterGLThread() {
        // The replacement's own result is ignored, so this method reports true whether or not
        // either attempt worked.
        if (!mEglOpImpl.onEnterGLThread()) {
            // fallback: no shared_context , use exclusive context
            AppLogFacade.info("ContentValues", "ShareContext onEnterGLThread fail, create ExclusiveContext");
            mEglOpImpl = new ExclusiveContextEglOpImpl(mIsTextureView, mEglCallback);
            mEglOpImpl.onEnterGLThread();
        }
        return true;
    }

    @Override
    public void onExitGLThread() {
        mEglOpImpl.onExitGLThread();
    }

    @Override
    public int onSwapGLThread() {
        return mEglOpImpl.onSwapGLThread();
    }

    @Override
    public void detachSurfaceFromContext() {
        mEglOpImpl.detachSurfaceFromContext();
    }

    @Override
    public void attachSurfaceToContext(SurfaceHolder surfaceHolder) {
        mEglOpImpl.attachSurfaceToContext(surfaceHolder);
    }

    @Override
    public boolean isEGLSurfaceReady() {
        return mEglOpImpl.isEGLSurfaceReady();
    }
}
