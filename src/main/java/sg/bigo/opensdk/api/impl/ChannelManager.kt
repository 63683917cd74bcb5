/*
 * Runs one channel session for the SDK. It moves a shared ClientState through idle, joining and
 * joined, and asks the LBS layer to join. On a successful reply it prepares the audio and video
 * services, hands them the channel info and client role, and starts room, mic and token
 * bookkeeping. Each join takes a new session number from ClientState.sequence, and every
 * asynchronous reply compares the number it captured with the current one, so replies that arrive
 * after a leave or a newer join are dropped. Main join replies are posted back to the thread that
 * called join. leaveChannel tears the session down, resets the ClientState fields and pauses media
 * through release, after which a join may start again.
 */
package sg.bigo.opensdk.api.impl

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import app.rtc.lbs.BaseLbsOperation
import app.rtc.lbs.ChannelInfo2
import app.rtc.lbs.ChannelJoinInfo
import app.rtc.lbs.ConnectionManager
import app.pcs.proto.CheckToken
import app.pcs.proto.CheckTokenRes
import app.pcs.proto.ReGetMediaServerRes
import app.pcs.proto.SdkJoinChannelRes
import app.pcs.proto.SetRoomPriUserListRes
import app.audio.ClientState
import app.audio.MediaChannelInfo2
import app.stats.event.SDKEvent
import app.stats.event.UserEvent
import app.device.NetworkUtils
import app.device.SdkHandlers
import xlog.XLogSettings
import app.http.request.JoinUuidEntry
import app.http.request.JoinUuidRequest
import app.log.AppLogFacade
import app.log.XlogFacade
import com.ralbevan.mobile.mediasdk.BigoImage
import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi
import com.ralbevan.mobile.mediasdk.TranscodingUser
import java.util.concurrent.ConcurrentHashMap
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IChannelCallback
import sg.bigo.opensdk.api.IChannelLbsApi
import sg.bigo.opensdk.api.IChannelManagerEx
import sg.bigo.opensdk.api.IRoomSessionOperater
import sg.bigo.opensdk.api.callback.JoinChannelCallback
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback
import sg.bigo.opensdk.api.callback.RoomOperateCallback
import sg.bigo.opensdk.api.impl.callback.CommonLbsCallback
import sg.bigo.opensdk.api.struct.ChannelMicUser
import sg.bigo.opensdk.api.struct.LiveTranscoding
import sg.bigo.opensdk.api.struct.UserInfo
import sg.bigo.opensdk.lbs.proto.room.SdkType
import sg.bigo.opensdk.log.TraceLogUploader
import sg.bigo.opensdk.log.stat.getJoinUuidCallBack
import sg.bigo.opensdk.utils.Log

/**
 * Implements IChannelManagerEx over one IAVContext. Every helper built in init gets that same
 * context, and mSdkState holds the ClientState the context returned at construction.
 */
class ChannelManager(mAvContext: IAVContext) : IChannelManagerEx {
    @JvmField
    var mAvContext: IAVContext
    /**
     * Session state that every join, leave and role call reads and writes. Its fields are used
     * here as follows: state is 0 idle, 1 joining and 2 joined; channelId is the session number;
     * token is the channel name; uid is the room sid; startTimeMs is the user id from the join
     * reply; audioRoute is the client role; extra is the current token.
     */
    @JvmField
    var mSdkState: ClientState
    @JvmField
    val mChannelUserManager: ChannelUserManager
    @JvmField
    val mIChannelLbsApi: IChannelLbsApi
    @JvmField
    var mRoomOperateManager: IRoomSessionOperater
    @JvmField
    val mUserQuery: ChannelUserQueryImpl
    @JvmField
    var mMediaSdkPrepared: Boolean = false
    /**
     * Elapsed-realtime millis of the last accepted regetChannelReq, where 0 means none yet.
     * leaveChannel resets it, so the first request of a new session is never throttled.
     */
    @JvmField
    var mLastRegetTs: Long = 0

    /**
     * Initializers run in textual order, so ChannelUserQueryImpl receives this before
     * mMsReconnectTimeoutRunable, declared below, has been assigned.
     */
    init {
        this.mAvContext = mAvContext
        mSdkState = mAvContext.getMediaSdkState()
        mChannelUserManager = ChannelUserManager(mAvContext)
        mIChannelLbsApi = ChannelLbsApi(mAvContext)
        mRoomOperateManager = RoomSessionOperater(mAvContext)
        mUserQuery = ChannelUserQueryImpl(this, mAvContext)
        this.mAvContext.getVideoService().isConnected()
        this.mAvContext.getAudioService().isConnected()
    }

    /**
     * Fires when a reconnect has lasted MS_RECONNECT_TIMEOUT_TIME and reports connection state 4
     * with reason 1 to the engine callback. onConnectionStateChanged schedules it on the media
     * handler, and both that method and leaveChannel cancel it.
     */
    @JvmField
    val mMsReconnectTimeoutRunable: Runnable = object : Runnable {
        override fun run() {
            XlogFacade.info(TAG, "mMsReconnectTimeoutRunable executed")
            this@ChannelManager.mAvContext.getAVEngineCallback().onConnectionStateChanged(4, 1)
        }
    }

    /**
     * Used only for log text: 1 maps to broadcast, and every other value, including the 0 set by
     * leaveChannel, maps to audience.
     */
    private fun getClientRoleDesc(i: Int): String {
        return if (i == 1) "broadcast" else "audience"
    }

