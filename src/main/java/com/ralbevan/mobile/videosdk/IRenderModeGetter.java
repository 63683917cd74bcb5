/*
 * Maps a user id to the YYVideo render mode for that user.
 */
package com.ralbevan.mobile.videosdk;

public interface IRenderModeGetter {
    YYVideo.RenderMode get(long uid);
}
