package sg.bigo.opensdk.api.callback;

import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * 获取优先级用户回调
 * 
 */

public interface OnUserInfoNotifyCallback {

    /**
     * Delivers the info of one prioritized user.
     */
    void onNotifyUserInfo(UserInfo userInfo);

    // faile to get user information
    void onFailed(int errCode);
}
