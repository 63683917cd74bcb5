/*
 * Reports whether GLES 3.0 is enabled and sets up or releases a shared context.
 */
package com.ralbevan.mobile.videosdk;

public interface ISharedContextHelper {

    boolean isGLES30Enabled();

    boolean initSharedContext();

    void releaseSharedContext();
}