    /**
     * Stores the role in mSdkState.audioRoute first, so a role chosen before joining is kept. It
     * then pushes the role to the room session, audio, video and server only when joined, media is
     * prepared, and either the role changed or force is set. Example: role 1 set while idle is
     * only stored; after a join, internalJoinChannel calls this with force true and the stored 1
     * is sent even though oldRole equals role.
     */
    private fun setClientRole(role: Int, force: Boolean) {
        val oldRole = mSdkState.audioRoute
        XlogFacade.info(TAG, "markClientRole -> role:" + getClientRoleDesc(role) + ", oldRole:" + getClientRoleDesc(oldRole) + ", force:" + force)

        // Event 20 is sent on every call, even when nothing changes, with isInChannel as the byte
        // 1 or 0.
        mAvContext.getStatisticsManager().notifyEvent(UserEvent(20).apply {
            put("role", role)
            put("isInChannel", if (mSdkState.isJoined()) 1.toByte() else 0.toByte())
        })
        mSdkState.audioRoute = role
        if (oldRole != role || force) {
            if (mSdkState.isJoined() && mMediaSdkPrepared) {
                mRoomOperateManager.switchRole(role)
                mAvContext.getAudioService().setClientRole(role)
                mAvContext.getVideoService().setClientRole(role)
                mAvContext.getUserMicConnector().sendClientRoleToServer(role)
            } else {
                XlogFacade.info(TAG, "setClientRole but no in channel")
            }
        } else {
            XlogFacade.info(TAG, "setClientRole role not changed role is $oldRole")
        }
    }

    /**
     * Resolves the account to a uid through the user account manager, then runs the same join as
     * joinChannel. The caller has already set state 1 and a new channelId. That channelId is
     * captured here, so a reply arriving after a leave or a newer join is dropped. A null callback
     * throws before any request is sent.
     */
    private fun registerUserAccountThenJoinChannel(token: String?, channelName: String, userAccount: String
                                                   , extraInfo: String, callback: JoinChannelCallback?) {
        if (null == callback) {
            throw IllegalArgumentException("registerUserAccountThenJoinChannel JoinChannelCallback is null")
        }
        XlogFacade.info(TAG, "queryUserInfoByAccount userAccount " + userAccount)
        val sessionId = mSdkState.channelId
        // Captures the calling thread's Looper so the reply runs back on that thread. A calling
        // thread without a Looper makes the !! throw.
        val callHandler = Handler(Looper.myLooper()!!)
        mAvContext.getUserAccountManager().registerLocalUserAccount(userAccount,
                object : OnUserInfoNotifyCallback {
                    override fun onNotifyUserInfo(info: UserInfo?) {
                        // Posted to the caller's thread. info must be non-null here or the !!
                        // throws.
                        SdkHandlers.safePostOrRun(callHandler) { onUserInfoResolved(sessionId, token, info!!, channelName, extraInfo, callback) }
                    }

                    private fun onUserInfoResolved(session: Long, token: String?, info: UserInfo, channelName: String, extraInfo: String, callback: JoinChannelCallback) {
                        if (session != mSdkState.channelId) {
                            Log.w(TAG, "ignore last register user account response")
                            return
                        }
                        joinChannelWithUid(token, info.uid, channelName, extraInfo, callback)
                    }

                    // A failure skips both the session check and callHandler, and goes straight to
                    // the callback on the thread that delivered it.
                    override fun onFailed(i: Int) {
                        Log.e(TAG, "queryUserInfoByAccount userAccount onFailed:$i")
                        callback.onFailed(i)
                    }
                })
    }

