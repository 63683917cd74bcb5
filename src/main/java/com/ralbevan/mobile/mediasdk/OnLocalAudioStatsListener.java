/*
 * Abstract callback that receives a LocalAudioStats value through onLocalAudioStats.
 */
package com.ralbevan.mobile.mediasdk;

public abstract class OnLocalAudioStatsListener {
    public abstract void onLocalAudioStats(LocalAudioStats stats);
}
