/*
 * Runs a dedicated thread that owns a shared EGL pbuffer context and drives render callbacks on
 * it. launch starts the thread and waits briefly for setupGLEnv. run then calls onInit once, calls
 * onRenderFrame for render requests, runs one queued Runnable per pass, and waits on mLock when
 * there is nothing to do. stopRunning ends the loop, after which onRelease runs and the context is
 * released on the same thread. mLock guards the request and stop flags and the wake-up, while
 * mEventQueue uses its own monitor.
 */
package com.ralbevan.mobile.videosdk.render;

import android.os.Build;

import com.ralbevan.mobile.video.proc.GlOffScreenSurface;
import com.ralbevan.mobile.videosdk.ISharedContextHelper;
import com.ralbevan.mobile.videosdk.RenderStatusCallback;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;
import com.lorlator.mobile.sharedcontext.ContextManager;
import com.lorlator.mobile.venus.VenusEffectService;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;

import app.log2.Logger;
import sdk.media.engine.video.gles.CallSession;
import sdk.media.engine.video.gles.EglCore;
import sdk.media.engine.video.gles.EglCoreLegacy;
import sdk.media.engine.video.gles.EglSurfaceBase;

public class OffScreenRenderThread extends Thread {

    public static final String TAG = OffScreenRenderThread.class.getSimpleName();

    public int OFF_SCREEN_SURFACE_WIDTH = 4;
    public int OFF_SCREEN_SURFACE_HEIGHT = 4;

    public boolean mGLEnvInited;
    public SharedContextHelper mSharedContextHelper = null;

    public boolean mUsedGL30 = false;

    public onFrameRenderInterface mOnFrameRender;
    public final Object mLock = new Object();
    public boolean mRequestRender;
    public boolean mStopped;
    public boolean mGLES30Preferred;
    public ArrayList<Runnable> mEventQueue = new ArrayList<>();

    public EglCore mEglCore;
    public GlOffScreenSurface mSurface;
    public boolean mSetupEnvSucceed = false;
    public CountDownLatch mCountDownLatch = new CountDownLatch(1);
    public RenderStatusCallback mRenderStatusCallback = null;
    public FPSPrinter mRenderFps = null;

    /**
     * These callbacks run on the render thread with its context current: onInit once after setup,
     * onRenderFrame for each coalesced request, and onRelease once after the loop ends.
     */
    public interface onFrameRenderInterface {

        void onInit(boolean usedGL30);

        void onRenderFrame();

        void onRelease();
    }

    /**
     * Only stores settings; no GL work happens until run. A frame-rate printer is made only when
     * enableFps is true.
     */
    public OffScreenRenderThread(onFrameRenderInterface onFrameRenderInterface, boolean gles30, boolean enableFps) {
        Logger.logInfo(TAG, "OffScreenRenderThread create ");
        mOnFrameRender = onFrameRenderInterface;
        mGLES30Preferred = gles30;
        if (enableFps) {
            mRenderFps = FPSPrinterFactory.getFpsPrinterByTag("ren");
        }
        mSharedContextHelper = new SharedContextHelper();
    }

