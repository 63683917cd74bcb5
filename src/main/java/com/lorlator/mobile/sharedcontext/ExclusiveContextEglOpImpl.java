/*
 * Exclusive-context strategy in which the helper reached through IEglCallback owns a private EGL
 * context and window surface. For a SurfaceView, attach and detach post their work to the render
 * thread and block the caller for up to TIMEOUT seconds until it finishes. For a TextureView both
 * are skipped and the surface is always reported ready. Swapping is a no-op reporting EGL_SUCCESS,
 * because the helper swaps its own window surface.
 */
package com.lorlator.mobile.sharedcontext;

import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.log.AppLogFacade;
import app.log.XlogFacade;

public class ExclusiveContextEglOpImpl implements IEglOperation {

	public static final String TAG = "ExclusiveContextEglOpImpl";
	public IEglCallback mEglCallback;
	public static final long TIMEOUT = 5; //in sec
    public boolean mIsTextureView = false;
    public boolean mEGLSurfaceCreated = false;

	public ExclusiveContextEglOpImpl(boolean isTextureView, IEglCallback eglCallback) {
		mIsTextureView = isTextureView;
		mEglCallback = eglCallback;
	}

	@Override
	public boolean onEnterGLThread() {
		XlogFacade.info(TAG, "[onEnterGLThread] fail to init venus, do NOT create shared context ");
		// The context is built from the callback's stored SurfaceTexture, and true is returned
		// regardless of how creation went.
		mEglCallback.initExclusiveWindowContext(mEglCallback.getSurfaceTexture());
		return true;
	}

	@Override
	public void onExitGLThread() {
		mEglCallback.deinitExclusiveWindowContext();
	}

	@Override
	public int onSwapGLThread() {
		return 0x3000 /* EGL_SUCCESS */;
	}

	@Override
	public void detachSurfaceFromContext() {
		if(mIsTextureView) {
			return;
		}
		XlogFacade.info(TAG, "[detachSurfaceFromContext] begin");
		// countDown sits in a finally block, so the waiting caller is released even if the queued
		// work throws. On a timeout, the queued work may still run later.
		final CountDownLatch latch = new CountDownLatch(1);
		final CountDownLatch waitLatch = latch;
		mEglCallback.queueEvent(new Runnable() {
			@Override
			public void run() {
				XlogFacade.info(TAG, "[detachSurfaceFromContext] run begin");
				mEGLSurfaceCreated = false;
				try {
					// The window surface is destroyed before onDetachSurface, which on a
					// non-reserved context then tears down the context itself.
					mEglCallback.detachExclusiveWindow();
					mEglCallback.onDetachSurface();
				} finally {
					waitLatch.countDown();
				}

				XlogFacade.info(TAG, "[detachSurfaceFromContext] run end ");
			}
		});

		try {
			latch.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt status that await cleared, so callers further up still see
			// the interrupt.
			Thread.currentThread().interrupt();
		}

		// A count of zero means the queued work finished. Otherwise the wait timed out or was
		// interrupted, and only a log records it.
		if (waitLatch.getCount() == 0) {
			XlogFacade.info(TAG, "[detachSurfaceFromContext] wait ok");
		} else {
			AppLogFacade.error(TAG, "[detachSurfaceFromContext] wait error/timeout");
		}

		XlogFacade.info(TAG, "[detachSurfaceFromContext] end ");
	}

	@Override
	public void attachSurfaceToContext(final SurfaceHolder holder) {

		if(mIsTextureView){
			return;
		}

		XlogFacade.info(TAG, "[attachSurfaceToContext] begin");
		final CountDownLatch latch = new CountDownLatch(1);
		final CountDownLatch watiLatch = latch;
		mEglCallback.queueEvent(new Runnable() {

			@Override
			public void run() {
				// This runs first so that a non-reserved context is rebuilt before
				// attachExclusiveWindow, which fails without a context.
				mEglCallback.onAttachSurface();
				try {
					if (!mEglCallback.attachExclusiveWindow(holder)) {
						AppLogFacade.error(TAG, "[attachSurfaceToContext] Exclusive Window fail");
					} else {
						// Set only on success and on the render thread. isEGLSurfaceReady reads it
						// for a SurfaceView.
						mEGLSurfaceCreated = true;
					}
				} finally {
					watiLatch.countDown();
				}
			}
		});
		try {
			latch.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {

			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		if (watiLatch.getCount() == 0) {
			XlogFacade.info(TAG, "[attachSurfaceToContext] wait ok");
		} else {
			AppLogFacade.error(TAG, "[attachSurfaceToContext] wait error/timeout");
		}

		XlogFacade.info(TAG, "[attachSurfaceToContext] end");
	}

    @Override
    public boolean isEGLSurfaceReady(){
        if(mIsTextureView) {
            return true;
        }
        return mEGLSurfaceCreated;
    }
}
