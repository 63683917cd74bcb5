/*
 * Owns the EGL display, config, context and window surface for one renderer, and hands strategy
 * choices to an EglOperationProxy that calls back into this object through IEglCallback. The
 * render thread drives enterGLThread, onSwapGLThread and exitGLThread. attachSurfaceToContext and
 * detachSurfaceFromContext are forwarded to the operation impl, and the exclusive impl posts its
 * work back to the render thread through queueEvent. On the exclusive path,
 * initExclusiveWindowContext builds an ES3 context when preferred and possible and otherwise an
 * ES2 one. deinitExclusiveWindowContext unbinds and releases everything in turn. isReserveContext
 * decides whether a surface attach or detach also builds or tears down the context.
 */
package com.lorlator.mobile.sharedcontext;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.log.AppLogFacade;

public class EglHelper implements IEglHelper, IEglCallback{

    public final static String TAG = "EglHelper";

    /**
     * Created with this helper as its callback, so calls made through it can come back into
     * initExclusiveWindowContext, attachExclusiveWindow and the other IEglCallback methods.
     */
    public IEglOperation mEglOpImpl;
    public EGL10 mEgl;
    /**
     * These four hold the EGL_NO_* sentinels whenever nothing is created. The attach, detach and
     * teardown code compares against those sentinels rather than null.
     */
    public EGLDisplay mEglDisplay = EGL10.EGL_NO_DISPLAY;
    public EGLConfig mEglConfig;
    public EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
    public EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    public boolean mGLES30Enabled = false;
    public boolean mGLES30Preferred = false;
    public boolean mIsTextureView; // false for surfaceView
    public boolean mIsLowMemoryDevice = true;

    public volatile boolean mExclusiveContext = false;
    public IRenderThreadCallback mRenderThreadCallback;

    public SurfaceTexture mSurfaceTexture = null;

