/*
 * Manages a shared EGL context, through ContextManager, for a GL thread that draws either to a
 * texture view or to a SurfaceView-style holder. In texture view mode, onEnterGLThread binds the
 * context to the callback's SurfaceTexture once, and attach/detach do nothing. In holder mode,
 * attachSurfaceToContext and detachSurfaceFromContext post their work to the GL thread through the
 * callback's queueEvent. They then block the calling thread for up to TIMEOUT seconds. The handle
 * and surface flags are written from both the calling thread and the GL thread, and onSwapGLThread
 * reads them to decide whether a swap may happen.
 */
package com.lorlator.mobile.sharedcontext;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;

import app.log.AppLogFacade;
import app.log.XlogFacade;

public class ShareContextEglOpImpl implements IEglOperation {
    public static final String TAG = "ShareContextEglOpImpl";
    public IEglCallback mEglCallback = null;

    /**
     * In seconds; limits how long attach and detach block the calling thread waiting for the
     * queued GL work.
     */
    public static final long TIMEOUT = 5L;

    /**
     * Zero means no context; set in onEnterGLThread and reset in onExitGLThread or when
     * makeCurrent fails there.
     */
    public long mEGLContextHandle = 0L;
    public boolean mEGLSurfaceCreated = false;
    /**
     * Cleared by detach before its work is queued, so swaps on the GL thread stop before the
     * surface is destroyed.
     */
    public boolean mSurfaceValidOnUIThread = true; // true 表示有效

    public Surface mTextureSurface = null;
    public boolean mIsTextureView = false;

    public ShareContextEglOpImpl(boolean isTextureView, IEglCallback callback) {
        mIsTextureView = isTextureView;
        mEglCallback = callback;
    }

