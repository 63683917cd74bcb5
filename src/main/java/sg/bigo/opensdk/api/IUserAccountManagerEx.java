/*
 * Extends the account manager with setting local user info and two queries, by account or by uid,
 * that report through OnUserInfoNotifyCallback.
 */
package sg.bigo.opensdk.api;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public interface IUserAccountManagerEx extends IUserAccountManager {
    void setLocalUserInfo(UserInfo userInfo);

    void queryUserInfoByAccount(String userAccount, @NonNull OnUserInfoNotifyCallback callback);

    void queryUserInfoByUid(long uid, @NonNull OnUserInfoNotifyCallback callback);
}