    /**
     * Sends the LBS join with isPk false and handles the reply on the caller's thread. startTs and
     * sessionId are taken before the request, so the reply can measure join time and tell whether
     * the session has moved on.
     */
    private fun joinChannelWithUid(token: String?, uid: Long, channelName: String,
                                   extraInfo: String, callback: JoinChannelCallback?) {
        val startTs = SystemClock.elapsedRealtime()
        val sessionId = mSdkState.channelId
        XlogFacade.info(TAG, "joinChannel with role "
                + if (mSdkState.isSpeakerOn()) " broadcaster " else " audience ")

        val callHandler = Handler(Looper.myLooper()!!)
        mAvContext.getStatisticsManager().notifyEvent(UserEvent(23).apply {
            put("uid", uid)
            put("channelName", channelName)
            put("isPk", false)
        })
        mIChannelLbsApi.joinChannel(token, uid, channelName, false, object : CommonLbsCallback<SdkJoinChannelRes> {
            override fun onRes(res: SdkJoinChannelRes, costTime: Long) {
                SdkHandlers.safePostOrRun(callHandler) { handleJoinRes(sessionId, callback, startTs, res, extraInfo, token, channelName) }
            }

            private fun handleJoinRes(session: Long, callback: JoinChannelCallback?, startTs: Long, res: SdkJoinChannelRes, extraInfo: String, token: String?, channelName: String) {
                android.util.Log.e(TAG, "onRes: looper" + Looper.myLooper())
                // A reply for an older session is ignored without calling the callback. For
                // example, a request issued before leaveChannel reset channelId to 0 ends here.
                if (session != mSdkState.channelId) {
                    Log.w(TAG, "ignore last join channel response")
                    return
                }
                // Even for the current session, state must still be 1 (joining). Otherwise the
                // callback gets -11 and nothing else changes.
                if (1 != synchronized(mSdkState) { mSdkState.state }) {
                    Log.w(TAG, "state invalid: " + synchronized(mSdkState) { mSdkState.state })
                    callback!!.onFailed(-11)
                    return
                }
                // Join time in elapsedRealtime millis, counted from just before the request. It
                // goes to statistics, to the media join info and to ChannelInfo.
                val timeSpent = (SystemClock.elapsedRealtime() - startTs).toInt()
                mAvContext.getStatisticsManager().notifyEvent(UserEvent.create(res, timeSpent.toLong(), false))
                if (res.isSuccess) {
                    // Extra info is kept per room sid in the companion map until leaveChannel
                    // clears it.
                    sChannelExtraInfos.put(res.sid, extraInfo)

                    // update reconnect token
                    synchronized(mSdkState) { mSdkState.state = 2 }
                    // With localCheck true, renewToken records the token and the remaining seconds
                    // from the reply without another server request. token must be non-null on
                    // this path or the !! throws.
                    renewToken(token!!, true, res.tokenRemainSeconds)
                    // The room sid is kept in mSdkState.uid and the user id in startTimeMs.
                    // regetChannelReq compares replies against uid, and renewToken sends both
                    // values in CheckToken.
                    mSdkState.uid = res.sid
                    mSdkState.startTimeMs = res.uid

                    // Runs after state and ids are set. It prepares media, hands ChannelJoinInfo
                    // to both services and re-sends the stored role with force.
                    internalJoinChannel(res, token, extraInfo, timeSpent)

                    mAvContext.getVideoService().setPlayoutMode(res.appId)
                    mAvContext.getAudioService().setPlayoutMode(res.appId)
                    // res.timestamp is stored as role and used as the publish mode for both
                    // services, as given.
                    mSdkState.role = res.timestamp
                    mAvContext.getVideoService().setPublishMode(res.timestamp)
                    mAvContext.getAudioService().setPublishMode(res.timestamp)

                    /* set room info to room session */
                    mRoomOperateManager.initRoom(mSdkState.audioRoute, res.uid, res.sid, res.channelName)
                    mAvContext.getDeveloperInfo().setAppid(res.appId)
                    // The callback hears of success only after media, role and room are set up.
                    // Mic users from the reply are passed on right after it.
                    callback!!.onSuccess(ChannelInfo(res.channelName, res.uid, res.sid, timeSpent, res.uids))

                    // notify user mic updated.
                    mAvContext.getUserMicConnector().onMicStatusFromLbs(res.channelName, res.sid, res.micVersion, res.micUsers)

                    // The join uuid report is sent only when xlog is enabled.
                    if (XLogSettings.getConfig().isEnable) {
                        JoinUuidRequest(JoinUuidEntry(mAvContext.getDeveloperInfo().getAppIdStr(),
                                channelName, res.sid.toString() + "", mSdkState.startTimeMs,
                                getJoinUuidCallBack(mAvContext, res.uid))).execute()
                    } else {
                        XlogFacade.info(TAG, "try joinuuid but log enable is false, so return")
                    }
                } else {
                    // Result code 10 or zero remaining token seconds counts as a token error, and
                    // both the token manager and the callback get onTokenVerifyError. Any other
                    // failure reports toErrorCode. Both paths call leaveChannel, which sets state
                    // back to 0 so another join can start.
                    if (res.resCode.toInt() == 10 || (res.tokenRemainSeconds == 0)) {
                        // token过期
                        Log.e(TAG, "PCS_SDKJoinChannelRes:Failed " + res.resCode)
                        mAvContext.getTokenManager().onTokenVerifyError(token)
                        callback!!.onTokenVerifyError(token)
                        leaveChannel()
                    } else {
                        Log.e(TAG, "PCS_SDKJoinChannelRes:Failed " + res.resCode)
                        callback!!.onFailed(res.toErrorCode())
                        leaveChannel()
                    }
                }
            }
        })
    }

    /**
     * Called on a successful main join reply. ensurePrepared resumes media before the services
     * receive the join info. setClientRole with force comes after it, so mMediaSdkPrepared is
     * already true when that method checks.
     */
    private fun internalJoinChannel(res: SdkJoinChannelRes, token: String, extraInfo: String, timeSpent: Int) {
        ensurePrepared()

        val audioService = mAvContext.getAudioService()
        val videoService = mAvContext.getVideoService()

        // Kotlin's toByteArray() encodes the token as UTF-8.
        val channelInfo = ChannelJoinInfo(res.sid, res, token.toByteArray(), timeSpent, res.joinChannelTs)

        audioService.joinChannel(channelInfo)
        videoService.joinChannel(channelInfo)
        Log.d(TAG, "channelInfo $channelInfo")

        mChannelUserManager.handleJoinChannel(res.sid, res.uid)
        setClientRole(mSdkState.audioRoute, true)
    }

    /**
     * Resumes the audio and video services. It is called only from ensurePrepared under its lock,
     * and release pauses them again.
     */
    private fun doPrepare() {
        val audioService = mAvContext.getAudioService()
        val videoService = mAvContext.getVideoService()
        audioService.isConnected()
        videoService.isConnected()

        audioService.resume()
        videoService.resume()
    }

