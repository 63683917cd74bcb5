/*
 * Extends the channel manager with internal entry points: ensurePrepared and release, adding and
 * removing channel callbacks, and hooks fed from server events such as mic user updates, user list
 * query results or timeouts, client role correction and connection state changes.
 */
package sg.bigo.opensdk.api;

import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

public interface IChannelManagerEx extends IChannelManager {

    /**
     * 用于返回信令不通时候网络错误
     */
    void ensurePrepared();

    void regetChannelReq(long regetSid, long regetRid);

    void release();

    void addChannelCallback(IChannelCallback callback);

    void removeChannelCallback(IChannelCallback callback);

    void onMicUserUpdate(long curRoomId, @NonNull Map<Long, ChannelMicUser> users);

    void correctClientRole(int clientRole);

    void onQueryChannelUserListResult(long[] uids);

    void onQueryChannelUserListTimeout(long[] uids);

    @NonNull
    Map<Long, ChannelMicUser> getChannelUser();

    void onConnectionStateChanged(int state, int reason);
}
