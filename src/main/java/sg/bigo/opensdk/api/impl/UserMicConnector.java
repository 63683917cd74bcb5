/*
 * Tracks the local user's mic requests and the server's mic seat lists for a main channel and an
 * optional PK channel. sendClientRoleToServer sends role 0 or 1 through the audio service, keeping
 * at most one request in flight in mSendingClientRole and one queued in mPendingClientRole. The
 * result handler, the timeout handler and the audio-service reconnect listener each drain that
 * queue, and once nothing is queued checkClientRole reconciles the local speaker state with the
 * seat list. Seat lists from results, pushes and LBS all pass through updateMicState, which keeps
 * a separate version per channel and forwards users and mute states to the channel, audio and
 * video managers.
 */
package sg.bigo.opensdk.api.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.utils.Log;

import app.audio.ClientState;
import app.audio.MediaChannelInfo2;
import app.audio.SwitchCallback;
import app.pcs.proto.MicOrderUserInfo;
import app.log.XlogFacade;

public class UserMicConnector implements IUserMicConnector {
    public static final String TAG = Constants.getLogTag(UserMicConnector.class);
    /**
     * Marks that no role is in flight or queued.
     */
    public static final int ROLE_NONE = -1;
    /**
     * Bit masks applied to a user's mute flags: bit 0 is audio muted, bit 1 is video muted.
     */
    public static final int AUDIO_MUTED_MASK = 1;
    public static final int VIDEO_MUTED_MASK = 1 << 1;
    /**
     * Mic number passed with every setRemoteMediaState call in this class.
     */
    public static final int DEFAULT_MIC_NUM = 0xffff;

    public IAVContext mAvContext;

    public long mSid;
    /**
     * 0 while no PK channel is joined; updates whose sid equals it use the PK version counter.
     */
    public long mPKSid;
    /**
     * Role sent and still awaiting a result or timeout.
     */
    public int mSendingClientRole = ROLE_NONE;
    /**
     * Latest role wanted while another is in flight or the audio service is disconnected; only one
     * is kept, and a newer one replaces it.
     */
    public int mPendingClientRole = ROLE_NONE;
    /**
     * Highest mic order version accepted for the main channel and the PK channel; an update at or
     * below it is dropped.
     */
    public long mMicOrderVersion;
    public long mPkMicOrderVersion;
    /**
     * Set when a timeout triggers a fallback resend, blocking a second resend until a result
     * arrives or reset runs.
     */
    public boolean mHasRetry;
    public boolean mVSConnected;
    public boolean mMSConnected;

    public UserMicConnector(IAVContext avContext) {
        mAvContext = avContext;
        mAvContext.getChannelManager().addChannelCallback(new IChannelCallback.Simple() {

            @Override
            public void onLeaveChannel() {
                reset();
            }

            @Override
            public void onJoinChannel(long sid, long pkSid) {
                // The pkSid argument is ignored here; the PK sid is set only by onJoinPkChannel.
                mSid = sid;
            }

            @Override
            public void onJoinPkChannel(long pkSid) {
                mPKSid = pkSid;
            }

            @Override
            public void onLeavePkChannel() {
                //更新mic状态
                // 每次服务器返回麦序版本号,自增就可保证最新消息,所以可以进行+操作
                updateMicState(mPKSid, mPkMicOrderVersion + 1, 0, Collections.<Long, ChannelMicUser>emptyMap());
                // The empty update is applied before mPKSid is zeroed so it still takes the PK
                // branch of updateMicState. With mPkMicOrderVersion 7 it carries version 8, passes
                // the version check and clears the PK seats, then both fields are reset.
                mPKSid = 0;
                mPkMicOrderVersion = 0L;
            }
        });
        mAvContext.getVideoService().setSwitchListener((SwitchCallback) this::onVSConnectStateChanged);
        // Connection changes of both services are recorded; only an audio service reconnect also
        // drains a queued role.
        mAvContext.getAudioService().setSwitchListener(this::onMSConnectStateChanged);
    }

