/*
 * Room access controls: switching a channel between private and public, editing white and black
 * lists, and kicking a set of users or everyone. Every method reports its outcome through a
 * RoomOperateCallback rather than a return value.
 */
package sg.bigo.opensdk.api;

import java.util.Set;

import sg.bigo.opensdk.api.callback.RoomOperateCallback;

public interface IChannelPrivacyCtrl {

    /**
     * 切换私密房
     */
    void switchToPrivacyRoom(int status, String channelId, Set<Long> uidList, RoomOperateCallback callback);

    /**
     * 切换公开房
     */
    void switchToPublicRoom(Set<Long> originUids, int status, Set<Long> uidList, RoomOperateCallback callback);

    /**
     * 设置白名单名单
     * @param status 1: 增；2：删
     */
    void updateWhiteList(int status, String channelId, Set<Long> uidList, Set<Long> originUids, RoomOperateCallback callback);

    /**
     * 设置黑名单（踢人）
     * @param status 1: 增；2：删
     */
    void updateBlackUids(int status, String channelId, Set<Long> uidList, Set<Long> originUids, RoomOperateCallback callback);

    void kickUser(int status, String channelId, Set<Long> uidList, int durationSec, RoomOperateCallback callback);

    void kickAll(int status, String channelId, int duration, RoomOperateCallback callback);

}
