package sg.bigo.opensdk.api;

import java.util.List;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.struct.LiveTranscoding;

/**
 * Also carries the privacy and room-control operations through IChannelPrivacyCtrl.
 */
public interface IChannelManager extends IChannelPrivacyCtrl {

    /**
     * The channel profile should be set before joining so the join uses it.
     */
    void setChannelProfile(int profile);

    /**
     * Requests a role change. The confirmed role arrives later through onClientRoleChanged.
     */
    void setClientRole(int role);

    /**
     * @param channelName Channel Name
     * @param yyChanId Channe ID
     * @param extendFilter extendFilter
     * @param uid Local uid
     */
    void joinChannel(String channelName, String yyChanId, long uid, String extendFilter, @NonNull JoinChannelCallback callback);

    /**
     * Joins with a string account instead of a numeric uid. The result is reported through the
     * callback.
     */
    void joinChannelWithUserAccount(String token, String channelName, String userAccount, String options, @NonNull JoinChannelCallback callback);

    /**
     * @param token The JSON Web Token (JWT) string
     * @param channelId Channe ID
     * @param info number of ticket
     * @param uid Local uid
     * @param callback callback
     */
    void joinPKChannel(String token, String channelId, String info, long uid, @NonNull JoinChannelCallback callback);

    /**
     * Leaves the main channel only. A pk channel needs leavePKChannel.
     */
    void leaveChannel();

    /**
     * Affects only the pk channel joined through joinPKChannel.
     */
    void leavePKChannel();

    /**
     * Returns the same state values that are reported by onConnectionStateChanged.
     */
    int getConnectionState();

    /**
     * Replaces the session token, usually after onTokenPrivilegeWillExpire or onRequestToken.
     */
    void renewToken(String token, boolean queryRoleType, int operateFromNet);

    /**
     * timeout bounds the query. When it expires, the result goes to onQueryChannelUserListTimeout
     * instead of the normal result path.
     */
    void queryChannelUsers(int timeout, @NonNull OnChannelUsersCallback callback);

    void setChannelPriorityUids(String channelName, String token, long ownerId, List<Long> userIds, @NonNull OnSetPriorityUidListCallback callback);

    void preConnectLbs();

    /**
     * Returns an int status, while the LBS-level call reports its result asynchronously.
     */
    int addPublishStreamUrl(String url);

    /**
     * The url must match one previously added to be removed.
     */
    int removePublishStreamUrl(String url);

    /**
     * Attaches a key/value pair to the named channel.
     */
    void setChannelExtraData(String channelName, String key, String value);

    /**
     * Returns an int status. Stopping is done separately through stopLiveTranscoding.
     */
    int setLiveTranscoding(LiveTranscoding transcoding);

    /**
     * Ends live transcoding; the transcoding update itself is reported by onTranscodingUpdated.
     */
    void stopLiveTranscoding();
}
