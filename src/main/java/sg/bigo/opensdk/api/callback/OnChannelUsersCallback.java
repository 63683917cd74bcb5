package sg.bigo.opensdk.api.callback;

import java.util.List;

/**
 * 获取语聊房中活跃用户回调
 *
 */
public interface OnChannelUsersCallback {

    /**
     * 成功拉取到房间活跃用户
     */
    void onSuccess(int roomId, int count, List<Long> userIdList);

    /**
     * 获取房间内活跃用户失败
     */
    void onFailed(int errCode);
}