    /**
     * 更新token相关信息
     */
    private fun updateTokenExpireTask(token: String, leftTs: Int) {
        // Keeps the current token in mSdkState.extra and lets the token manager schedule its
        // expiry check from leftTs as given.
        mSdkState.extra = token
        mAvContext.getTokenManager().updateTokenExpireTask(token, leftTs)
    }

    /**
     * Records the PK room as mediaConfig under the ClientState lock; setLiveTranscoding later
     * reads it for its sid. It then passes channel info, PK users and mic state on. Unlike the
     * main join, it neither calls ensurePrepared nor changes state.
     */
    private fun internalJoinPkChannel(res: SdkJoinChannelRes) {
        val channelInfo = MediaChannelInfo2(res.channelName)
        channelInfo.sid = res.sid
        synchronized(mSdkState) {
            mSdkState.mediaConfig = channelInfo
        }
        val channelInfo2 = ChannelInfo2(res.sid, res.uid, res, null)
        mAvContext.getAudioService().setChannelInfo(channelInfo2)
        mAvContext.getVideoService().setChannelInfo(channelInfo2)

        // More than one mic user is only logged, and the join carries on.
        if (res.micUsers.size > 1) {
            Log.e(TAG, "PK channel can only has one mic user")
        }
        mChannelUserManager.handleJoinPKChannel(res.sid)

        mAvContext.getUserMicConnector().onMicStatusFromLbs(res.channelName, res.sid, res.micVersion, res.micUsers)
    }

    /**
     * Returns 0 when pushing a stream is allowed, otherwise the first failing check: -17 for mode
     * 0, -18 for an empty or null url, and -4 when not joined. Example: mode 1 with a non-empty
     * url while idle gives -4.
     */
    private fun checkCurStreamState(url: String): Int {
        var res = 0
        if (mSdkState.mode == 0) {
            res = -17
        } else if (TextUtils.isEmpty(url)) {
            res = -18
        } else if (!mSdkState.isJoined()) {
            // 在频道里才能推送
            res = -4
        }
        return res
    }

    /**
     * Changing the mode pauses media through release if it was prepared, so the next join prepares
     * it again. The role is then set to 1 (broadcast) without force, so it is pushed only when the
     * stored role differs and the session is joined and prepared.
     */
    override fun setChannelProfile(mode: Int) {
        if (mode != mSdkState.mode) {
            val isPrepared = synchronized(this) { mMediaSdkPrepared }
            if (isPrepared) {
                release()
            }
        }

        mSdkState.mode = mode
        setClientRole(1, false)

        mAvContext.getStatisticsManager().notifyEvent(UserEvent(29).apply {
            put("mode", mode)
        })
        XlogFacade.info(TAG, "setChannelMode $mode")
    }

    override fun setClientRole(role: Int) {
        setClientRole(role, false)
        XlogFacade.info(TAG, "setClientRole $role")
    }

    /**
     * Works like setClientRole but applies whenever joined. It does not compare with the old role,
     * does not check mMediaSdkPrepared and does not send the role to the server.
     */
    override fun correctClientRole(clientRole: Int) {
        XlogFacade.info(TAG, "correctClientRole -> clientRole:" + getClientRoleDesc(clientRole))

        mAvContext.getStatisticsManager().notifyEvent(UserEvent(20).apply {
            put("role", clientRole)
            put("isInChannel", if (mSdkState.isJoined()) 1.toByte() else 0.toByte())
        })
        mSdkState.audioRoute = clientRole
        if (mSdkState.isJoined()) {
            mRoomOperateManager.switchRole(clientRole)
            mAvContext.getAudioService().setClientRole(clientRole)
            mAvContext.getVideoService().setClientRole(clientRole)
        } else {
            XlogFacade.info(TAG, "correctClientRole but not in channel")
        }
    }

    /**
     * Starts only from state 0; any other state fails at once with -10, and the callback must then
     * be non-null. Otherwise it sets state 1, takes the next session number and stores the channel
     * name, all under the ClientState lock and before the request, so the reply can be matched to
     * this session.
     */
    override fun joinChannel(token: String?, channelName: String
                             , uid: Long, extraInfo: String, callback: JoinChannelCallback?) {
        val localState = synchronized(mSdkState) { mSdkState.state }
        if (localState != 0) {
            callback!!.onFailed(-10)
            return
        }
        synchronized(mSdkState) {
            mSdkState.state = 1
            // sequence is shared by all ClientState users, so each join gets a fresh number that
            // differs from the previous session's.
            mSdkState.channelId = ClientState.sequence.incrementAndGet()
            mSdkState.token = channelName
        }

        mAvContext.getStatisticsManager().notifyEvent(UserEvent(52).apply {
            put("uid", uid)
            put("channelName", channelName)
            put("extraInfo", extraInfo)
        })
        XlogFacade.info(TAG, "joinChannelWithUserAccount: has uid $uid we can markJoinChannel directly")
        joinChannelWithUid(token, uid, channelName, extraInfo, callback)
        (mAvContext.getLogUpLoader() as TraceLogUploader).startQueryUploadLoop()
    }

