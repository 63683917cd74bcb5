/*
 * Runs an OpenGL ES 2.0 draw loop on its own thread into a TextureView's SurfaceTexture and leaves
 * the drawing itself to a GLES20ImageRender. The surface listener starts a RenderThread when the
 * texture becomes available, and stops and joins it when the texture is destroyed; the constructor
 * does the same start if the texture already exists. Other threads set update or requestDraw under
 * mLock and notify it. The thread then swaps in any pending renderer, resizes, draws and swaps
 * buffers, and waits on mLock again. All EGL objects are created, made current and destroyed on
 * that thread.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.log2.Logger;

public class TextureViewRender {

    public static final String TAG = "TextureViewRender";
    /**
     * Active renderer, set only on the render thread; toUpdateRender holds a renderer handed in by
     * update until the loop adopts it.
     */
    public GLES20ImageRender render;
    public GLES20ImageRender toUpdateRender;
    public SurfaceTexture mSurface;
    public int mSurfaceWidth;
    public int mSurfaceHeight;
    public final Object mLock = new Object();
    public TextureView view;
    public RenderThread mRenderThread;
    /**
     * Set under mLock by other threads and cleared by the render loop.
     */
    public boolean update;
    public boolean requestDraw;
    /**
     * Kept here as well, so a renderer adopted later gets the current value.
     */
    public boolean drawPreview;

    public EGL10 mEgl;
    public EGLDisplay mEglDisplay;
    public EGLConfig mEglConfig;
    public EGLContext mEglContext;
    public EGLSurface mEglSurface;

    public TextureViewRender(TextureView view) {
        this.view = view;
        // Tags the view with this instance.
        view.setTag(this);
        view.setSurfaceTextureListener(mSurfaceTextureListener);
        // Does the same start as onSurfaceTextureAvailable for a texture that already exists when
        // this object is built.
        if (view.isAvailable()) {
            Logger.logInfo(TAG, "texture already available");
            mSurface = view.getSurfaceTexture();
            mSurfaceWidth = view.getWidth();
            mSurfaceHeight = view.getHeight();
            if (mRenderThread != null) {
                Logger.logWarn(TAG, "previous thread not stopped");
            }
            mRenderThread = new RenderThread();
            mRenderThread.start();
        }
    }

    private void checkEglError() {
        int error;
        if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Logger.logError(TAG, "EGL error = 0x" + Integer.toHexString(error));
        }
    }

    public TextureView view() {
        return view;
    }

    public void setDrawPreview(boolean drawPreview) {
        this.drawPreview = drawPreview;
        // The flag is stored above even with no renderer; an active renderer gets it at once,
        // along with a redraw.
        if (render != null) {
            synchronized (mLock) {
                render.setDrawPreview(drawPreview);
                requestDraw = true;
                mLock.notify();
            }
        }
    }

    public void updateVertexBuffer() {
        if (render != null) {
            synchronized (mLock) {
                render.updateVertexBuffer();
                requestDraw = true;
                mLock.notify();
            }
        }
    }
    public void updateDisplay() {
        if (render != null) {
            synchronized (mLock) {
                render.updateDisplay();
                requestDraw = true;
                mLock.notify();
            }
        }
    }

    public void requestRender() {
        synchronized (mLock) {
            requestDraw = true;
            mLock.notify();
        }
    }

    /**
     * Sets the stop flag under the lock and wakes a waiting loop, then join waits until deinitGL
     * has run; mRenderThread must be non-null here, and if join throws, the reference is kept.
     */
    public void stopRunning() {
        synchronized (mLock) {
            mRenderThread.stopRunning();
            mLock.notify();
        }
        try {
            mRenderThread.join();
            mRenderThread = null;
        } catch (Exception e) {
        }
    }

    /**
     * Passing null keeps the current renderer but still makes the loop call onSurfaceChanged with
     * the current size.
     */
    public void update(GLES20ImageRender render) {
        view.setSurfaceTextureListener(mSurfaceTextureListener);
        synchronized (mLock) {
            update = true;
            toUpdateRender = render;
            mLock.notify();
        }
    }

    public TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.logInfo(TAG, "onSurfaceTextureAvailable");
            mSurface = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (mRenderThread != null) {
                Logger.logWarn(TAG, "previous thread not stopped");
            }
            mRenderThread = new RenderThread();
            mRenderThread.start();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.logInfo(TAG, "onSurfaceTextureSizeChanged");
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // Marks the loop for onSurfaceChanged with the new size.
            update(null);
            requestRender();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.logInfo(TAG, "onSurfaceTextureDestroyed");
            stopRunning();
            // Returning true tells TextureView that it may release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public class RenderThread extends Thread {

        /**
         * mStarted is false until the first setup pass, which makes run set up the renderer
         * against this thread's fresh EGL context.
         */
        public boolean mStopped;
        public boolean mStarted;

        private void initGL() {
            mEgl = (EGL10) EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            checkEglError();

            int[] version = new int[2];
            mEgl.eglInitialize(mEglDisplay, version);
            checkEglError();

            int[] configsNum = new int[1];
            EGLConfig[] eglConfigs = new EGLConfig[1];
            // Asks for RGBA 8888 with no depth or stencil buffer and ES 2 rendering; the first
            // matching config is used.
            int[] configSpec = new int[] {
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };

            mEgl.eglChooseConfig(mEglDisplay, configSpec, eglConfigs, 1, configsNum);
            EGLConfig eglConfig = eglConfigs[0];
            mEglConfig = eglConfig;

            int[] contextSpec = new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            mEglContext = mEgl.eglCreateContext(mEglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextSpec);
            checkEglError();

            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurface, null);
            checkEglError();

            // Binds the context to this thread, so every GL call the renderer makes must happen on
            // this thread.
            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
            checkEglError();
        }

        private void deinitGL() {
            // Unbinds before destroying, so the surface and context are not still current when
            // they are released.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            checkEglError();
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            checkEglError();
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            checkEglError();
            mEgl.eglTerminate(mEglDisplay);
            checkEglError();
        }

        @Override
        public void run() {
            initGL();
            while (!mStopped) {
                // The first pass always comes in here, and after that only when update is set.
                if (update || !mStarted) {
                    Logger.logInfo(TAG, "RenderThread update=" + update + " mStarted=" + mStarted +
                            " render=" + System.identityHashCode(render) + " toUpdateRender=" + System.identityHashCode(toUpdateRender));
                    update = false;
                    // A new, different renderer replaces the old one and builds its GL resources;
                    // a renderer already held gets onSurfaceCreated again on the first pass,
                    // because this thread has just made a new context.
                    if (render != toUpdateRender && toUpdateRender != null) {
                        render = toUpdateRender;
                        toUpdateRender = null;
                        render.setDrawPreview(drawPreview);
                        render.onSurfaceCreated(null, mEglConfig);
                    } else if (!mStarted && render != null) {
                        render.setDrawPreview(drawPreview);
                        render.onSurfaceCreated(null, mEglConfig);
                    }
                    if (render != null) {
                        render.onSurfaceChanged(null, mSurfaceWidth, mSurfaceHeight);
                    }
                    mStarted = true;
                    // Any setup or resize is followed by a draw.
                    requestDraw = true;
                }
                if (requestDraw) {
                    requestDraw = false;
                    if (render != null) {
                        render.onDrawFrame(null);
                        mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
                        // Called only after the buffer swap, so it reports a frame already sent to
                        // the surface.
                        render.notifyDrawEvent();
                    }
                }
                synchronized (mLock) {
                    try {
                        // The flags are checked again under the lock, so a request posted between
                        // the draw and this point is not missed before waiting.
                        if (!mStopped && !requestDraw && !update) {
                            mLock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
            deinitGL();
        }

        /**
         * Read by the loop; callers set it under mLock and notify, as stopRunning in the outer
         * class does.
         */
        public void stopRunning() {
            mStopped = true;
        }
    }
}