    @Override
    public void detachSurfaceFromContext() {

        // A texture view surface is bound when the context is created, so there is nothing to
        // detach here.
        if (mIsTextureView) {
            return;
        }
        XlogFacade.info(TAG, "[detachSurfaceFromContext] begin");
        mSurfaceValidOnUIThread = false;

        final CountDownLatch latch = new CountDownLatch(1);

        mEglCallback.queueEvent(new Runnable() {
            @Override
            public void run() {
                XlogFacade.info(TAG, "[detachSurfaceFromContext] run begin");
                try {
                    destroySurface();
                    mEglCallback.onDetachSurface();
                } finally {
                    latch.countDown();
                }
                XlogFacade.info(TAG, "[detachSurfaceFromContext] run end ");
            }
        });
        try {
            // On timeout the caller goes on while the queued task may still run later on the GL
            // thread.
            latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        if (latch.getCount() != 0L) {
            AppLogFacade.error(TAG, "[detachSurfaceFromContext] wait error/timeout");
        } else {
            XlogFacade.info(TAG, "[detachSurfaceFromContext] wait ok");
        }
        mSurfaceValidOnUIThread = false;
        XlogFacade.info(TAG, "[detachSurfaceFromContext] end ");
    }

    private void destroySurface() {
        // The flag is cleared even when the destroy call reports failure, so later swaps never
        // target the old surface.
        if (mEGLContextHandle != 0L && mEGLSurfaceCreated) {
            if (!ContextManager.destroyEGLSurface(mEGLContextHandle)) {
                XlogFacade.error(TAG, "[detachSurfaceFromContext] fail");
            }
            mEGLSurfaceCreated = false;
        }

        if (!mEGLSurfaceCreated) {
            return;
        }

        XlogFacade.error(TAG, String.format(Locale.ENGLISH,
                "[detachSurfaceFromContext] lost surface context %d surface %b",
                mEGLContextHandle,
                mEGLSurfaceCreated));
    }

    @Override
    public void attachSurfaceToContext(SurfaceHolder surfaceHolder) {

        if (mIsTextureView) {
            return;
        }

        XlogFacade.info(TAG, "[attachSurfaceToContext] begin " + surfaceHolder);
        // Set before queueing; until the GL task finishes, swaps still depend on
        // mEGLSurfaceCreated.
        mSurfaceValidOnUIThread = true;

        final CountDownLatch latch = new CountDownLatch(1);
        mEglCallback.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback runs before the new surface is created on the same GL thread.
                    mEglCallback.onAttachSurface();
                    reCreateSurface(surfaceHolder);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        if (latch.getCount() != 0L) {
            AppLogFacade.error(TAG, "[attachSurfaceToContext] wait error/timeout");
        } else {
            XlogFacade.info(TAG, "[attachSurfaceToContext] wait ok");
        }

        XlogFacade.info(TAG, "[attachSurfaceToContext] end");
    }

    private void reCreateSurface(final SurfaceHolder surfaceHolder) {
        if (mEGLContextHandle == 0L) {
            AppLogFacade.error(TAG, "[attachSurfaceToContext] fail mEGLContextHandle = nil ");
            return;
        }

        int result;
        // API 18 and below pass the SurfaceHolder itself; newer levels pass its Surface.
        if (isUnderKitKat()) {
            result = ContextManager.createEGLSurface(mEGLContextHandle, surfaceHolder);
        } else {
            result = ContextManager.createEGLSurface(mEGLContextHandle, surfaceHolder.getSurface());
        }

        // The surface counts as created only on EGL_SUCCESS, and only then is the context made
        // current on it.
        mEGLSurfaceCreated           = result == EGL10.EGL_SUCCESS;
        if (mEGLSurfaceCreated) {
            AppLogFacade.error(TAG, "[attachSurfaceToContext] ok");
            if (ContextManager.makeCurrent(mEGLContextHandle) != EGL10.EGL_SUCCESS) {
                AppLogFacade.error(TAG, "[attachSurfaceToContext] make fail");
            } else {
                AppLogFacade.error(TAG, "[attachSurfaceToContext] make ok");
                EglHelper.dumpGPUInfo();
            }
        } else {
            AppLogFacade.error(TAG, "[attachSurfaceToContext] create fail " + result);
        }
    }

    @Override
    public boolean isEGLSurfaceReady() {
        // In texture view mode the window surface comes with the context, so readiness does not
        // depend on the flag.
        return mIsTextureView || mEGLSurfaceCreated;
    }

    @Override
    public boolean onEnterGLThread() {

        if (mIsTextureView) {
            // On newer levels the SurfaceTexture is wrapped in a Surface kept in mTextureSurface
            // so onExitGLThread can release it.
            if (isUnderKitKat()) {
                mEGLContextHandle = ContextManager.createSharedWindowContext(
                        mEglCallback.getSurfaceTexture());
            } else {
                mTextureSurface = new Surface(mEglCallback.getSurfaceTexture());
                mEGLContextHandle = ContextManager.createSharedWindowContext(
                        mTextureSurface);
            }
            XlogFacade.info(TAG, "[onEnterGLThread] createSharedWindowContext " + Long.toHexString(mEGLContextHandle));

            if (mEGLContextHandle != 0L) {
                boolean makeCurrentOk = (ContextManager.makeCurrent(mEGLContextHandle) == EGL10.EGL_SUCCESS);
                // A context that cannot be made current is released and the handle zeroed, so the
                // method returns false.
                if (!makeCurrentOk) {
                    AppLogFacade.error(TAG, "[initGL] createSharedWindowContext make fail");
                    ContextManager.releaseSharedContext(mEGLContextHandle);
                    mEGLContextHandle = 0L;
                } else {
                    EglHelper.dumpGPUInfo();
                }
            }
        } else {
            // An existing handle is reused; in this mode the result of makeCurrent is not checked.
            if (mEGLContextHandle == 0L) {
                mEGLContextHandle = ContextManager.createSharedContext();
            }
            if (mEGLContextHandle != 0L) {
                ContextManager.makeCurrent(mEGLContextHandle);
            }
        }

        if (mEGLContextHandle == 0L) {
            return false;
        }
        return true;
    }

    @Override
    public void onExitGLThread() {
        AppLogFacade.error(TAG, "[onExitGLThread]  " + Long.toHexString(mEGLContextHandle));
        ContextManager.releaseSharedContext(mEGLContextHandle);
        mEGLContextHandle = 0L;

        // Only texture view mode on newer API levels creates this Surface.
        if (mTextureSurface != null) {
            mTextureSurface.release();
            mTextureSurface = null;
        }
    }

    @Override
    public int onSwapGLThread() {
        if (mIsTextureView) {
            return ContextManager.swapBuffer(mEGLContextHandle);
        }
        // Reports EGL_SUCCESS although no swap took place, as also happens below when no surface
        // exists.
        if (!mSurfaceValidOnUIThread) {
            AppLogFacade.error(TAG, "[onSwapGLThread] surface lost on ui thread");
            return EGL10.EGL_SUCCESS;
        }
        if (mEGLSurfaceCreated) {
            return ContextManager.swapBuffer(mEGLContextHandle);
        }
        XlogFacade.info(TAG, String.format(Locale.ENGLISH,
                "[onSwapGLThread] swap no context %d or no surface %b",
                mEGLContextHandle,
                mEGLSurfaceCreated));
        return EGL10.EGL_SUCCESS;
    }

    private boolean isUnderKitKat() {
        // JELLY_BEAN_MR2 is API 18, so this is true for every level before KitKat (19).
        return android.os.Build.VERSION.SDK_INT  <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
