/*
 * Abstract callback whose subclasses must implement both the state-change and info-update hooks.
 */
package com.ralbevan.mobile.mediasdk;

public abstract class LiveTranscodingCallback {

    public abstract void onLiveTranscodingStateChanged(KAudioSdkRtmpStreamStateInfo streamStateInfo);

    public abstract void onLiveTranscodingInfoUpdated();
}
