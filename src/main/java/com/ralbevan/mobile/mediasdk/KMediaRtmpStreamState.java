package com.ralbevan.mobile.mediasdk;

/**
 * Lifecycle of the RTMP push session, from idle through connecting to running or failure.
 */
public enum  KMediaRtmpStreamState {
    IDLE,
    CONNECTING,
    /// rtmp session running
    RUNNING,
    /// rtmp session failure
    FAILURE

}
