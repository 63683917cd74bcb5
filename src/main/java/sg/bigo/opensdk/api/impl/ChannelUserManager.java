/*
 * Tracks which users are on the mic in the main channel and an optional PK channel, and passes
 * channel events on to registered IChannelCallback listeners. handleJoinChannel and
 * handleJoinPKChannel record the sids that onMicUserUpdate will accept. Each update is compared
 * with the last snapshot for its sid to raise per-user leave and join events. These go to the
 * listeners and, for users whose uid differs from the state's startTimeMs field, to the engine
 * callback. handleLeaveChannel notifies listeners and then clears all sids and snapshots, and
 * getMicUsers merges the snapshots of every stored sid.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.utils.Log;

import app.audio.ClientState;
import app.log.XlogFacade;

public class ChannelUserManager {
    public static final String TAG = Constants.getLogTag(ChannelUserManager.class);

    @NonNull
    public final IAVContext mIAVContext;
    @NonNull
    public final Set<IChannelCallback> mChannelCallbacks = new HashSet<>();

    // key: sid, value: <uid, ChannelMicUser>
    @NonNull
    public final Map<Long, Map<Long, ChannelMicUser>> mMicUsers = new HashMap<>();
    /**
     * Main channel sid, set by handleJoinChannel and 0 after reset; onMicUserUpdate drops updates
     * whose sid matches neither this nor mPkSid.
     */
    public long mSid;
    public long mPkSid;

    public ChannelUserManager(@NonNull IAVContext context) {
        mIAVContext = context;
    }

    public void addChannelCallback(IChannelCallback callback) {
        if (callback != null) {
            mChannelCallbacks.add(callback);
        }
    }

    public void removeChannelCallback(IChannelCallback callback) {
        mChannelCallbacks.remove(callback);
    }

    public void handleJoinChannel(long sid, long ownerUid) {
        mSid = sid;
        // Listeners are told only after mSid is set, so they can already read the new sid.
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onJoinChannel(sid, ownerUid);
        }
    }

    public void handleLeaveChannel() {
        // Listeners run before reset, so during onLeaveChannel the fields mSid, mPkSid and
        // mMicUsers still hold the channel's values.
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onLeaveChannel();
        }
        reset();
    }

    /**
     * 支持 push 频道，pk 频道上麦用户的信息
     */
    public void onMicUserUpdate(long sid, Map<Long, ChannelMicUser> currentMicUsers) {
        XlogFacade.info(TAG, "onMicUserUpdate, sid: " + sid + ", currentMicUsers: " + currentMicUsers);
        if (sid != mSid && sid != mPkSid) {
            Log.e(TAG, "can not update mic info for invalid sid: " + sid);
            return;
        }
        // A missing snapshot, as on the first update for a sid, is treated as empty, so every user
        // in that first update is reported as joined.
        Map<Long, ChannelMicUser> prevMicUsers = mMicUsers.get(sid);
        if (prevMicUsers == null) {
            prevMicUsers = new HashMap<>();
        }
        // The passed map itself is stored and becomes the previous snapshot for the next call with
        // this sid.
        mMicUsers.put(sid, currentMicUsers);

        // 找离线的
        for (Map.Entry<Long, ChannelMicUser> entry : prevMicUsers.entrySet()) {
            if (!currentMicUsers.containsKey(entry.getKey())) {
                handleUserOffline(entry.getValue());
            }
        }

        // 找上线的
        for (Map.Entry<Long, ChannelMicUser> entry : currentMicUsers.entrySet()) {
            if (!prevMicUsers.containsKey(entry.getKey())) {
                handleUserJoined(entry.getValue());
            }
        }
    }

    private void handleUserJoined(@NonNull ChannelMicUser micUser) {
        XlogFacade.info(TAG, "handleUserJoined: " + micUser);
        dispatchMicUserJoin(micUser);
        ClientState state = mIAVContext.getMediaSdkState();
        // Listeners always hear of the join, but the engine callback is skipped when the user's
        // uid equals the state's startTimeMs value; otherwise it also gets the elapsed time since
        // joining the channel.
        if (micUser.uid != state.startTimeMs) {
            mIAVContext.getAVEngineCallback().onUserJoined(micUser, mIAVContext.getStatisticsManager().getElapsedTsFromJoinChannel());
        }
    }

    private void handleUserOffline(@NonNull ChannelMicUser micUser) {
        XlogFacade.info(TAG, "handleUserOffline: " + micUser);
        dispatchMicUserLeave(micUser);
        ClientState state = mIAVContext.getMediaSdkState();
        if (micUser.uid != state.startTimeMs) {
            // Same filter as handleUserJoined; the engine callback receives 0 as its second
            // argument here.
            mIAVContext.getAVEngineCallback().onUserOffline(micUser, 0);
        }
    }

    public void handleJoinPKChannel(long sid) {
        mPkSid = sid;
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onJoinPkChannel(sid);
        }
    }

    public void handleLeavePKChannel() {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onLeavePkChannel();
        }
        // Zeroing mPkSid after the listeners run makes onMicUserUpdate reject later updates for
        // the PK sid, while its snapshot stays in mMicUsers until reset.
        mPkSid = 0;
    }

    private void dispatchMicUserJoin(ChannelMicUser micUser) {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onMicUserJoin(micUser);
        }
    }

    private void dispatchMicUserLeave(ChannelMicUser micUser) {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onMicUserLeave(micUser);
        }
    }

    private void reset() {
        mSid = 0;
        mPkSid = 0;
        mMicUsers.clear();
    }

    @NonNull
    public Map<Long, ChannelMicUser> getMicUsers() {
        // 合并push流和pk流的ChannelMicUser
        Map<Long, ChannelMicUser> micUsers = new HashMap<>();
        for (Map<Long, ChannelMicUser> map : mMicUsers.values()) {
            micUsers.putAll(map);
        }
        return micUsers;
    }
}
