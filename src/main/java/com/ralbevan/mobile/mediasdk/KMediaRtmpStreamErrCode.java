package com.ralbevan.mobile.mediasdk;

/**
 * Ordinal order matters if the codes are mapped by position; add new ones at the end.
 */
public enum  KMediaRtmpStreamErrCode {
    OK,
    /// invalid parameters
    INVALID_PARAMETERS,
    /// unknow server error
    INTERNAL_SERVER_ERROR,
    /// publish stream name does not exist
    STREAM_NOT_EXIST,
    /// can't connect to push rtmp server
    CONNECT_RTMP_FAIL,
    /// session timeout
    RTMP_TIMEOUT,
    /// publish stream name occupied by other channel
    OCCUPIED_BY_OTHERCHANNEL
}
