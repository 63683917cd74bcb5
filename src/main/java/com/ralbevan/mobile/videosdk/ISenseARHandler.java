/*
 * Processes an NV21 frame with a GL texture and releases render resources.
 */
package com.ralbevan.mobile.videosdk;

public interface ISenseARHandler {
    boolean isWorking();
    int processWithTexture(byte[] nv21Data, int textureID, int imageWidth,
                           int imageHeight, boolean mirror) ;
    public void releaseRenderResource();
}
