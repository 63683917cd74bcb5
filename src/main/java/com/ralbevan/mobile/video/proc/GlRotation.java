package com.ralbevan.mobile.video.proc;

/**
 * Quarter-turn rotation of a frame on an off-screen surface. GlOffScreenSurface matches on the
 * ordinal, so the order must stay NORMAL, 90, 180, 270.
 */
public enum GlRotation {
    /**
     * NORMAL is ordinal 0, and each later constant is one more quarter turn.
     */
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