    /**
     * Makes the same state check and session setup as joinChannel. The account is stored in
     * userInfo and resolved to a uid before the join request is sent.
     */
    override fun joinChannelWithUserAccount(token: String?, channelName: String, userAccount: String, extraInfo: String, callback: JoinChannelCallback?) {
        val localState = synchronized(mSdkState) { mSdkState.state }
        if (localState != 0) {
            callback!!.onFailed(-10)
            return
        }
        synchronized(mSdkState) {
            mSdkState.state = 1
            mSdkState.channelId = ClientState.sequence.incrementAndGet()
            mSdkState.token = channelName
        }

        mSdkState.userInfo.userAccount = userAccount
        mAvContext.getStatisticsManager().notifyEvent(UserEvent(53).apply {
            put("userAccount", userAccount)
            put("channelName", channelName)
            put("extraInfo", extraInfo)
        })
        XlogFacade.info(TAG, "joinChannelWithUserAccount: no uid we should get uid first before markJoinChannel")
        registerUserAccountThenJoinChannel(token, channelName, userAccount, extraInfo, callback)
        (mAvContext.getLogUpLoader() as TraceLogUploader).startQueryUploadLoop()
    }

    /**
     * Asks LBS for fresh media server addresses at most once per 5000 ms. Example: with the last
     * accepted call at 9000, a call at 12000 differs by 3000 and returns early; a call at 14500
     * proceeds and becomes the new reference. Math.abs also treats a clock earlier than the stored
     * value as inside the window.
     */
    override fun regetChannelReq(sid: Long, uid: Long) {
        val ts = SystemClock.elapsedRealtime()
        // ignore requests within 5 seconds of the previous one
        if (mLastRegetTs != 0L && Math.abs(ts - mLastRegetTs) < 5000L) {
            return
        }
        mLastRegetTs = ts

        // The session is captured so the reply can tell whether a join or leave happened in
        // between.
        val oldSessionId = mSdkState.channelId
        val startTs = NetworkUtils.getCurrentTimeMillis()
        mIChannelLbsApi.regetMediaServer(sid, uid, object : CommonLbsCallback<ReGetMediaServerRes> {
            // Reports error -15 only when all of these hold: the session is unchanged, the client
            // is joined, the reply code is 408, and the reply sid is the current room in
            // mSdkState.uid.
            private fun checkAndProcGroupNotExist(oldId: Long, newId: Long, res: ReGetMediaServerRes) {
                val groupNotExist = oldId == newId && mSdkState.isJoined() && ((res.resCode.toInt() == 408
                        && mSdkState.uid == res.sid))
                if (groupNotExist) {
                    mAvContext.getAVEngineCallback().onError(-15)
                }
            }

            override fun onRes(res: ReGetMediaServerRes, costTime: Long) {
                val newSessionId = mSdkState.channelId
                val endTs = NetworkUtils.getCurrentTimeMillis()
                checkAndProcGroupNotExist(oldSessionId, newSessionId, res)

                // Addresses are applied only when the reply sid is the current room and nonzero;
                // audio gets mediaProxyInfo and video gets videoProxyInfo. Replies for a left or
                // changed room therefore stop here, after the error check.
                val roomId = res.sid
                if (mSdkState.uid == roomId && roomId != 0L) {
                    mAvContext.getStatisticsManager().notifyEvent(SDKEvent(29).apply {
                        put("resCode", res.resCode)
                        put("useTime", endTs - startTs)
                        put("msIp", res.mediaProxyInfo)
                        put("vsIp", res.videoProxyInfo)
                    })
                    mAvContext.getAudioService().setServerIpList(res.sid, res.mediaProxyInfo)
                    mAvContext.getVideoService().setServerIpList(res.sid, res.videoProxyInfo)
                }

            }
        })
    }

    /**
     * Idempotent under this object's monitor. The first call after construction or release resumes
     * media, and later calls do nothing.
     */
    @Synchronized
    override fun ensurePrepared() {
        if (!mMediaSdkPrepared) {
            doPrepare()
            mMediaSdkPrepared = true
        }
    }

