/*
 * A plain, mutable holder for one frame's pixel bytes, counter, timestamp, sizes and flags. clear
 * resets most fields to their defaults.
 */
package com.ralbevan.mobile.videosdk.render;

public class FrameInfo {
    public byte[] data = null;
    public int frameCounter = 0;
    public long timestampPass2Encoder = 0L;
    public boolean isNew = false;
    public boolean endSignal = false;
    public boolean isSkipped = false;
    public int width = 0;
    public int height = 0;
    public int encWidthForShow = 0;
    public int encHeightForShow = 0;
    public boolean needMirror = false;
    public boolean needSmoothTouched = false;
    public boolean changeRenderAndCpu = false;

    /**
     * Leaves isSkipped, needMirror and needSmoothTouched unchanged.
     */
    public void clear() {
        data = null;
        frameCounter = 0;
        timestampPass2Encoder = 0L;
        isNew = false;
        endSignal = false;
        width = 0;
        height = 0;
        encWidthForShow = 0;
        encHeightForShow = 0;
        changeRenderAndCpu = false;
    }
}