    /**
     * Creates the shared context, makes it current and records whether GLES 3.0 is enabled; a
     * RuntimeException counts as failure. It returns true at once if setup has already run.
     */
    private boolean setupGLEnv() {
        Logger.logInfo(TAG, "enter setupGLEnv");
        if (mGLEnvInited) {
            return true;
        }

        try {
            if (mSharedContextHelper == null) {
                return false;
            }
            if (!mSharedContextHelper.initSharedContext()) {
                return false;
            }

            mUsedGL30 = mSharedContextHelper.isGLES30Enabled();

            mGLEnvInited = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void initExclusiveContext() {
        Logger.logInfo(TAG, "initExclusiveContext");

        if (Build.VERSION.SDK_INT <= 20) {
            mEglCore = new EglCoreLegacy(null);
        } else {

            int flags = mGLES30Preferred ? 3 : 1;
            mEglCore = new CallSession(null, flags);
        }
        if (mEglCore.getVersion() == 3) {
            mUsedGL30 = true;
        }
        mSurface = new GlOffScreenSurface(mEglCore, OFF_SCREEN_SURFACE_WIDTH, OFF_SCREEN_SURFACE_HEIGHT);
        // make the off-screen surface current on its EGL core
        EglSurfaceBase baseSurface = mSurface;
        baseSurface.eglCore.makeCurrent(baseSurface.eglSurface);
    }

    private void releaseExclusiveContext() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Does nothing unless setup succeeded. Otherwise it releases the shared context and any
     * off-screen surface.
     */
    private void teardownGLEnv() {
        Logger.logInfo(TAG, "enter teardownGLEnv");
        if (!mGLEnvInited) {
            return;
        }
        mGLEnvInited = false;
        if (mSharedContextHelper != null) {
            mSharedContextHelper.releaseSharedContext();
        }
        releaseExclusiveContext();
    }

    public void setRenderStatusCallback(RenderStatusCallback callback){
        mRenderStatusCallback = callback;
    }

    /**
     * Waits at most 500 ms for run to report setup. If setup takes longer or the wait is
     * interrupted, launch returns anyway, and isWorking reports false until run stores the result.
     */
    public void launch() {
        start();
        try {
            mCountDownLatch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.logInfo(TAG, "launch. mSetupEnvSucceed = " + mSetupEnvSucceed);
    }

    public boolean isWorking() {
        return mSetupEnvSucceed;
    }

    /**
     * Several calls made before the loop reads the flag produce a single onRenderFrame.
     */
    public void requestRender() {
        synchronized (mLock) {
            mRequestRender = true;
            mLock.notify();
        }
    }

    public void stopRunning() {
        synchronized (mLock) {
            mStopped = true;
            mLock.notify();
        }
    }

    /**
     * Null is ignored. The notify under mLock comes after the add, so a loop that checks the queue
     * under mLock before waiting cannot miss this event.
     */
    public void queueEvent(Runnable r) {
        if (r == null) {
            return;
        }
        synchronized (mEventQueue) {
            mEventQueue.add(r);
        }
        synchronized (mLock) {
            mLock.notify();
        }
    }

    /**
     * Drops queued events that have not started; an event the loop has already taken still runs.
     */
    public void removeAllEvents() {
        synchronized (mEventQueue) {
            mEventQueue.clear();
        }
    }

    @Override
    public void run() {
        mSetupEnvSucceed = setupGLEnv();
        mCountDownLatch.countDown();
        // On failure, onInit and onRelease are never called and teardownGLEnv is skipped; only
        // envInitFailed is reported.
        if(!mSetupEnvSucceed) {
            Logger.logInfo(TAG, "call setupGLEnv() failed");
            if(mRenderStatusCallback != null) {
                mRenderStatusCallback.envInitFailed();
            }
            return;
        }
        if (mOnFrameRender != null) {
            mOnFrameRender.onInit(mUsedGL30);
        }
        while (!mStopped) {
            boolean requestRender;

            synchronized (mLock) {
                // The flag is read and reset together, so a request that arrives during
                // onRenderFrame sets it again and is served on the next pass.
                requestRender = mRequestRender;
                mRequestRender = false;
            }

            if (requestRender && mOnFrameRender != null) {
                mOnFrameRender.onRenderFrame();
                if (mRenderFps != null)
                    mRenderFps.printFps();
            }
            Runnable event = null;
            synchronized (mEventQueue) {
                if (!mEventQueue.isEmpty()) {
                    // Only one event runs per pass, so rendering and events take turns instead of
                    // a long queue delaying frames.
                    event = mEventQueue.remove(0);
                }
            }

            if (event != null) {
                event.run();
            }

            synchronized (mLock) {
                try {
                    // Rechecked under mLock, so a request, stop or event posted since the top of
                    // the loop skips the wait. An interrupt just restarts the loop.
                    if (!mStopped && !mRequestRender && mEventQueue.isEmpty()) {
                        mLock.wait();
                    }
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }

        if (mOnFrameRender != null) {
            mOnFrameRender.onRelease();
        }
        teardownGLEnv();
    }

    /**
     * Creates a 4x4 pbuffer context shared through ContextManager. The handle is non-zero only
     * while that context exists.
     */
    public class SharedContextHelper implements ISharedContextHelper {
        public long mEGLContextHandle = 0;

        private SharedContextHelper() {}

        @Override
        public boolean initSharedContext() {

            mEGLContextHandle = ContextManager.createSharedPbufferContext(4, 4);
            // A zero handle or a failed makeCurrent disables VenusEffectService and frees any
            // handle, and setupGLEnv then reports failure.
            if (mEGLContextHandle == 0 || ContextManager.makeCurrent(mEGLContextHandle) != EGL10.EGL_SUCCESS) {
                VenusEffectService.disableVenus();
                releaseSharedContext();
                return false;
            }

            return true;
        }

        @Override
        public boolean isGLES30Enabled() {
            return ContextManager.isGLES30Enabled();
        }

        @Override
        public void releaseSharedContext() {
            // Zeroing the handle makes any later call do nothing.
            if (mEGLContextHandle != 0) {
                ContextManager.releaseSharedContext(mEGLContextHandle);
                mEGLContextHandle = 0;
            }
        }
    }
}