    /**
     * Tears down in this order: cancels the reconnect timeout; clears users, room, audio and
     * video; uploads logs; stops the upload loop; reports counters; stops token checks; resets
     * session fields; and finally pauses media. Failed main join replies also call it. Resetting
     * channelId to 0 makes in-flight replies for the old session fail their session check.
     */
    override fun leaveChannel() {
        XlogFacade.info(TAG, "leaveChannel")
        SdkHandlers.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable)
        mChannelUserManager.handleLeaveChannel()
        mRoomOperateManager.leaveRoom()
        mAvContext.getAudioService().leaveChannel()
        mAvContext.getVideoService().leaveChannel()
        // update statistics
        mAvContext.getStatisticsManager().notifyEvent(UserEvent(25))
        // call queryUploadXlog to upload xlog.
        (mAvContext.getLogUpLoader() as TraceLogUploader).queryUploadXlog()
        val uploader = mAvContext.getLogUpLoader() as TraceLogUploader
        AppLogFacade.info(TraceLogUploader.LOG_TAG, "stopQueryWeatherUploadLoop")
        // Removing uploadLoadXlogTask from the daemon handler stops the loop that the join calls
        // start.
        SdkHandlers.getDaemonHandler().removeCallbacks(uploader.uploadLoadXlogTask)
        // A stat manager must exist or the !! throws. The listed counters are sent as strings
        // under their keys as they stand, in an onReport of type 2.
        val statManager = mAvContext.getStatisticsManager().getStatManager()!!
        val report = LinkedHashMap<String, String>()
        report["role"] = statManager.retryCount.toString()
        report["error"] = statManager.lastSDKErr.toString()
        report["connectTs"] = statManager.statusCode.toString()
        report["firstAudioPkgTs"] = statManager.renderStatus.toString()
        report["firstVideoPkgTs"] = statManager.serverPort.toString()
        report["firstAudioDecodeTs"] = statManager.frameCount.toString()
        report["firstVideoDecodeTs"] = statManager.callbackCount.toString()
        report["firstAudioPlayTs"] = statManager.renderCount.toString()
        report["firstVideoPlayTs"] = statManager.mediaPort.toString()
        mAvContext.getAVEngineCallback().onReport(2, report)
        mAvContext.getTokenManager().stopCheckTask()
        mLastRegetTs = 0
        // Resets to the values the join checks expect. state 0 lets the next join start, mode
        // returns to 1, and audioRoute returns to 0 (audience).
        mSdkState.channelId = 0L
        mSdkState.state = 0
        mSdkState.token = ""
        mSdkState.uid = 0L
        mSdkState.startTimeMs = 0L
        mSdkState.role = 0
        mSdkState.mode = 1
        mSdkState.audioRoute = 0
        mSdkState.autoSubscribe = true
        mSdkState.userInfo = UserInfo(0L, "")
        mSdkState.extra = ""
        mSdkState.mediaConfig = null
        // The map lives in the companion object, so this clears extra info stored by every
        // ChannelManager instance.
        sChannelExtraInfos.clear()
        release()
    }

    /**
     * Pauses audio and video only if prepared, then clears the flag so the next ensurePrepared
     * resumes them. Repeated calls do nothing.
     */
    @Synchronized
    override fun release() {
        if (mMediaSdkPrepared) {
            mAvContext.getAudioService().pause()
            mAvContext.getVideoService().pause()
            mMediaSdkPrepared = false
        }
    }

    /**
     * With localCheck true, the token and leftTs are only recorded locally. With false, a
     * CheckToken request built from the current session fields is sent first; only a successful
     * reply records the token, using the server's remaining time and ignoring leftTs, while a
     * failed check raises error -16. The statistics event marks tokenType 1 for a server check and
     * 0 for a local one.
     */
    override fun renewToken(token: String, localCheck: Boolean, leftTs: Int) {
        val tokenType: Short = if (!localCheck) 1 else 0
        mAvContext.getStatisticsManager().notifyEvent(UserEvent(26).apply {
            put("token", token)
            put("tokenType", tokenType)
            put("tokenLeftTs", leftTs)
        })
        if (!localCheck) {
            val checkToken = CheckToken()
            // seqId is the room sid from mSdkState.uid cut to its low 32 bits by toInt. uid is the
            // user id kept in startTimeMs, and channelName comes from mSdkState.token.
            checkToken.seqId = mAvContext.getMediaSdkState().uid.toInt()
            checkToken.uid = mAvContext.getMediaSdkState().startTimeMs
            checkToken.appId = mAvContext.getDeveloperInfo().getAppIdStr()
            checkToken.channelName = mAvContext.getMediaSdkState().token
            checkToken.token = token
            checkToken.certType = SdkType.AV_SDK.`val`()
            XlogFacade.info(TAG, "getTokenInner PCS_CheckToken " + checkToken.toString())
            // The LBS from the context must be a ConnectionManager, or the cast below throws.
            val lbs = mAvContext.getLbs()
            (lbs as ConnectionManager).sendRequest(checkToken, object : BaseLbsOperation<CheckTokenRes>() {
                override fun onRes(res: CheckTokenRes) {
                    if (res.isSuccess) {
                        XlogFacade.info(TAG, "getTokenInner PCS_CheckTokenRes " + res.toString())
                        updateTokenExpireTask(token, res.tokenRemainTime)
                    } else {
                        Log.e(TAG, "getTokenInner failed: " + res.resCode)
                        mAvContext.getAVEngineCallback().onError(-16)
                    }
                }
            })
        } else {
            updateTokenExpireTask(token, leftTs)
        }
    }

    /**
     * The connection state is taken from the audio service alone.
     */
    override fun getConnectionState(): Int {
        val rate = mAvContext.getAudioService().getConnectionState()
        return rate
    }

    /**
     * Joins a PK channel through LBS with isPk true. Unlike joinChannel, it neither checks nor
     * changes state or channelId, and the reply is handled on the LBS callback's thread instead of
     * being posted back. The reply is dropped if channelId changed since the call. A null callback
     * throws before any request is sent.
     */
    override fun joinPKChannel(token: String?, channelName: String, optionalInfo: String, uid: Long, callback: JoinChannelCallback?) {
        if (null == callback) {
            throw IllegalArgumentException("JoinChannelCallback callback is null")
        }
        val sessionId = mSdkState.channelId
        SystemClock.elapsedRealtime()

        mAvContext.getStatisticsManager().notifyEvent(UserEvent(54).apply {
            put("uid", uid)
            put("channelName", channelName)
            put("optionalInfo", optionalInfo)
        })

        mAvContext.getStatisticsManager().notifyEvent(UserEvent(23).apply {
            put("uid", uid)
            put("channelName", channelName)
            put("isPk", true)
        })

        mIChannelLbsApi.joinChannel(token, uid, channelName, true,
                object : CommonLbsCallback<SdkJoinChannelRes> {

                    override fun onRes(res: SdkJoinChannelRes, costTime: Long) {
                        if (sessionId != mSdkState.channelId) {
                            Log.w(TAG, "ignore last join pk channel response")
                            return
                        }

                        mAvContext.getStatisticsManager().notifyEvent(UserEvent.create(res, costTime, true))

                        // Only result code 200 counts as success here. Code 10 or zero remaining
                        // token seconds reports a token error, and anything else reports
                        // toErrorCode. No failure path calls leaveChannel, so the main session
                        // stays as it was.
                        val resCode = res.resCode.toInt()
                        if (200 == resCode) {
                            internalJoinPkChannel(res)
                            callback.onSuccess(ChannelInfo(res.channelName, res.uid,
                                    res.sid, costTime.toInt(), res.uids))
                            if (XLogSettings.getConfig().isEnable) {
                                JoinUuidRequest(
                                        JoinUuidEntry(mAvContext.getDeveloperInfo().getAppIdStr(),
                                                channelName, res.sid.toString() + "",
                                                mSdkState.startTimeMs,
                                                getJoinUuidCallBack(mAvContext, res.uid)))
                                        .execute()
                            } else {
                                XlogFacade.info(TAG, "try joinuuid but log enable is false, so return")
                            }
                        } else if (resCode == 10 || res.tokenRemainSeconds == 0) {
                            callback.onTokenVerifyError(token)
                        } else {
                            callback.onFailed(res.toErrorCode())
                        }
                    }
                })

        (mAvContext.getLogUpLoader() as TraceLogUploader).startQueryUploadLoop()
    }

    /**
     * Calls destroy on both media services, lets the user manager drop PK users and clears
     * mediaConfig. After this, setLiveTranscoding uses sid 0.
     */
    override fun leavePKChannel() {
        mAvContext.getAudioService().destroy()
        mAvContext.getVideoService().destroy()
        mChannelUserManager.handleLeavePKChannel()

        synchronized(mSdkState) { mSdkState.mediaConfig = null }

        mAvContext.getStatisticsManager().notifyEvent(UserEvent(47))
    }

    /**
     * User list queries start and finish in mUserQuery. Results and timeouts arriving through the
     * two methods below go to that same object.
     */
    override fun queryChannelUsers(type: Int, callback: OnChannelUsersCallback) {
        mUserQuery.query(type, callback)
    }

    override fun onQueryChannelUserListResult(ls: LongArray) {
        mUserQuery.handleResult(ls)
    }

    override fun onQueryChannelUserListTimeout(ls: LongArray) {
        mUserQuery.handleTimeout(ls)
    }

    /**
     * Maps the LBS reply onto the callback: success calls onSuccess, anything else calls onFailed
     * with the reply code as Int.
     */
    override fun setChannelPriorityUids(appid: String?, channelName: String?, uid: Long, uids: List<Long>?, callback: OnSetPriorityUidListCallback) {
        mIChannelLbsApi.setChannelPriorityUserList(appid, channelName, uid, uids, object : CommonLbsCallback<SetRoomPriUserListRes> {
            override fun onRes(res: SetRoomPriUserListRes, costTime: Long) {
                if (res.isSuccess) {
                    callback.onSuccess()
                } else {
                    callback.onFailed(res.resCode.toInt())
                }
            }
        })
    }

    /**
     * The room privacy, white list, black list and kick calls below pass their arguments unchanged
     * to the room session operator.
     */
    override fun switchToPrivacyRoom(type: Int, roomId: String, uids: Set<Long>, callback: RoomOperateCallback) {
        mRoomOperateManager.switchToPrivateRoom(type, roomId, uids, callback)
    }

    override fun updateWhiteList(type: Int, roomId: String, uids: Set<Long>, extraUids: Set<Long>, callback: RoomOperateCallback) {
        mRoomOperateManager.updateWhiteUids(type, roomId, uids, extraUids, callback)
    }

    override fun switchToPublicRoom(uids: Set<Long>, type: Int, extraUids: Set<Long>, callback: RoomOperateCallback) {
        mRoomOperateManager.switchToPublicRoom(uids, type, extraUids, callback)
    }

    override fun updateBlackUids(type: Int, roomId: String, uids: Set<Long>, extraUids: Set<Long>, callback: RoomOperateCallback) {
        mRoomOperateManager.updateBlackList(type, roomId, uids, extraUids, callback)
    }

    override fun kickUser(type: Int, roomId: String, uids: Set<Long>, kickReason: Int, callback: RoomOperateCallback) {
        mRoomOperateManager.kickUser(type, roomId, uids, kickReason, callback)
    }

    override fun kickAll(type: Int, roomId: String, kickReason: Int, callback: RoomOperateCallback) {
        mRoomOperateManager.kickAll(type, roomId, kickReason, callback)
    }

    override fun preConnectLbs() {
        mIChannelLbsApi.preConnectLbs()
    }

    /**
     * Returns -19 when not joined. Otherwise it converts the SDK transcoding description into the
     * native media types and returns the native result. The uid argument is mSdkState.uid, which
     * holds the main room sid.
     */
    override fun setLiveTranscoding(transcoding: LiveTranscoding): Int {
        if (!mSdkState.isJoined()) {
            return -19
        }
        val watermark = transcoding.watermark
        val watermarkImage = BigoImage(watermark.mUrl,
                watermark.mX,
                watermark.mY,
                watermark.mWidth,
                watermark.mHeight)
        val backgroundImage = transcoding.backgroundImage
        val backgroundBigoImage = BigoImage(backgroundImage.mUrl,
                backgroundImage.mX,
                backgroundImage.mY,
                backgroundImage.mWidth,
                backgroundImage.mHeight)
        // Users are copied field by field into a new map with the same keys as the source.
        val trMap = HashMap<Long, TranscodingUser>()
        for ((k, v) in transcoding.transcodingUsers) {
            trMap[k] = TranscodingUser(
                    v.getUid(),
                    v.getX(),
                    v.getY(),
                    v.getWidth(),
                    v.getHeight(),
                    v.getZOrder(),
                    v.getAlpha(),
                    v.getAudioChannel())
        }
        val bigoTranscode = com.ralbevan.mobile.mediasdk.LiveTranscoding(
                transcoding.width,
                transcoding.height,
                transcoding.videoBitrate,
                transcoding.videoFramerate,
                transcoding.lowLatency,
                transcoding.videoGop,
                watermarkImage,
                backgroundBigoImage,
                transcoding.audioSampleRateType,
                transcoding.audioBitrate,
                transcoding.audioChannels,
                transcoding.audioCodecProfile,
                transcoding.videoCodecProfile,
                transcoding.backgroundColor,
                "",
                trMap)

        // mediaConfig is read under the ClientState lock, the same lock the PK join and leave use
        // to write it. The sid is that of a recorded PK channel, or 0 when there is none.
        val mediaConfig = synchronized(mSdkState) { mSdkState.mediaConfig }
        val sid = (if (mediaConfig != null) mediaConfig.sid else 0L)

        val res = MediaCrossPlatformApi.instance().setLiveTranscoding(mSdkState.uid, sid, bigoTranscode)
        XlogFacade.info(TAG, "setLiveTranscoding result is $res")
        return res
    }

    override fun stopLiveTranscoding() {
        MediaCrossPlatformApi.instance().stopLiveTranscoding()
    }

    override fun addPublishStreamUrl(url: String): Int {
        val res = checkCurStreamState(url)
        if (res != 0) {
            XlogFacade.info(TAG, "addPublishStreamUrl  url = [" + url + "] sth wrong " + res)
            return res
        }
        // The returned code reflects only the local checks. The server result arrives later and is
        // passed to setRtmpUrlRes with true for an add.
        mIChannelLbsApi.addPublishStreamUrl(url) { streamRes, _ -> MediaCrossPlatformApi.instance().setRtmpUrlRes(true, url, streamRes.resCode, streamRes.uid) }
        return res
    }

    /**
     * Makes the same local checks as addPublishStreamUrl; the later server result is reported to
     * setRtmpUrlRes with false.
     */
    override fun removePublishStreamUrl(url: String): Int {
        val res = checkCurStreamState(url)
        if (res != 0) {
            XlogFacade.info(TAG, "removePublishStreamUrl  url = [" + url + "] sth wrong " + res)
            return res
        }
        mIChannelLbsApi.removePublishStreamUrl(url) { streamRes, _ ->
            MediaCrossPlatformApi.instance().setRtmpUrlRes(false, url, streamRes.resCode, streamRes.uid)
        }
        return res
    }

    override fun setChannelExtraData(appid: String?, uid: String?, sid: String?) {

    }

    /**
     * Mic user updates, channel callbacks and the mic user map all belong to mChannelUserManager.
     */
    override fun onMicUserUpdate(roomToken: Long, map: MutableMap<Long, ChannelMicUser>) {
        mChannelUserManager.onMicUserUpdate(roomToken, map)
    }

    override fun addChannelCallback(callback: IChannelCallback) {
        mChannelUserManager.addChannelCallback(callback)
    }

    override fun getChannelUser(): MutableMap<Long, ChannelMicUser> {
        return mChannelUserManager.micUsers
    }

    /**
     * Always forwards the change, then manages the reconnect timeout only while joined. State 3
     * restarts a 120000 ms timer, removing any pending one first so only one is ever queued. State
     * 2 cancels it, and other states leave it as it is. Example: a 3 at time t and another 3 at
     * t+60 s move the deadline to t+180 s.
     */
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        mAvContext.getAVEngineCallback().onConnectionStateChanged(state, reason)
        if (!mSdkState.isJoined()) {
            SdkHandlers.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable)
            return
        }
        val reconnecting = 3 == state
        val connected = 2 == state
        if (reconnecting) {
            XlogFacade.info(TAG, "start reconnect timeout task")
            SdkHandlers.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable)
            SdkHandlers.getMediaHandler().postDelayed(mMsReconnectTimeoutRunable, MS_RECONNECT_TIMEOUT_TIME.toLong())
        } else if (connected) {
            SdkHandlers.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable)
        }
    }

    override fun removeChannelCallback(callback: IChannelCallback) {
        mChannelUserManager.removeChannelCallback(callback)
    }

    companion object {
        @JvmField
        val TAG: String = Constants.getLogTag(ChannelManager::class.java)

        /**
         * Shared by every instance through the companion object. ConcurrentHashMap lets join
         * replies and leaveChannel write to it from different threads.
         */
        @JvmField
        var sChannelExtraInfos: MutableMap<Long, String> = ConcurrentHashMap()
        /**
         * Reconnect timeout in milliseconds: 120000 ms is 2 minutes.
         */
        const val MS_RECONNECT_TIMEOUT_TIME = 120000
    }
}
