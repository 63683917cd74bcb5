/*
 * Mic seat handling: sending the client role to the server, taking its result or timeout, taking
 * mic status updates, and finding a channel name by sid.
 */
package sg.bigo.opensdk.api;

import java.util.Map;

import app.pcs.proto.MicOrderUserInfo;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

public interface IUserMicConnector {

    /**
     * Values for the source argument of onMicStatusUpdate; LBS updates also have their own entry
     * point, onMicStatusFromLbs.
     */
    int SOURCE_LBS = 0;
    int SOURCE_VS = 1;
    int SOURCE_MS = 2;

    void sendClientRoleToServer(int clientRole);

    void onSendClientRoleResult(int res, long targetRid, long opUid, long seqId, long sendTs, Map<Long, ChannelMicUser> mics);

    void onSendClientRoleTimeout(long[] roomInSeqIds, int notuseInt);

    void onMicStatusUpdate(int source, long channelId, long sendTs, Map<Long, ChannelMicUser> mics);

    void onMicStatusFromLbs(String channelName, long channelId, long sendTs, Map<Short, MicOrderUserInfo> mics);

    String getNowChannelNameBySid(long sid);
}