    /**
     * 尝试发送 等待发送的Role
     * 可能有多个发送 等待发送返回的期间 切换角色
     * 所以不能用mSendingClientRole是否为ROLE_NONE去判断是否有等待发送的clientRole
     */
    private boolean trySendPendingClientRoleLocked() {
        // Every caller holds this object's lock. Returns true after sending the queued role;
        // otherwise it also clears the in-flight marker, so false means nothing is sending and
        // nothing is queued.
        if (mPendingClientRole != ROLE_NONE) {
            doSendClientRoleLocked(mPendingClientRole);
            mPendingClientRole = ROLE_NONE;
            return true;
        }
        //未发送任何角色申请
        mSendingClientRole = ROLE_NONE;
        return false;
    }

    private void doSendClientRoleLocked(int clientRole) {
        XlogFacade.info(TAG, "doSendClientRoleLocked: " + clientRole);
        mSendingClientRole = clientRole;
        // Only role 1 asks to go up the mic; role 0 sends false.
        boolean applyUpMic = clientRole == 1;
        mAvContext.getAudioService().setRemoteMediaState(mSid, applyUpMic, DEFAULT_MIC_NUM);
    }

    private void doSendClientRoleLocked(int clientRole, int sourceMs) {
        XlogFacade.info(TAG, "doSendClientRoleLocked: " + clientRole+",source: "+sourceMs);
        // Used only by the timeout retry, which picks the source.
        mSendingClientRole = clientRole;
        boolean applyUpMic = clientRole == 1;
        // 2 走音频服务，其余走视频服务
        if (sourceMs == 2) {
            mAvContext.getAudioService().setRemoteMediaState(mSid, applyUpMic, DEFAULT_MIC_NUM);
        } else {
            mAvContext.getVideoService().setRemoteMediaState(mSid, applyUpMic, DEFAULT_MIC_NUM);
        }
    }

    /**
     * 是否正在发送新的role申请
     * 若未发送，则有可能有pending的申请需要发给服务器
     */
    private boolean isSending() {
        return mSendingClientRole != ROLE_NONE;
    }

    private synchronized void onVSConnectStateChanged(boolean connected) {
        XlogFacade.info(TAG, "onVSConnectStateChanged: " + connected);
        // Recorded only; the timeout handler reads it to decide whether the video service can
        // carry a retry.
        mVSConnected = connected;
    }

    private synchronized void onMSConnectStateChanged(boolean connected) {
        XlogFacade.info(TAG, "onMSConnectStateChanged: " + connected);
        mMSConnected = connected;
        // E.g. role 1 requested while disconnected sits in mPendingClientRole and is sent here on
        // reconnect, unless a request is already in flight, in which case its result or timeout
        // sends it instead.
        if (connected && !isSending()) {
            trySendPendingClientRoleLocked();
        }
    }

    /**
     * 检查当前状态与服务器返回信息是否匹配
     */
    private void checkClientRole() {
        // 查看本地记录
        ChannelMicUser user = mAvContext.getChannelManager().getChannelUser().get(mAvContext.getMediaSdkState().startTimeMs);
        XlogFacade.info(TAG, "checkClientRole: " + user);
        if (user != null) {
            //已经在麦上，查看本地角色是否需要修正
            boolean micWrongOn = !mAvContext.getMediaSdkState().isSpeakerOn();
            if (micWrongOn) {
                mAvContext.getChannelManager().correctClientRole(1);
            }
            mAvContext.getAVEngineCallback().onClientRoleChanged(0, 1, user);
        } else {
            //不在麦上，查看本地角色是否需要修正
            boolean micWrongOff = mAvContext.getMediaSdkState().isSpeakerOn();
            if (micWrongOff) {
                mAvContext.getChannelManager().correctClientRole(0);
            }
            mAvContext.getAVEngineCallback().onClientRoleChanged(1, 0, null);
        }

    }

