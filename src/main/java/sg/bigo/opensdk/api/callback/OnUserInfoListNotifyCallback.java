package sg.bigo.opensdk.api.callback;

import java.util.List;

import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * 获取优先用户信息回调
 * 
 */
public interface OnUserInfoListNotifyCallback {

    /**
     * Delivers the user info list for the prioritized users.
     */
    void onNotifyUserInfoList(List<UserInfo> userInfoList);

    // faile to get user information
    void onFailed(int errCode);
}
