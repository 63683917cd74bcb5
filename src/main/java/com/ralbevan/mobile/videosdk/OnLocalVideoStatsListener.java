/*
 * Callback subclassed to receive each LocalVideoStats snapshot.
 */
package com.ralbevan.mobile.videosdk;

public abstract class OnLocalVideoStatsListener {

    public abstract void onLocalVideoStats(LocalVideoStats localVideoStats );

}