    @Nullable
    private Map<Long, ChannelMicUser> parseChannelMicUser(String channelName, long sid, long[] micInfo, String[] nickNames) {
        // micInfo holds pairs of uid and packed payload, so an odd length or null returns null,
        // which updateMicState treats as a bad format. nickNames is indexed by pair number and
        // needs at least micInfo.length / 2 entries; a repeated uid keeps the later pair.
        if (micInfo == null || micInfo.length % 2 != 0) {
            Log.e(TAG, "mic info invalid: " + Arrays.toString(micInfo));
            return null;
        }

        int dataLen = micInfo.length / 2;
        Map<Long, ChannelMicUser> users = new HashMap<>();
        for (int i = 0; i < dataLen; ++i) {
            int offset = i * 2;
            long uid = micInfo[offset];
            long payload = micInfo[offset + 1];
            // Payload bits 32 and up hold the timestamp, bits 16 to 31 the mute flags, bits 0 to
            // 15 the mic. For 0x0000000500020003: timestamp 5, muted 2 (video muted, audio not),
            // mic 3. Shift binds tighter than &, so the mute line is (payload >>> 16) & 0xffff.
            int timestamp = (int) (payload >>> Short.SIZE * 2);
            int mic = (int) (payload & 0xffff);
            int muted = (int) (payload >>> Short.SIZE & 0xffff);
            boolean videoMuted = (muted & VIDEO_MUTED_MASK) != 0;
            boolean audioMuted = (muted & AUDIO_MUTED_MASK) != 0;
            final ChannelMicUser user = new ChannelMicUser(channelName, sid, uid, mic,
                    videoMuted, audioMuted, timestamp, nickNames[i]);
            users.put(uid, user);
        }
        return users;
    }

    private void updateMicState(long sid, long version, int mediaserver, @Nullable Map<Long, ChannelMicUser> users) {
        XlogFacade.info(TAG, "updateMicState: " + sid + ",version: " + version+",source: "+mediaserver+",users: "+users);
        // A null map is dropped before the version check, so the stored version stays unchanged.
        if (users == null) {
            Log.e(TAG, "users invalid, data format may wrong");
            return;
        }
        // For example with mMicOrderVersion 10, a main-channel update with version 10 is dropped
        // and version 11 is accepted and stored.
        if (sid == mPKSid) {
            if (version <= mPkMicOrderVersion) {
                Log.w(TAG, "ignore pk expire update event, newest: " + mMicOrderVersion + ",expired: " + version);
                return;
            }
            mPkMicOrderVersion = version;
        } else {
            if (version <= mMicOrderVersion) {
                Log.w(TAG, "ignore expire update event, newest: " + mMicOrderVersion + ",expired: " + version);
                return;
            }
            mMicOrderVersion = version;
        }
        // Mute maps cover only the uids in this update; the mediaserver argument is only logged.
        Map<Long, Boolean> audioMuteStates = new HashMap<>();
        Map<Long, Boolean> videoMuteStates = new HashMap<>();
        for (ChannelMicUser micUser : users.values()) {
            audioMuteStates.put(micUser.uid, micUser.audioMuted);
            videoMuteStates.put(micUser.uid, micUser.videoMuted);
        }
        // The channel manager gets the seat list before the audio and video managers get the mute
        // states.
        mAvContext.getChannelManager().onMicUserUpdate(sid, users);
        mAvContext.getAudioManager().onServerMutedStatusUpdate(sid, audioMuteStates);
        mAvContext.getVideoManager().onServerMutedStatusUpdate(sid, videoMuteStates);
    }

    private Map<Long, ChannelMicUser> parseChannelMicUser(String channelName, long sid, Map<Short, MicOrderUserInfo> serverUsers) {
        Map<Long, ChannelMicUser> users = new HashMap<>();
        // The map key is the mic number and micFlag uses the same mute masks; if one uid sits on
        // two mics, whichever entry the iteration reaches last wins.
        for (Map.Entry<Short, MicOrderUserInfo> entry : serverUsers.entrySet()) {
            short mic = entry.getKey();
            MicOrderUserInfo serverUser = entry.getValue();
            long uid = serverUser.uid;
            boolean videoMute = (serverUser.micFlag & VIDEO_MUTED_MASK) != 0;
            boolean audioMute = (serverUser.micFlag & AUDIO_MUTED_MASK) != 0;
            ChannelMicUser user = new ChannelMicUser(channelName, sid, uid, mic, videoMute, audioMute, serverUser.timestamp, serverUser.remark);
            users.put(serverUser.uid, user);
        }
        return users;
    }

