/*
 * Resolves user accounts to uids. It answers from an in-memory set of UserInfo entries when it can
 * and otherwise asks the server through the LBS ConnectionManager. Successful register and query
 * results are merged in by checkAndAddUserInfo, so no other entry shares a uid or an account with
 * the new one. Registration also sets the local user info and reports a type 22 user event
 * (resCode, regTime, useLocal), both when served from the cache and from the server. The set is
 * guarded by synchronizing on it.
 */
package sg.bigo.opensdk.api.impl

import android.text.TextUtils
import app.log.XlogFacade
import app.device.NetworkUtils
import app.rtc.lbs.BaseLbsOperation
import app.rtc.lbs.ConnectionManager
import app.pcs.proto.RegisterLocalUserAccount
import app.pcs.proto.RegisterLocalUserAccountRes
import app.pcs.proto.UserInfoByAccountRequest
import app.pcs.proto.UserInfoByAccountResponse
import app.pcs.proto.UserInfoByUidRequest
import app.pcs.proto.UserInfoByUidResponse
import app.pcs.proto.UserInfoListRequest
import app.pcs.proto.UserInfoListResponse
import app.stats.event.BaseEvent
import app.stats.event.UserEvent
import app.audio2.MediaUtil
import sg.lorlelia.common.annotation.NonNull
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.api.IUserAccountManagerEx
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback
import sg.bigo.opensdk.api.struct.AppConfig
import sg.bigo.opensdk.api.struct.UserInfo
import sg.bigo.opensdk.utils.Log

class UserAccountManager(@JvmField var mAVContext: AVContext) : IUserAccountManagerEx {
    /**
     * local userinfo cache, it don't cache other userinfo.
     */
    @JvmField
    var mUserInfo: UserInfo? = UserInfo(0, "")

    /**
     * userinfo cache, updated by register and query results.
     */
    @JvmField
    val mUserInfos: MutableSet<UserInfo> = HashSet()

    /**
     * app config
     */
    @JvmField
    var mAppConfig = AppConfig()
    /**
     * Sends RegisterLocalUserAccount with the app id, account and device fingerprint, and times
     * the round trip. On success the returned pair is cached and becomes the local user. The
     * callback is dereferenced with !!, so callers must pass one; the public entry point checks
     * this.
     */
    private fun registerLocalUserAccountToServer(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        val registerLocalUserAccount = RegisterLocalUserAccount()
        registerLocalUserAccount.appId = mAVContext.developerInfo.appIdStr
        registerLocalUserAccount.userAccount = userAccount
        registerLocalUserAccount.deviceId = MediaUtil.getDeviceFingerprint()
        registerLocalUserAccount.sdkVersion = 5055
        XlogFacade.info(TAG, "registerLocalUserAccountToServer: " + registerLocalUserAccount.toString())
        val regStartTs = NetworkUtils.getCurrentTimeMillis()
        (mAVContext.lbs as ConnectionManager).sendRequest(registerLocalUserAccount, object : BaseLbsOperation<RegisterLocalUserAccountRes>() {
            override fun onRes(res: RegisterLocalUserAccountRes) {
                XlogFacade.info(TAG, "registerLocalUserAccountToServer\$onNotifyUserInfo " + res.toString())
                // Milliseconds from sending the request to receiving the response; it is reported
                // as regTime.
                val regTime = (NetworkUtils.getCurrentTimeMillis() - regStartTs).toInt()
                var info: UserInfo
                if (res.isSuccess()) {
                    info = UserInfo(res.uid, res.userAccount)
                    checkAndAddUserInfo(info)
                    setLocalUserInfo(info)
                    callback!!.onNotifyUserInfo(info)
                } else {
                    Log.e(TAG, "registerLocalUserAccountToServer\$onFailed " + res.toString())
                    info = UserInfo(0, userAccount)
                    callback!!.onFailed(res.resCode)
                }
                val statisticsManager: IStatisticsManager = mAVContext.getStatisticsManager()
                val resCode = res.resCode
                val useLocal = false
                statisticsManager.notifyEvent(UserEvent(22).also { event: BaseEvent ->
                    event["resCode"] = resCode
                    event["regTime"] = regTime
                    event["useLocal"] = useLocal
                    // The uid and account are attached only when resCode is 200.
                    if (resCode == 200) {
                        event["uid"] = info.uid
                        event["userAccount"] = info.userAccount
                    }
                })
            }
        })
    }

