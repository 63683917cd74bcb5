/*
 * Gives Java a singleton over a second native service whose state lives behind a long handle.
 * initialize stores the handle from create, and close or destroy release it and set it back to 0.
 * Every other method passes the current handle to native code as it is, so calls made before
 * initialize or after close pass 0.
 */
package com.lorlator.mobile.venus;

import androidx.annotation.Keep;

@Keep
public class VenusGeneralService {
    public static VenusGeneralService sInstance = null;

    static {
        System.loadLibrary("VenusGeneralService");
    }

    /**
     * sInstance is not volatile, unlike the effect service singleton.
     */
    public static VenusGeneralService getInstance() {
        if (sInstance == null) {
            synchronized (VenusGeneralService.class) {
                if (sInstance == null) {
                    sInstance = new VenusGeneralService();
                }
            }
        }

        return sInstance;
    }

    private native long create();
    private native void close(long handle);
    private native void enterGLThread(long handle);
    private native void exitGLThread(long handle);
    private native void resize(long handle, int width, int height);
    private native void render(long handle);
    private native void onPause(long handle);
    private native void onResume(long handle);

    public static native void config(String modelDir, String cacheDir);

    public void close() {
        close(mNativeHandle);
        mNativeHandle = 0L;
    }

    public boolean initialized() {
        return (mNativeHandle != 0L);
    }

    /**
     * A returned 0 means creation failed, and initialized then reports false.
     */
    public boolean initialize() {
        mNativeHandle = create();
        return mNativeHandle != 0L;
    }

    /**
     * Same as close: the native handle is released and the field is reset to 0.
     */
    public void destroy() {
        close(mNativeHandle);
        mNativeHandle = 0L;
    }

    public void enterGLThread() {
        enterGLThread(mNativeHandle);
    }

    public void exitGLThread() {
        exitGLThread(mNativeHandle);
    }

    public void resize(int width, int height) {
        resize(mNativeHandle, width, height);
    }

    public void render() {
        render(mNativeHandle);
    }

    public void onPause() {
        onPause(mNativeHandle);
    }

    public void onResume() {
        onResume(mNativeHandle);
    }

    public long mNativeHandle = 0L;

}
