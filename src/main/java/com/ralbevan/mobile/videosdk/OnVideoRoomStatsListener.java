/*
 * Callback subclassed to receive VideoStats for the video room.
 */
package com.ralbevan.mobile.videosdk;

public abstract class OnVideoRoomStatsListener {

    public abstract void onVideoRoomStats(VideoStats videoStats);

}
