package sg.bigo.opensdk.api;

import java.util.List;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;

/**
 * Every lookup answers asynchronously through the non-null callback.
 */
public interface IUserAccountManager {

    /**
     * Register user account
     * @param userAccount UserAccount
     */
    void registerLocalUserAccount(String userAccount, @NonNull OnUserInfoNotifyCallback callback);

    /**
     * Get user info by account
     * @param userAccount user Account
     */
    void getUserInfoByUserAccount(String userAccount, @NonNull OnUserInfoNotifyCallback callback);

    /**
     * Get user info by uid
     * @param uid uid
     */
    void getUserInfoByUid(long uid, @NonNull OnUserInfoNotifyCallback callback);

    /**
     * Get user info list by uids
     * @param uidlist  uidlist
     */
    void getUserInfoListByUids(long now, List<Long> uidlist, @NonNull OnUserInfoListNotifyCallback callback);
}
