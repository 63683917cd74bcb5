/*
 * Abstract callback that receives an AudioStats value through onAudioRoomStats.
 */
package com.ralbevan.mobile.mediasdk;

public abstract class OnAudioStatsListener {
    public abstract void onAudioRoomStats(AudioStats stats);
}
