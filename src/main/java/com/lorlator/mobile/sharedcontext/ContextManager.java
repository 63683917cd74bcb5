/*
 * Java front end to a native shared-context EGL library. The static block loads the native
 * libraries. The wrappers call the native create, release and make-current functions and log any
 * failure with the calling thread's id and name. They also keep a per-thread flag saying whether
 * the calling thread holds a shared context. A nonzero handle from a create call sets the flag. A
 * zero handle, a successful release, or a make-current result other than EGL_SUCCESS clears it.
 * isShared reads the flag for the current thread only.
 */
package com.lorlator.mobile.sharedcontext;

import android.util.Log;

public class ContextManager {

    static {
        // the C++ runtime is loaded before the native libraries that depend on it
        System.loadLibrary("c++_shared");
        // The three loads run in this order once, when the class is first initialised, before any
        // native method below can be called.
        System.loadLibrary("sdkLog");
        System.loadLibrary("sharedcontext");
    }

    /**
     * A nonzero result is a native context handle and 0 means the native side could not create
     * one. The per-thread flag follows that outcome.
     */
    public static long createSharedWindowContext(Object surface) {
        long result = native_createSharedWindowContext(surface);
        if (result != 0L) {
            markShared();
        } else {
            Log.e(TAG, "[createSharedWindowContext]  NOT SUPPORT SHARED "
                    + " TID: " + Thread.currentThread().getId()
                    + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    /**
     * Same success rule as createSharedWindowContext, but the context gets an offscreen buffer of
     * width by height instead of a window surface.
     */
    public static long createSharedPbufferContext(int width, int height) {
        long result = native_createSharedPbufferContext(width, height);
        if (result != 0L) {
            markShared();
        } else {
            Log.e(TAG, "[createSharedPbufferContext] NOT SUPPORT SHARED "
                    + " TID: " + Thread.currentThread().getId()
                    + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    public static long createSharedContext() {
        long result = native_createSharedContext();
        if (result != 0L) {
            markShared();
        } else {
            Log.e(TAG, "[createSharedContext] NOT SUPPORT SHARED "
                    + " TID: " + Thread.currentThread().getId()
                    + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    /**
     * Clears the flag only when the native side accepts the handle. A rejected handle, such as 0
     * from a failed create, leaves the flag as it was and only logs.
     */
    public static boolean releaseSharedContext(long ctx) {
        boolean result = native_releaseSharedContext(ctx);
        if (result) {
            clearShared();
        } else {
            Log.e(TAG, "[releaseSharedContext] ctxHandle is invalid? " + ctx);
        }
        return result;
    }

    /**
     * Returns the raw EGL code from the native call. A failure clears the flag, but success does
     * not set it, so this only ever turns the flag off.
     */
    public static int makeCurrent(long ctx) {
        int result = native_makeCurrent(ctx);
        if (result != 0x3000 /* EGL_SUCCESS */ ) {
            Log.e(TAG, "[makeCurrent] NOT SUPPORT SHARED "
                    + " TID: " + Thread.currentThread().getId()
                    + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }
        return result;
    }

    //----------  native interfaces  -------------
    public static native long native_createSharedContext();

    public static native long native_createSharedWindowContext(Object surface);

    public static native long native_createSharedPbufferContext(int width, int height);

    public static native boolean native_releaseSharedContext(long ctx);

    public static native int native_makeCurrent(long ctx);

    /**
     * Unlike the wrapped calls above, the natives from here down are called directly, with no
     * logging and no change to the per-thread flag.
     */
    public static native int swapBuffer(long ctx);

    public static native long createContext();

    public static native int createEGLSurface(long contextHandle, Object object);

    public static native boolean destroyEGLSurface(long surfaceHandle);

    public static native boolean getStatResult(int[] query, int[] result);

    public static native int[] getEglResult();

    public static native void getCoreNumber(int[] result, int[] freq);

    public static native void config(boolean useES3, boolean useSharedContext);

    public static native boolean isGLES30Enabled();
    //------------------------------------------

    public static void markShared() {
        sIsSharedThread.set(true);
    }
    public static void clearShared() {
        sIsSharedThread.set(false);
    }

    public static boolean isShared() {
        return sIsSharedThread.get();
    }

    public static final String TAG = ContextManager.class.getSimpleName();
    /**
     * Each thread sees its own value, starting at false. Marking the flag on a creating thread
     * therefore says nothing about any other thread.
     */
    public static ThreadLocal<Boolean> sIsSharedThread = new ThreadLocal<Boolean>() {
        @Override
        public Boolean initialValue() {
            return false;
        }
    };
}