    private fun queryUserInfoFormServer(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        val userInfoByAccountRequest = UserInfoByAccountRequest()
        userInfoByAccountRequest.appId = mAVContext.developerInfo.appIdStr
        userInfoByAccountRequest.userAccount = userAccount
        XlogFacade.info(TAG, "queryUserInfoFormServer: req " + userInfoByAccountRequest.toString())
        (mAVContext.lbs as ConnectionManager).sendRequest(userInfoByAccountRequest, object : BaseLbsOperation<UserInfoByAccountResponse>() {
            override fun onRes(res: UserInfoByAccountResponse) {
                XlogFacade.info(TAG, "queryUserInfoFormServer\$onNotifyUserInfo: " + res.toString())
                if (res.isSuccess()) {
                    val info = UserInfo(res.uid, res.userAccount)
                    checkAndAddUserInfo(info)
                    callback!!.onNotifyUserInfo(info)
                } else {
                    Log.e(TAG, "queryUserInfoFormServer\$onFailed: " + res.toString())
                    callback!!.onFailed(res.resCode)
                }
            }
        })
    }

    /**
     * Same as the account lookup, but keyed by uid; a failure reports -2 instead of the server's
     * resCode.
     */
    private fun queryUserInfoFormServer(uid: Long, callback: OnUserInfoNotifyCallback?) {
        val userInfoByUidRequest = UserInfoByUidRequest()
        userInfoByUidRequest.uid = uid
        userInfoByUidRequest.appId = mAVContext.developerInfo.appIdStr
        XlogFacade.info(TAG, "queryUserInfoFormServer: req " + userInfoByUidRequest.toString())
        (mAVContext.lbs as ConnectionManager).sendRequest(userInfoByUidRequest, object : BaseLbsOperation<UserInfoByUidResponse>() {
            override fun onRes(res: UserInfoByUidResponse) {
                XlogFacade.info(TAG, "queryUserInfoFormServer\$onNotifyUserInfo: " + res.toString())
                if (res.isSuccess()) {
                    val info = UserInfo(res.uid, res.userAccount)
                    checkAndAddUserInfo(info)
                    callback!!.onNotifyUserInfo(info)
                } else {
                    Log.e(TAG, "queryUserInfoFormServer\$onFailed: " + res.toString())
                    callback!!.onFailed(-2)
                }
            }
        })
    }

    /**
     * Entries that match either the uid or the account are collected first and removed afterwards,
     * because removing them while iterating the HashSet would throw
     * ConcurrentModificationException. With {(1,a),(2,b)}, adding (1,b) leaves only (1,b).
     */
    private fun checkAndAddUserInfo(info: UserInfo) {
        val userAccount = info.userAccount
        val uid = info.uid
        synchronized(mUserInfos) {
            val iter = ArrayList<UserInfo>()
            for (iterTmp in mUserInfos) {
                if (iterTmp.uid == uid || TextUtils.equals(iterTmp.userAccount, userAccount)) {
                    iter.add(iterTmp)
                }
            }
            mUserInfos.removeAll(iter)
            mUserInfos.add(info)
        }
    }

    /**
     * Returns an entry with this account and a non-zero uid, or null. A null or empty account
     * returns null without taking the lock.
     */
    private fun findUseInfoByUserAccount(userAccount: String?): UserInfo? {
        if (TextUtils.isEmpty(userAccount)) {
            return null
        }
        synchronized(mUserInfos) {
            val iterator = mUserInfos.iterator()
            var userInfo: UserInfo
            do {
                if (!iterator.hasNext()) {
                    return null
                }
                userInfo = iterator.next()
            } while (!TextUtils.equals(userInfo.userAccount, userAccount) || userInfo.uid == 0L)
            return userInfo
        }
    }

