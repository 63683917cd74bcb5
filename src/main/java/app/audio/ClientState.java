/*
 * Holds one client's session fields: token, uid, channel id, role, mode, audio route,
 * auto-subscribe flag, extra data and optional media config. The joined and speaker-on flags are
 * derived from uid and audioRoute. state and channelId are volatile for reads across threads, and
 * sequence is one static counter shared by every instance.
 */
package app.audio;

import java.util.concurrent.atomic.AtomicLong;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.struct.UserInfo;

public class ClientState {
    private static final String TAG = Constants.getLogTag(ClientState.class);

    public static AtomicLong sequence = new AtomicLong(0L);

    public volatile int state = 0;
    @NonNull
    public String token = "";
    public long uid;
    public volatile long channelId;
    public int role;
    public int mode = 1;
    public int audioRoute = 0;
    public boolean autoSubscribe = true;  // 是否自动订阅
    public String extra = "";
    public UserInfo userInfo = new UserInfo(0, "");
    @Nullable
    public MediaChannelInfo2 mediaConfig;
    public long startTimeMs;

    /**
     * A uid of 0 means not joined, so any nonzero uid counts as joined.
     */
    public boolean isJoined() {
        return uid != 0L;
    }

    public boolean isSpeakerOn() {
        return audioRoute == 1;
    }
}
