package sg.bigo.opensdk.rtm;

/**
 * Send option enum
 */
public enum ChannelSendOpt {
    /**
     * Local sdk caches data, and try send it over tcp channel until success
     */
    CHANNEL_TCP_SEND,
    /**
     * Local sdk makes data reached to dst with a minor possibility of failure.
     * Firstly try to send data over udp channel, and if not reached until timeout, try to send it
     * over tcp channel.
     */
    CHANNEL_ENSURE_SEND,
}