    /**
     * True for a TextureView or a device not marked low-memory. For example, a SurfaceView on a
     * low-memory device gets false, so its context is torn down on each detach and rebuilt on each
     * attach.
     */
    @Override
    public boolean isReserveContext() {
        return mIsTextureView || !mIsLowMemoryDevice;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture){
        mSurfaceTexture = surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture(){
        return mSurfaceTexture;
    }

    /**
     * Runs on the render thread from the exclusive impl's queued attach, before the window surface
     * is made. This gives the context a chance to exist before attachExclusiveWindow needs it.
     */
    @Override
    public void onAttachSurface() {
        if (!isReserveContext()) {
            enterGLThread();
        }
    }

    @Override
    public void onDetachSurface() {
        if (!isReserveContext()) {
            exitGLThread();
        }
    }

    public EglHelper(boolean GLES30Preferred, boolean isTextureView, boolean useSharedContext,
                     boolean isLowMemoryDevice, IRenderThreadCallback renderThreadCallback) {
        mEgl = (EGL10)EGLContext.getEGL();
        mGLES30Preferred = GLES30Preferred;
        mEglOpImpl = new EglOperationProxy(isTextureView, useSharedContext, this);
        mRenderThreadCallback = renderThreadCallback;
        mIsLowMemoryDevice = isLowMemoryDevice;
        mIsTextureView = isTextureView;
    }

    /**
     * Asks for at most one RGBA8888 config with no depth or stencil. With useES3 the renderable
     * type is 0x4 | 0x40 = 0x44. It returns null if eglChooseConfig fails, and configs[0] also
     * stays null when the call succeeds with zero matches.
     */
    private EGLConfig getConfig(boolean useES3) {
        int renderType = 0x4; // EGL_OPENGL_ES2_BIT
        if (useES3) {
            renderType |= 0x40; // EGL_OPENGL_ES3_BIT_KHR
        }
        int[] configAttribs = new int[] {
                EGL10.EGL_RENDERABLE_TYPE, renderType,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (! mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, 1, numConfigs) ) {
            return null;
        }
        return configs[0];
    }

    private boolean checkGLError() {
        int error = GLES20.glGetError();
        if(error != GLES20.GL_NO_ERROR) {
            AppLogFacade.error(TAG, "GL error = 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    /**
     * Logs a stack trace with the error so the failing caller can be found. Several callers use
     * only the boolean, or embed it in their own log line.
     */
    private boolean checkEglError(){
        int eglError = mEgl.eglGetError();
        if (eglError != EGL10.EGL_SUCCESS) {
            AppLogFacade.error(TAG, "EGL error = 0x" + Integer.toHexString(eglError) + Log.getStackTraceString(new Throwable()));
            return false;
        }
        return true;
    }

    public static void dumpGPUInfo() {
    }

    /**
     * The ES3 attempt needs both the preference and API level 18 or higher. Its context is dropped
     * if EGL reports an error afterwards, which lets Step 2 fall back to ES2. mGLES30Enabled
     * becomes true only when an ES3 context survives. With no stored SurfaceTexture, the context
     * is created but nothing is made current.
     */
    @Override
    public void initExclusiveWindowContext(SurfaceTexture surface) {
        mExclusiveContext = true;
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        boolean initedEgl = mEgl.eglInitialize(mEglDisplay, version);
        AppLogFacade.debug(TAG, "[initEx] egl version " + version[0] + "." + version[1]);
        if (! initedEgl) {
            AppLogFacade.debug(TAG, "[initEx] error " + checkEglError());
        }

        // Step 1: try create ES3 context if need & possible
        if (mGLES30Preferred && Build.VERSION.SDK_INT >= 18) {
            mEglConfig = getConfig(true);
            int[] attrib3_list = {
                    0x3098 /* EGL_CONTEXT_CLIENT_VERSION */, 3,
                    EGL10.EGL_NONE
            };
            try {
                mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, attrib3_list);
                if (mEglContext== EGL10.EGL_NO_CONTEXT) {
                    AppLogFacade.error(TAG, "[initEx] error " + checkEglError());
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                AppLogFacade.errorWithThrowable(TAG, "[initEx] create GLES30 context failed", e);
                // Resetting here makes the later check treat a thrown failure the same as an
                // EGL_NO_CONTEXT return.
                mEglContext = EGL10.EGL_NO_CONTEXT;
            }
            if(!checkEglError() && mEglContext != EGL10.EGL_NO_CONTEXT) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = EGL10.EGL_NO_CONTEXT;
            }
        }

        // Step 2: create ES2 context
        if (mEglContext == EGL10.EGL_NO_CONTEXT) {
            mEglConfig = getConfig(false);
            int[] attrib2_list = {
                    0x3098 /* EGL_CONTEXT_CLIENT_VERSION */, 2, // OPENGL_ES2_BIT = 0x0004; so ES2 using version 2.
                    EGL10.EGL_NONE
            };
            try {
                mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, attrib2_list);
                if (mEglContext == EGL10.EGL_NO_CONTEXT) {
                    AppLogFacade.error(TAG, "[initEx] error " + checkEglError());
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                AppLogFacade.errorWithThrowable(TAG, "[initEx] create GLES20 failed", e);
            }
            checkEglError();

            AppLogFacade.info(TAG, "[initEx] create context: GLES20");
        } else {
            mGLES30Enabled = true;
            AppLogFacade.info(TAG, "create context: GLES30");
        }

        // the window surface is built on the stored surface texture
        if (mSurfaceTexture != null) {
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceTexture, null);
            if (mEglSurface == EGL10.EGL_NO_SURFACE) {
                AppLogFacade.error(TAG, "[initEx] error " + checkEglError());
            }
            checkEglError();

            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                AppLogFacade.error(TAG, "[initEx] eglMakeCurrent error " + checkEglError());
            } else {
                dumpGPUInfo();
            }
        }
    }

    @Override
    public boolean isEGLSurfaceReady() {
        return mEglOpImpl.isEGLSurfaceReady();
    }

    @Override
    public void queueEvent(Runnable r) {
        mRenderThreadCallback.queueEvent(r);
    }

    @Override
    public void detachExclusiveWindow() {
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    @Override
    public boolean attachExclusiveWindow(SurfaceHolder surfaceHolder) {
        if (mEglContext != EGL10.EGL_NO_CONTEXT) {
            if(mEglSurface != EGL10.EGL_NO_SURFACE){
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surfaceHolder, null);
            if(mEglSurface == EGL10.EGL_NO_SURFACE){
                AppLogFacade.error(TAG, "[setupExclusiveWindow] eglCreateWindowSurface fail " + checkEglError());
                return false;
            }

            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                AppLogFacade.error(TAG, "[setupExclusiveWindow] eglMakeCurrent fail " + checkEglError());
                return false;
            }

            AppLogFacade.error(TAG, "[setupExclusiveWindow] ok");

            dumpGPUInfo();
        } else {
            AppLogFacade.error(TAG, "[setupExclusiveWindow] fail without mEglContext");
            return false;
        }
        return true;
    }

    @Override
    public void deinitExclusiveWindowContext() {
        if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
            AppLogFacade.error(TAG, "[deinitExclusive] 1 error " + checkEglError());
        }
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            if (!mEgl.eglDestroySurface(mEglDisplay, mEglSurface)) {
                AppLogFacade.error(TAG, "[deinitExclusive] 2 error " + checkEglError());
            }
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }
        if (!mEgl.eglDestroyContext(mEglDisplay, mEglContext)) {
            AppLogFacade.error(TAG, "[deinitExclusive] 3 error " + checkEglError());
        }
        mEglContext = EGL10.EGL_NO_CONTEXT;
        if (!mEgl.eglTerminate(mEglDisplay)) {
            AppLogFacade.error(TAG, "[deinitExclusive] 4 error " + checkEglError());
        }
    }

    /**
     * Reads the GL and EGL error state after the impl's setup so that problems from context
     * creation are logged here.
     */
    public void enterGLThread() {
        mEglOpImpl.onEnterGLThread();
        checkGLError();
        checkEglError();
    }

    public void exitGLThread() {
        mEglOpImpl.onExitGLThread();
    }

    public boolean isExclusiveContext() {
        return mExclusiveContext;
    }

    public boolean isGLES30Enabled() {
        return mGLES30Enabled;
    }

    /**
     * With its own window surface, this helper swaps directly and ignores the result. Otherwise
     * the impl swaps, and only a code other than EGL_SUCCESS is logged, together with a GL
     * out-of-memory check. The exclusive impl always returns EGL_SUCCESS, so nothing is logged for
     * it.
     */
    public void onSwapGLThread(){
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
        } else {
            int swapResult = mEglOpImpl.onSwapGLThread();
            if (swapResult != 0x3000 /* EGL_SUCCESS */) {
                AppLogFacade.error(TAG, "[run] no swap , error " + swapResult);
                if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY)
                    AppLogFacade.error(TAG, "[run] OOM ");
            }
        }
    }

    public void detachSurfaceFromContext() {
        mEglOpImpl.detachSurfaceFromContext();
    }

    public void attachSurfaceToContext(SurfaceHolder surfaceHolder) {
        mEglOpImpl.attachSurfaceToContext(surfaceHolder);
    }
}
