/*
 * Room session operations keyed by role (1 host, 2 audience): start a room with room id, uid and
 * token, switch role, leave, and the privacy, white list, black list and kick calls, each of those
 * reporting through a RoomOperateCallback.
 */
package sg.bigo.opensdk.api;

import java.util.Set;

import sg.bigo.opensdk.api.callback.RoomOperateCallback;

public interface IRoomSessionOperater {

    /**
     * @param role 1: 主播，2：观众
     * @param roomId 房间id
     * @param uid sdk内拉取的用户uid
     * @param token token
     */
    void initRoom(int role, long roomId, long uid, String token);

    /**
     * @param role 1: 主播，2：观众
     */
    void switchRole(int role);

    void leaveRoom();

    void switchToPrivateRoom(int status, String token, Set<Long> uids, RoomOperateCallback callback);

    void updateWhiteUids(int operate, String token, Set<Long> uidList, Set<Long> originUids, RoomOperateCallback callback);

    /**
     * Unlike its neighbours this takes no token, matching the switchToPublicRoom signature in the
     * channel privacy control.
     */
    void switchToPublicRoom(Set<Long> originUids, int status, Set<Long> uidList, RoomOperateCallback callback);

    void updateBlackList(int operate, String token, Set<Long> uidList, Set<Long> originUids, RoomOperateCallback callback);

    void kickUser(int operate, String token, Set<Long> uidList, int duration, RoomOperateCallback callback);

    void kickAll(int operate, String token, int duration, RoomOperateCallback callback);
}
