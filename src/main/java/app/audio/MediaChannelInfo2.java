package app.audio;

/**
 * The media config of the PK channel that the client joined besides its own: the channel's name
 * and sid. Kept in {@link ClientState#mediaConfig}.
 */
public class MediaChannelInfo2 {
    public String channelName;
    public long sid;

    /**
     * Only the channel name is given here; sid stays 0 until it is assigned separately.
     */
    public MediaChannelInfo2(String channelName) {
        this.channelName = channelName;
    }
}
