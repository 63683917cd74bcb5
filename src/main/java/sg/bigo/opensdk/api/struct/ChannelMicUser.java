/*
 * Mutable record of one user's mic seat in a named channel: session id, uid, mic number,
 * timestamp, mute flags and extra info.
 */
package sg.bigo.opensdk.api.struct;

/**
 * 多房间情况下用户信息
 */
@DataClass
public class ChannelMicUser {
    public String channelName;
    public long sid;
    public long uid;
    public int micNum;
    public int timestamp;
    public boolean videoMuted;
    public boolean audioMuted;
    public String extrainfo;

    /**
     * Leaves both mute flags false and extrainfo null.
     */
    public ChannelMicUser(String channelName, long sid, long uid, int micNum, int timestamp) {
        this.channelName = channelName;
        this.sid = sid;
        this.uid = uid;
        this.micNum = micNum;
        this.timestamp = timestamp;
    }

    public ChannelMicUser(String channelName, long sid, long uid, int micNum, boolean videoMuted, boolean audioMuted, int timestamp) {
        // Delegates with an empty string, so extrainfo is non-null, unlike with the five-argument
        // constructor.
        this(channelName, sid, uid, micNum, videoMuted, audioMuted, timestamp, "");
    }

    public ChannelMicUser(String channelName, long sid, long uid, int micNum, boolean videoMuted, boolean audioMuted, int timestamp, String extrainfo) {
        this.channelName = channelName;
        this.sid = sid;
        this.uid = uid;
        this.micNum = micNum;
        this.videoMuted = videoMuted;
        this.audioMuted = audioMuted;
        this.timestamp = timestamp;
        this.extrainfo = extrainfo;
    }

    @Override
    public String toString() {
        // extrainfo is not included in this output.
        return "ChannelMicUser{" +
                "channelName=" + channelName +
                ", sid=" + sid +
                ", uid=" + uid +
                ", micNum=" + micNum +
                ", videoMuted=" + videoMuted +
                ", audioMuted=" + audioMuted +
                ", timestamp=" + timestamp +
                '}';
    }
}