    /**
     * Returns an entry with this uid and a non-empty account; uid 0 returns null at once.
     */
    private fun findUseInfoByUid(uid: Long): UserInfo? {
        if (uid == 0L) {
            return null
        }
        synchronized(mUserInfos) {
            val iterator = mUserInfos.iterator()
            var userInfo: UserInfo
            do {
                if (!iterator.hasNext()) {
                    return null
                }
                userInfo = iterator.next()
            } while (userInfo.uid != uid || TextUtils.isEmpty(userInfo.userAccount))
            return userInfo
        }
    }

    override fun getUserInfoByUserAccount(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        queryUserInfoByAccount(userAccount, callback)
    }

    override fun getUserInfoByUid(uid: Long, callback: OnUserInfoNotifyCallback?) {
        queryUserInfoByUid(uid, callback)
    }

    /**
     * Goes straight to the server; the returned list is neither looked up in nor added to the
     * cache.
     */
    override fun getUserInfoListByUids(uid: Long, uids: List<Long?>?, @NonNull callback: OnUserInfoListNotifyCallback) {
        val request = UserInfoListRequest()
        request.uid = uid
        if (uids != null) {
            request.uidList.addAll(uids)
        }
        request.appId = mAVContext.developerInfo.appIdStr
        (mAVContext.lbs as ConnectionManager).sendRequest(request, object : BaseLbsOperation<UserInfoListResponse>() {
            override fun onRes(res: UserInfoListResponse) {
                if (res.isSuccess()) {
                    callback.onNotifyUserInfoList(res.userList)
                } else {
                    callback.onFailed(res.resCode)
                }
            }
        })
    }

    /**
     * A cache hit answers on the caller's thread and reports resCode 200, regTime 0 and useLocal
     * true, without changing the local user info. A miss registers on the server.
     */
    override fun registerLocalUserAccount(userAccount: String?, @NonNull callback: OnUserInfoNotifyCallback?) {
        // A null callback throws IllegalArgumentException with this message before any lookup.
        requireNotNull(callback) { "registerLocalUserAccount OnUserInfoNotifyCallback should not null" }
        val info = findUseInfoByUserAccount(userAccount)
        if (info != null) {
            Log.e(TAG, "registerLocalUserAccount: is already registered userAccount $userAccount callback $callback")
            callback!!.onNotifyUserInfo(info)
            val statisticsManager: IStatisticsManager = mAVContext.getStatisticsManager()
            val resCode = 200
            val regTime = 0
            val useLocal = true
            statisticsManager.notifyEvent(UserEvent(22).also { event: BaseEvent ->
                event as UserEvent
                event["resCode"] = resCode
                event["regTime"] = regTime
                event["useLocal"] = useLocal
                event["uid"] = info.uid
                event["userAccount"] = info.userAccount
            })
        } else {
            registerLocalUserAccountToServer(userAccount, callback)
        }
    }

    override fun queryUserInfoByAccount(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        requireNotNull(callback) { "queryUserInfoByAccount OnUserInfoNotifyCallback should not null" }
        val info = findUseInfoByUserAccount(userAccount)
        if (info != null) {
            Log.e(TAG, "queryUserInfoByAccount: is already registered userAccount $userAccount callback $callback")
            callback!!.onNotifyUserInfo(info)
        } else {
            queryUserInfoFormServer(userAccount, callback)
        }
    }

    /**
     * Cache first, then the server; uid 0 never matches the cache and always goes to the server.
     */
    override fun queryUserInfoByUid(uid: Long, callback: OnUserInfoNotifyCallback?) {
        requireNotNull(callback) { "queryUserInfoByUid OnUserInfoNotifyCallback should not null" }
        val info = findUseInfoByUid(uid)
        if (info != null) {
            XlogFacade.info(TAG, "queryUserInfoByUid: is already registered uid $uid callback $callback")
            callback!!.onNotifyUserInfo(info)
        } else {
            queryUserInfoFormServer(uid, callback)
        }
    }

    override fun setLocalUserInfo(userInfo: UserInfo?) {
        mUserInfo = userInfo
    }

    companion object {
        @JvmField
        val TAG = Constants.getLogTag(UserAccountManager::class.java)
    }
}