    private synchronized void reset() {
        // While speaking, a down-mic request goes to both services for the old sid before it is
        // cleared. Zeroing the versions lets the next channel's first update with any version
        // above 0 through.
        if (mAvContext.getMediaSdkState().isSpeakerOn()) {
            mAvContext.getVideoService().setRemoteMediaState(mSid, false, DEFAULT_MIC_NUM);
            mAvContext.getAudioService().setRemoteMediaState(mSid, false, DEFAULT_MIC_NUM);
        }
        mSid = 0;
        mPKSid = 0;
        mMicOrderVersion = 0L;
        mPkMicOrderVersion = 0L;
        mVSConnected = false;
        mMSConnected = false;
        mSendingClientRole = ROLE_NONE;
        mPendingClientRole = ROLE_NONE;
        mHasRetry = false;
    }

    @Override
    public synchronized void sendClientRoleToServer(int clientRole) {
        XlogFacade.info(TAG, String.format(Locale.getDefault(), "sendClientRoleToServer,clientRole(%d),mSendingClientRole(%d),mSendingClientRole(%d)", clientRole, mSendingClientRole, mPendingClientRole));
        // Only roles 0 and 1 are handled; anything else is logged and dropped.
        if (clientRole != 0 && clientRole != 1) {
            Log.e(TAG, "client role invalid: " + clientRole);
            return;
        }
        // With the audio service down the role is only queued, replacing any earlier queued role;
        // onMSConnectStateChanged sends it on reconnect.
        if (!mMSConnected) {
            XlogFacade.info(TAG, " ms and vs both disconnected");
            mPendingClientRole = clientRole;
            return;
        }
        if (!isSending()) {
            doSendClientRoleLocked(clientRole);
        } else {
            // E.g. with 1 in flight: requesting 0 queues 0, then requesting 1 again clears the
            // queue since 1 is already on its way.
            if (mSendingClientRole == clientRole) {
                // *同角色:*
                // 上次发送的是此角色（不需要再发 设置为无等待发送角色）
                mPendingClientRole = ROLE_NONE;
            } else if (mPendingClientRole == clientRole) {
                // *pending数据覆盖:
                //上次等待发送的角色同此角色 （不需要再次等待发送）
            } else {
                //新的等待发送的角色
                mPendingClientRole = clientRole;
            }
        }
    }

    @Override
    public synchronized void onSendClientRoleResult(int sourceMs, long sid, long seqId, long resCode, long version, Map<Long, ChannelMicUser> nowMicSeats) {
        XlogFacade.info(TAG, "onSendClientRoleResult " + " sourceMs = [" + sourceMs + "] sid = [" + sid + "] seqId = [" + seqId + "] resCode = [" + resCode + "] orderVersion = [" + version + "] nowMicSeats = [" + nowMicSeats + "] ");
        // Cleared for any result, before the sid check, so a later timeout may retry again.
        mHasRetry = false;
        // A failure code is only logged; the seat list in the result is still applied below.
        if (resCode != 0L) {
            Log.e(TAG, "onSendClientRoleResult error: " + resCode);
        }

        if (sid != mSid) {
            Log.w(TAG, "sid not equal: " + sid + "," + mSid);
            return;
        }

        //更新mic状态
        updateMicState(sid, version, sourceMs, nowMicSeats);

        // The queued role goes out only after the seat list is applied; with nothing queued the
        // local role is reconciled with that list.
        if (!trySendPendingClientRoleLocked()) {
            checkClientRole();
        }
    }

