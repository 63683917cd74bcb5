/*
 * Obtains a channel token for a developer test setup, resolving the user's uid first when none is
 * supplied. getToken tries the given uid, then a uid cached per account name in Repository. Only
 * when both are 0 does it register the account through the user account manager, cache the
 * returned uid and continue. getTokenInner then sends a Token request over the LBS connection and
 * passes either the token or the response's result code to the caller's callback.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import java.util.HashMap;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.utils.Log;

import app.pcs.proto.Token;
import app.pcs.proto.TokenRes;
import app.rtc.lbs.BaseLbsOperation;
import app.rtc.lbs.ConnectionManager;

public class DeveloperMock implements IDeveloperMock {

    public static final String TAG = Constants.getLogTag(DeveloperMock.class);

    public IAVContext mAVContext;
    public Context mContext;
    /**
     * Held only in memory and empty for each new DeveloperMock, so the first getToken for an
     * account name without a uid goes to the server.
     */
    public Repository mRepository = new Repository();

    public DeveloperMock(IAVContext AVContext, Context context) {
        mAVContext = AVContext;
        mContext = context;
    }

    private void getTokenInner(long uid, String chanelName, String appCert, @NonNull final CommonCallback<String> callback) {
        Token PCS_Token = new Token();

        PCS_Token.uid = uid;
        PCS_Token.appid = mAVContext.getDeveloperInfo().getAppIdStr();
        PCS_Token.cert = appCert;
        PCS_Token.channelName = chanelName;

        Log.i(TAG, "getTokenInner PCS_Token " + PCS_Token.toString());

        ((ConnectionManager) mAVContext.getLbs()).sendRequest(PCS_Token, new BaseLbsOperation<TokenRes>() {
            @Override
            public void onRes(TokenRes res) {
                if (res.isSuccess()) {
                    Log.i(TAG, "getTokenInner PCS_TokenRes " + res.toString());
                    callback.onResult(res.token);
                } else {
                    Log.e(TAG, "getTokenInner failed: " + res.resCode);
                    callback.onError(res.resCode);
                }
            }
        });
    }

    @Override
    public void getToken(long uid, String chanelName, String accountName, String appCert, @NonNull final CommonCallback<String> callback) {
        // 0 means no uid was given; any non-zero uid is used as is, without consulting the cache.
        if (uid == 0) {
            uid = mRepository.getUid(accountName);
        }
        if (uid == 0) {
            // 从UserAccountManager中拿
            Log.i(TAG, "getToken can not get uid from cache , get it from server");

            mAVContext.getUserAccountManager().registerLocalUserAccount(accountName, new OnUserInfoNotifyCallback() {
                @Override
                public void onNotifyUserInfo(UserInfo userInfo) {
                    Log.i(TAG, "getToken success " + userInfo.toString());
                    // Caching the uid here lets later calls for the same account skip
                    // registration.
                    mRepository.saveAccountInfo(accountName, userInfo.uid);
                    getTokenInner(userInfo.uid, chanelName, appCert, callback);
                }

                @Override
                public void onFailed(int error) {
                    Log.i(TAG, "getToken failed " + error);
                    callback.onError(error);
                }
            });
        } else {
            Log.i(TAG, "getToken get uid from cache " + uid);
            getTokenInner(uid, chanelName, appCert, callback);
        }

    }

    public class Repository {

        public HashMap<String, Long> mAccountToUids = new HashMap<>();

        private Repository() {}

        public void saveAccountInfo(String accountName, long uid) {
            mAccountToUids.put(accountName, uid);
        }

        public long getUid(String accountName) {
            // Returns 0 for an unknown account name, which getToken reads as not cached.
            return mAccountToUids.containsKey(accountName) ? mAccountToUids.get(accountName) : 0;
        }
    }
}