    @Override
    public synchronized void onSendClientRoleTimeout(long[] sids, int source) {
        Log.e(TAG, "onSendClientRoleTimeout: " + Arrays.toString(sids));
        // 改用另一条已连接的通道重试
        int sendSource = -1;
        // The fallback is the other service: an audio (2) timeout retries over video (1) if video
        // is connected, and a video timeout retries over audio if audio is connected; any other
        // source gets no retry.
        if (source == 2) {
            if (mVSConnected) {
                sendSource = 1;
            }
        } else if (source == 1) {
            if (mMSConnected) {
                sendSource = 2;
            }
        }
        // A retry needs a role in flight, a connected fallback and no earlier retry; a queued role
        // is sent in place of the in-flight one because it is the newest wanted. E.g. 1 in flight,
        // 0 queued, audio timed out, video up: 0 is sent over video.
        if (mSendingClientRole != ROLE_NONE && sendSource != -1 && !mHasRetry) {
            mHasRetry = true;
            if (mPendingClientRole != ROLE_NONE) {
                doSendClientRoleLocked(mPendingClientRole, sendSource);
                mPendingClientRole = ROLE_NONE;
            } else {
                doSendClientRoleLocked(mSendingClientRole, sendSource);
            }
            Log.w(TAG, "retry to send clientRole to server  + source " + sendSource + " mPendingClientRole " + mPendingClientRole + " mSendingClientRole " + mSendingClientRole);
        } else {
            // Without a retry the queued role is tried first; only with nothing queued is the role
            // reconciled and -20 reported to the engine callback.
            if (!trySendPendingClientRoleLocked()) {
                checkClientRole();
                mAvContext.getAVEngineCallback().onError(-20);
            }else {
                Log.e(TAG, "sendClientRoleTimeout, do nothing");
            }
        }
    }

    @Override
    public String getNowChannelNameBySid(long sid) {
        // The main channel's name is taken from mediaSdkState.token; for the PK sid it comes from
        // mediaConfig, read under the state object's lock, and is "" when there is no config.
        String channelName = mAvContext.getMediaSdkState().token;
        if (sid == mPKSid) {
            ClientState mediaSdkState = mAvContext.getMediaSdkState();
            MediaChannelInfo2 mediaConfig;
            synchronized (mediaSdkState) {
                mediaConfig = mediaSdkState.mediaConfig;
            }
            channelName = (mediaConfig == null) ? "" : mediaConfig.channelName;
        }
        return channelName;
    }

    @Override
    public void onMicStatusUpdate(int sourceMs, long sid, long version, Map<Long, ChannelMicUser> nowMicUsers) {
        XlogFacade.info(TAG, "onMicStatusUpdate " + " sourceMs = [" + sourceMs + "] sid = [" + sid + "] version = [" + version + "] nowMicUsers = [" + nowMicUsers + "] ");

        //sid可能不是当前频道也不是PK频道
        if (sid != mSid && sid != mPKSid) {
            //忽略其这一次的更新
            Log.w(TAG, "sid not invalid: " + sid + ", currentSid: " + mSid+", pkSid: "+mPKSid);
            return;
        }
        //之前是否有上麦
        boolean hadMicBefore = mAvContext.getChannelManager().getChannelUser().get(mAvContext.getMediaSdkState().startTimeMs) != null;

        //更新mic状态
        updateMicState(sid, version, sourceMs, nowMicUsers);

        //之后是否有上麦
        boolean hasMicAfter = mAvContext.getChannelManager().getChannelUser().get(mAvContext.getMediaSdkState().startTimeMs) != null;

        //若前后状态不一致，进行事件回调
        if (hasMicAfter != hadMicBefore) {
            // Skipped while a request is in flight, since the result or timeout handler follows up
            // on it.
            if (!isSending() && sid == mSid) { //仅主channel的mic信息需要反向验证
                Log.w(TAG, "my mic status changed after update,before: " + hadMicBefore + ",after: " + hasMicAfter);
                checkClientRole();
            }
        }
    }

    @Override
    public void onMicStatusFromLbs(String channelName, long sid, long version, Map<Short, MicOrderUserInfo> serverUsers) {
        // LBS updates pass source 0, which updateMicState only logs; the version check applies as
        // for pushes.
        updateMicState(sid, version, 0, parseChannelMicUser(channelName, sid, serverUsers));
    }
}
