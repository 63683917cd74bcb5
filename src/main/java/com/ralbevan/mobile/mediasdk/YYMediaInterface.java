/*
 * Wraps a native media SDK behind one Java object, forwarding almost every call to the
 * YYMediaJniProxy that onCreate builds and onDestroy releases, so the unguarded wrappers must only
 * be used between those two calls. Native connection status changes come back through the listener
 * set in setMediaReadyListener and are turned into messages for the MediaMessageHandler given to
 * the constructor, with one status routed instead to a time-throttled media-server re-request.
 * onServiceBound supplies the Android service, which the volume, speaker and network-change logic
 * depend on, and startMedia and stopMedia register and remove that network listener around the
 * native start and stop. Frame and login fields cached by prepare are replayed by networkOP when
 * media server addresses arrive. Volume work reads AudioManager stream levels and hands them to
 * the shared AudioParams instance, debounced on the daemon handler.
 */
package com.ralbevan.mobile.mediasdk;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.cap.AudioProcessConfig;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;
import com.ralbevan.mobile.video.network.NetworkChangeReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import app.audio2.AudioDeviceManager;
import app.audio2.MediaUtil;
import app.audio2.NetworkMsRequester;
import app.audio.listener.MsRequestListener;
import app.audio.stats.AudioHandlerTask;
import app.log2.Counter;
import app.log2.Logger;
import app.media.util.SdkConfig;
import app.media.util.SystemUtils;
import media.frame.FrameData;

public class YYMediaInterface {


    // 当前通话信息
    // 音视频信息、网络信息等
    public YYMediaService mService = null;
    /**
     * Daemon handler from MediaUtil, used to post the delayed system-volume sync and to drive the
     * statistics task built in startMedia; changeSystemVol does nothing while it is null.
     */
    public Handler mHandler = null;
    /**
     * Cached copy of the values last passed to prepare; stays null until then, and networkOP
     * refuses to run while it is null.
     */
    public FrameData mLoginInfo = null;
    /**
     * Created in onCreate and set back to null in onDestroy; only the wrappers that check it for
     * null are usable outside that window.
     */
    public YYMediaJniProxy mJniProxy = null;
    /**
     * Built in onServiceBound; startMedia and stopMedia skip all network-change registration while
     * it is null.
     */
    public NetworkMsRequester mNetStateListener = null;
    /**
     * Created fresh on every startMedia call and exposed through getStatistics, so it is null
     * before the first start.
     */
    public AudioHandlerTask mCpuMemoryStatistcs = null;
    /**
     * Receiver of every message sent through sendMediaMessage, including all native status
     * callbacks; set once by the constructor.
     */
    public MediaMessageHandler mMessageHandler = null;
    /**
     * Shared throttle for media server re-requests: both the network listener set up in
     * onServiceBound and status 920 from native end up in requestNewMS.
     */
    public MsRequestListener mRequestMSListener = new MsRequestListener() {

        public static final int MIN_REQUEST_INTERV = 3000;

        // Synchronized on this listener, so concurrent callers see one consistent mLastRequestTs.
        // A request is sent only when more than MIN_REQUEST_INTERV ms of uptime have passed since
        // the last one sent, e.g. a send at 10000 followed by a call at 11200 is only logged,
        // while a call at 13001 sends again. Rejected calls do not move the timestamp, so the
        // window is measured from the last real send.
        @Override
        public synchronized void requestNewMS() {
            // too often, throttle it
            long now;
            // uptimeMillis is monotonic and unaffected by wall-clock changes, so the interval
            // cannot go negative when the user changes the time.
            if ((now = SystemClock.uptimeMillis()) - mLastRequestTs > MIN_REQUEST_INTERV) {
                Logger.logInfo(TAG, "[yymedia-service]send MEDIA_REGET_MS_LIST message!");
                sendMediaMessage(1, 920);
                mLastRequestTs = now;
            } else {
                Logger.logWarn(TAG, "[yymedia-service]ReGetMSAddr() already triggered before:" + (now - mLastRequestTs));
            }
        }

        // Uptime of the last request actually sent; starting at 0 lets the first call pass once
        // uptime exceeds 3000 ms.
        public long mLastRequestTs = 0;
    };

    /**
     * Debounce delay in milliseconds for changeSystemVolTask.
     */
    public static final int DELAY_SYSTEM_VOLUMN_CHANGE = 500;
    /**
     * Reads the current and maximum voice-call stream volume and passes both to AudioParams; it is
     * only posted by changeSystemVol and quietly does nothing before onServiceBound or when
     * AudioParams has no instance.
     */
    public Runnable changeSystemVolTask = new Runnable() {
        @Override
        public void run() {
            if (null != mService) {
                AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
                int sys_vol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                AudioParams ap = AudioParams.inst();
                if (ap != null) {
                    ap.changeSystemVol(sys_vol, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
                }
            }
        }
    };

    /**
     * Set on the first status 901 of a connection and cleared by connect, disconnect and
     * disconnectForResident, so the volume sync runs once per connection; changeSystemVol is
     * ignored while it is false.
     */
    public boolean mLoginedOnce = false;
    public static final String TAG = "yy-media";


    public static final int CPUUSAGE_INTERVAL = 2500;

    /**
     * Only the message handler and daemon handler are set here; the native proxy is absent until
     * onCreate and the service until onServiceBound.
     */
    public YYMediaInterface(MediaMessageHandler imh) {
        mMessageHandler = imh;
        mHandler = MediaUtil.getDaemonHandler();
    }


    /**
     * Builds the proxy, links it back to this object, creates the native SDK instance and then
     * reports device model and CPU features. Only the create result is returned; the machine-info
     * and CPU calls run whatever it is.
     */
    public boolean onCreate(Context context, AppType platform, AppSubType subplatform) {
        mJniProxy = new YYMediaJniProxy();
        mJniProxy.setYYMediaInterface(this);

        // Enum ordinals are what native receives, so reordering AppType or AppSubType constants
        // changes the values native sees.
        boolean result = mJniProxy.yymedia_createSdkIns(context, platform.ordinal(), subplatform.ordinal());
        mJniProxy.yymedia_set_machine_info(android.os.Build.MODEL.getBytes(),
                android.os.Build.DEVICE.getBytes());
        int curCPUMaxFreq = SystemUtils.readMaxCpuFreq();
        // The core count is a rough class rather than an exact count: it is inferred from which of
        // the cpu1, cpu3 and cpu4 sysfs entries exist.
        int cpuKernelNum = 4;

        boolean isCpu1Missing = true;

        // Each flag starts as true, so if the existence check throws, that core is treated as
        // missing.
        try {
            isCpu1Missing = !new File("/sys/devices/system/cpu/cpu1").exists();
        } catch (Exception e) {
        }
        boolean isCpu3Missing = true;
        try {
            isCpu3Missing = !new File("/sys/devices/system/cpu/cpu3").exists();
        } catch (Exception e) {
        }
        boolean isCpu4Missing = true;
        try {
            isCpu4Missing = !new File("/sys/devices/system/cpu/cpu4").exists();
        } catch (Exception e) {
        }

        // First missing entry decides: no cpu1 gives 1, cpu1 without cpu3 gives 2, cpu4 present
        // gives 8, and cpu1 and cpu3 without cpu4 give 4. For example a device listing cpu0 to
        // cpu5 reaches the cpu4 test and reports 8.
        if (isCpu1Missing) {
            cpuKernelNum = 1;
        } else if (isCpu3Missing) {
            cpuKernelNum = 2;
        } else if (!isCpu4Missing) {
            cpuKernelNum = 8;
        } else {
            cpuKernelNum = 4;
        }
        mJniProxy.yymedia_set_cpu_features(curCPUMaxFreq, cpuKernelNum);
        return result;
    }

    /**
     * Must run before startMedia for network-change handling to be registered, and before the
     * volume and speaker methods, which return early or return 0 while mService is null.
     */
    public void onServiceBound(YYMediaService service) {
        mService = service;
        mNetStateListener = new NetworkMsRequester(service);
        // Connects the network requester to the throttled listener, so network-triggered
        // re-requests share the 3000 ms window with native-triggered ones.
        mNetStateListener.listener = mRequestMSListener;
    }

    /**
     * Native release comes first, then the listener and back-reference are detached so the proxy
     * holds nothing of this object. After this, any wrapper without a null check on mJniProxy
     * throws NullPointerException.
     */
    public void onDestroy() {
        mJniProxy.yymedia_releaseSdkIns();
        mJniProxy.setMediaReadyListener(null);
        mJniProxy.setYYMediaInterface(null);
        mJniProxy = null;
    }

    /**
     * Every native event reaches the app through this one call; the handler's return value is
     * passed straight back.
     */
    public boolean sendMediaMessage(int mediaMessage, Object... extras) {
        return mMessageHandler.sendMessage(mediaMessage, extras);
    }

    /**
     * Installs the single native status listener. All its overloads post message 1 with their
     * arguments as extras, in the same order they arrive.
     */
    public void setMediaReadyListener() {

        mJniProxy.setMediaReadyListener(new YYMedia.OnMediaConnectionStatusListener() {

            @Override
            public void onMediaConnectionStatusChange(int status) {
                // On the first 901 of a connection the flag is set before changeSystemVol is
                // called, because changeSystemVol only posts while mLoginedOnce is true.
                if (status == 901) {
                    if (!mLoginedOnce) {
                        mLoginedOnce = true;
                        changeSystemVol(-1);
                    }
                }

                // Every 901, not only the first, also pushes Counter.count to native as the local
                // IP.
                if (status == 901) {
                    updateLocalIp(Counter.count);
                }

                // Status 920 is never forwarded to the handler; it goes through the throttle,
                // which itself posts message 1 with 920 when allowed. All other statuses, 901
                // included, are forwarded as is.
                if (status == 920) {
                    mRequestMSListener.requestNewMS();
                } else {
                    sendMediaMessage(1, status);
                }
            }

            @Override
            public void onMediaConnectionStatusChange(int status, long timestamp) {
                sendMediaMessage(1, status, timestamp);
            }

            @Override
            public void onMediaConnectionStatusChange(int type, int seqId, int[] lines, short[][] video_segs,
                                                      short[][] fasts_segs, long buffer_ms, long ev, byte[] buffer,
                                                      int size_buffer, int cam_dio_count) {
                sendMediaMessage(1, type, seqId, lines, video_segs, fasts_segs, buffer_ms, ev, buffer,
                        size_buffer, cam_dio_count);
            }

            @Override
            public void onMediaConnectionStatusChange(int type, long a2v_ts, long v2a_ts,
                                                      short localRtt) {
                sendMediaMessage(1, type, a2v_ts, v2a_ts, localRtt);
            }

            @Override
            public void onMediaConnectionStatusChange(int status, long[] networkStatus) {
                sendMediaMessage(1, status, networkStatus);
            }

            @Override
            public void onMediaConnectionStatusChange(int status, String peer_uids, HashMap<String, String> stats, HashMap<String, Long> ts) {
                sendMediaMessage(1, status, peer_uids, stats, ts);
            }
        });

    }

    public void setCallConfig(int[] caps, int[] users) {
        mJniProxy.setCallConfig(caps, users);
    }

    public void enableAnyFrame(boolean enable) {
        mJniProxy.yymedia_enable_any_frame(enable);
    }

    public void setBackground(boolean background) {
        mJniProxy.yymedia_set_background(background);
    }

    public void setRemoteBackground(long uid, boolean background) {
        mJniProxy.yymedia_set_remote_background(uid, background);
    }

    public void enableMicTest(boolean enable) {
        mJniProxy.yymedia_enable_mic_test(enable);
    }

    public boolean setConnectionNumber(int nConn) {
        mJniProxy.yymedia_set_conn_number(nConn);
        return true;
    }

    public void setVadConfig(int vadFrameStep, int vadThreshold) {
        mJniProxy.yymedia_set_vad_config(vadFrameStep, vadThreshold);
    }

    /**
     * The timeout is stored in SdkConfig so enablePeerAliveCheck and startMedia can resend it
     * alongside the current enable flag; native always gets both values together.
     */
    public void setPeerAliveThreshold(int vauleSec) {
        SdkConfig.getInstance().timeoutSeconds = vauleSec;
        mJniProxy.yymedia_enable_peer_alive_check(SdkConfig.getInstance().enableFlag, vauleSec);
    }

    /**
     * Mirror of setPeerAliveThreshold: stores the flag and resends it with the stored timeout, so
     * the two settings can be changed in either order.
     */
    public void enablePeerAliveCheck(boolean enable) {
        SdkConfig.getInstance().enableFlag = enable;
        mJniProxy.yymedia_enable_peer_alive_check(enable, SdkConfig.getInstance().timeoutSeconds);
    }

    /**
     * Sends the enum ordinal, so the native value depends on SessionType declaration order.
     */
    public void setSessionType(SessionType type) {
        mJniProxy.yymedia_set_session_type(type.ordinal());
    }

    public void setAppId(int appId) {
        mJniProxy.yymedia_set_app_id(appId);
    }

    /**
     * Ordinals again, as in onCreate; subtypeVer and reserved pass through unchanged.
     */
    public void setAppType(AppType platform, AppSubType subplatform, int subtypeVer,
                    int reserved) {

        mJniProxy.yymedia_set_app_type(platform.ordinal(), subplatform.ordinal(),
                subtypeVer, reserved);
    }

    // 设置音质
    public void setAudioProfile(int profile, int mode) {
        // Guarded so audio profile changes made before onCreate or after onDestroy are dropped
        // rather than failing.
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_audio_profile(profile, mode);
        }
    }

    public void pollyMedia_setUseCommunicationMode(boolean mode){
        mJniProxy.pollyMedia_setUseCommunicationMode(mode);
    }

    public void setPlayerRole(PlayerRole role) {
        mJniProxy.yymedia_set_player_role(role.ordinal());
    }

    public void precautionMicconnect(PlayerRole role) {
        mJniProxy.yymedia_precaution_micconnect(role.ordinal());
    }

    public void setHasMicconnectUser(boolean hasMicconnect) {
        mJniProxy.yymedia_set_has_micconnect_user(hasMicconnect);
    }

    public void setMicconnectMode(int micconnectMode) {
        mJniProxy.yymedia_set_micconnect_mode(micconnectMode);
    }

    public void setSeatUids(long[] seat) {
        mJniProxy.yymedia_set_seat_uids(seat);
    }

    public void setIsLiveHost(boolean isLiveHost) {
        mJniProxy.yymedia_set_is_live_host(isLiveHost);
    }

    /**
     * Both arrays are required; if either is null nothing is sent to native. Otherwise the same
     * pair goes to the native config call and to setCallConfig.
     */
    public void setConfigs(int[] configCapacities, int[] configUsers) {
        if (configCapacities == null || configUsers == null)
            return;
        mJniProxy.yymedia_set_configs(configCapacities, configUsers);
        mJniProxy.setCallConfig(configCapacities, configUsers);
    }

    public byte[] getConnectorTrace(){
        return mJniProxy.yymedia_get_connector_trace_data();
    }

    public void setExchangeInfoWithPC(byte[] data, boolean controlOnly, boolean enableLive, boolean enableStream) {
        mJniProxy.yymedia_set_exchange_info_with_pc(data, controlOnly, enableLive, enableStream);
    }

    public byte[] getExchangeInfoWithPC(boolean isPC, boolean controlOnly, boolean enableStream, long validTs) {
        return mJniProxy.yymedia_get_exchange_info_with_pc(isPC, controlOnly, enableStream, validTs);
    }


    /**
     * Reads whether speakerphone is on and mirrors that into AudioParams and native; it does
     * nothing before onServiceBound.
     */
    public void changeSpeakerType() {
        if (mService == null)
            return;

        AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        boolean isSpeaker = am.isSpeakerphoneOn();
        // Speaker on maps to player type 1, earpiece to 0.
        int playerType = isSpeaker ? 1 : 0;

        AudioParams ap = AudioParams.inst();
        if (ap != null) {
           ap.changeSpeakerType(playerType);
           // AEC is switched on only when AudioParams exists; the native switch below runs in
           // either case.
           enableAEC(true);
        }
        mJniProxy.yymedia_switch_to_speaker(isSpeaker);
    }

    public void setNewEncoderType(int appType){

    }

    public void setAudioQuality(int audioQ) {
        mJniProxy.yymedia_set_audio_quality(audioQ);
    }

    public void sendCalleeAnswered() {
        mJniProxy.yymedia_send_callee_answered();
    }

    public void setOperator(String VisitorIpCoun, int LocalCityId){
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_operator(VisitorIpCoun, LocalCityId);
        }
    }

    public void setCountry(String contryName){
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_country(contryName);
        }
    }

    public void setJoinChannelProtocolVersion(int v) {
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_join_channel_protocol_version(v);
        }
    }
    /**
     * Goes to AudioProcessConfig, not the native proxy, so it works even when mJniProxy is null.
     */
    public void enableAEC(boolean enable) {
        AudioProcessConfig.enableAecm(enable);
    }

    public void setStereoPlayer(boolean stereo) {
        mJniProxy.yymedia_set_use_stereo_player(stereo);
    }

    /**
     * The flag is also recorded in the shared SdkConfig instance before native is told.
     */
    public void setIsGroupCall(boolean isGroupCall) {
        SdkConfig.getInstance().pending = isGroupCall;
        mJniProxy.yymedia_set_is_group_call(isGroupCall);
    }

    public void enableCompactVoiceHeader(boolean enable) {
        mJniProxy.yymedia_enable_compact_voice_header(enable);
    }

    public void setIsCaller(boolean isCaller) {
        mJniProxy.yymedia_set_is_caller(isCaller);
    }

    public void enableP2p(boolean ip_p2p, boolean bitswap_p2p) {
        mJniProxy.yymedia_enable_p2p(ip_p2p, bitswap_p2p);
    }


    public void muteMe(boolean mute, boolean altMic) {
        mJniProxy.yymedia_mute_me(mute, altMic);
    }

    public void muteRemoteAudioStream(long uid, boolean mute){
        mJniProxy.yymedia_mute_remote_audio_stream(uid, mute);
    }
    public void muteAllRemoteAudioStreams(boolean mute){
        mJniProxy.yymedia_mute_all_remote_audio_streams(mute);
    }

    public void setDefaultMuteAllRemoteAudioStreams(boolean mute){
        mJniProxy.yymedia_set_default_mute_all_remote_audio_streams(mute);
    }

    public void enableMic(long seq, boolean enbale, int videoState, String pgcPlayUrl){
        mJniProxy.yymedia_enable_mic(seq, enbale, videoState, pgcPlayUrl);
    }

    public void getRoomUserList(long sid, int seq){
        mJniProxy.yymedia_get_room_user_list(sid, seq);
    }

    public void fixCompactHeader(boolean isVideo) {
        mJniProxy.yymedia_setFixCompactHeader(isVideo);
    }

    public void setCallAccepted(boolean accepted) {
        mJniProxy.yymedia_set_call_accepted(accepted);
    }

    public void setUidHq(long uidHq) {
        mJniProxy.yymedia_set_uid_hq(uidHq);
    }

    public int getCaptureTimestampHq() {
        return mJniProxy.yymedia_get_capture_timestamp_hq();
    }

    public int getCurPlayTimestampHq() {
        return mJniProxy.yymedia_get_cur_play_timestamp_hq();
    }

    public void pauseMediaFromServer(long epid, int pauseType, long[] uids, int[] tokens) {
        mJniProxy.yymedia_pause_media_from_server(epid, pauseType, uids, tokens);
    }
    public void resumeMediaFromServer(long epid, int pauseType, long[] uids, int[] tokens) {
        mJniProxy.yymedia_resume_media_from_server(epid, pauseType, uids, tokens);
    }

    public void mutePlayer(boolean mute) {
        mJniProxy.yymedia_mute_player(mute);
    }

    public void pauseMedia() {
        mJniProxy.yymedia_pause_media();
    }

    public void resumeMedia() {
        mJniProxy.yymedia_resume_media();
    }

    public void enableReverb(boolean enable) {
        mJniProxy.yymedia_enable_reverb(enable);
    }

    public void setVolLevel(int level) {
        mJniProxy.yymedia_set_volume_level(level);
    }



    // 连接时
    public void connect() {
        // Cleared before connecting so the next 901 from native triggers the one-time volume sync
        // for this connection.
        mLoginedOnce = false;
        mJniProxy.yymedia_connect();
    }

    // 断开连接
    public void disconnect() {
        // Audio params are stored before the native disconnect; AudioParams.inst() is used here
        // without a null check, unlike the volume methods.
        AudioParams ap = AudioParams.inst();
        ap.storeAudioParams();
        mLoginedOnce = false;
        mJniProxy.yymedia_disconnect();
    }

    /**
     * Same sequence as disconnect, ending with the resident variant of the native disconnect.
     */
    public void disconnectForResident() {
        AudioParams ap = AudioParams.inst();
        ap.storeAudioParams();
        mLoginedOnce = false;
        mJniProxy.yymedia_disconnectForResident();
    }

    /**
     * Flattens the server list into three parallel arrays that share an index: IP, TCP ports, UDP
     * ports. For two entries, svrIPs has length 2 and tcp_ports[1] holds the second entry's TCP
     * ports; an empty list yields zero-length arrays.
     */
    public void joinChannel(long cid, int subid, long lseqId, int vid, List<IPInfo> svrAddr, byte[] birthTicket, int pid) {
        int[] svrIPs = new int[svrAddr.size()];
        short[][] tcp_ports = new short[svrAddr.size()][];
        short[][] udp_ports = new short[svrAddr.size()][];

        int i = 0;
        // The manual counter keeps the arrays aligned with the list's iteration order.
        for (IPInfo ip : svrAddr) {
            svrIPs[i] = ip.ip;
            tcp_ports[i] = SystemUtils.toShortArray(ip.tcpPorts);
            udp_ports[i] = SystemUtils.toShortArray(ip.udpPorts);
            ++i;
        }

        mJniProxy.yymedia_join_channel(cid, subid, lseqId, vid, svrIPs, tcp_ports, udp_ports, birthTicket, pid);
    }

    public void leaveChannel() {
        mJniProxy.yymedia_leave_channel();
    }

    /**
     * Builds the same parallel IP and port arrays as joinChannel, then passes them between
     * joinType and the cipher key.
     */
    public void joinPkChannel(long channelId, long sessionId, int uid, byte[] birthCertChl, int joinType,
                       List<IPInfo> svrAddressChl, byte[] mstCipherKeyChl, int mstCipherKeyLenChl) {
        int[] svrIPs = new int[svrAddressChl.size()];
        short[][] tcp_ports = new short[svrAddressChl.size()][];
        short[][] udp_ports = new short[svrAddressChl.size()][];

        int i = 0;
        for (IPInfo ip : svrAddressChl) {
            svrIPs[i] = ip.ip;
            tcp_ports[i] = SystemUtils.toShortArray(ip.tcpPorts);
            udp_ports[i] = SystemUtils.toShortArray(ip.udpPorts);
            ++i;
        }

        mJniProxy.yymedia_join_pk_channel(channelId, sessionId, uid, birthCertChl, joinType, svrIPs, tcp_ports, udp_ports, mstCipherKeyChl, mstCipherKeyLenChl);
    }

    public void leavePkChannel(long session_id) {
        mJniProxy.yymedia_leave_pk_channel(session_id);
    }

    public void sendMediaSideInfo(byte[] sideInfo) {
        mJniProxy.yymedia_sendMediaSideInfo(sideInfo);
    }

    public void setMediaSideCallback() {
        mJniProxy.yymedia_setMediaSideCallback();
    }
    // 开始录制,通知底层开始录音
    public void startRecord() {
        // Capture start and stop go straight to native with no state kept here, so repeated calls
        // are left to native to handle.
        mJniProxy.yymedia_start_capture();
    }

    // 停止录制,通知底层停止录音
    public void stopRecord() {


        mJniProxy.yymedia_stop_capture();
    }

    /**
     * 播放卡拉OK伴音
     *
     * @param filePath 文件路径
     * @param number   循环次数
     * @param mixToRemote 是否在播放的同时发给远端
     */
    public void startKaraoke(String filePath, int number, boolean mixToRemote) {
        // number is the loop count and mixToRemote selects whether the accompaniment is also sent
        // to the far end, as the javadoc above says.
        mJniProxy.yymedia_start_karaoke(filePath, number, mixToRemote);
    }

    public void stopKaraoke() {
        mJniProxy.yymedia_stop_karaoke();
    }

    public void pauseKaraoke() {
        mJniProxy.yymedia_pause_karaoke();
    }

    public void resumeKaraoke() {
        mJniProxy.yymedia_resume_karaoke();
    }

    /**
     * Duration and position values come straight from native; their unit is whatever native uses,
     * and setKaraokeCurrentPlayPosition below takes milliseconds.
     */
    public int getKaraokeFileDuration() {
        return mJniProxy.yymedia_get_karaoke_file_duration();
    }

    public int getKaraokeCurrentPlayPosition() {
        return mJniProxy.yymedia_get_karaoke_current_play_position();
    }

    /**
     * Returns native's result code unchanged.
     */
    public int setKaraokeCurrentPlayPosition(int millisecond) {
        return mJniProxy.yymedia_set_karaoke_current_play_position(millisecond);
    }

    public void setKaraokeVolume(int volume) {
        mJniProxy.yymedia_set_karaoke_volume(volume);
    }

    public int getKaraokeVolume() {
        return mJniProxy.yymedia_get_karaoke_volume();
    }

    public void setKaraokePlayoutVolume(int volume) {
        mJniProxy.yymedia_set_karaoke_playout_volume(volume);
    }

    public int getKaraokePlayoutVolume() {
        return mJniProxy.yymedia_get_karaoke_playout_volume();
    }

    public void setKaraokeMixsendVolume(int volume) {
        mJniProxy.yymedia_set_karaoke_mixsend_volume(volume);
    }

    public int getKaraokeMixsendVolume() {
        return mJniProxy.yymedia_get_karaoke_mixsend_volume();
    }

    public void setKaraokeLoopcount(int number) {
        mJniProxy.yymedia_set_karaoke_loopcount(number);
    }

    public void setKaraokeTone(int level){
        mJniProxy.yymedia_set_karaoke_tone(level);
    }

    public int getKaraokeTone() {
        return mJniProxy.yymedia_get_karaoke_tone();
    }

    /**
     * Equalizer preset lives in AudioParams rather than native; the call is skipped when there is
     * no AudioParams instance.
     */
    public void setKaraokeEqualizerPreset(int preset) {
        AudioParams ap = AudioParams.inst();
        if (ap != null) {
            ap.setKaraokeEqualizerPreset(preset);
        }

    }

    /**
     * Falls back to 0 when there is no AudioParams instance, so callers cannot tell that case from
     * preset 0.
     */
    public int getKaraokeEqualizerPreset() {
        AudioParams ap = AudioParams.inst();
        if (ap != null) {
            return ap.getKaraokeEqualizerPreset();
        } else {
            return 0;
        }
    }

    public void setMicVolume(int volume) {
        mJniProxy.yymedia_set_mic_volume(volume);
    }

    public int getMicVolume() {
        return mJniProxy.yymedia_get_mic_volume();
    }

    public int getMicMinVolume() {
        return mJniProxy.yymedia_get_mic_min_volume();
    }

    public int getMicMaxVolume() {
        return mJniProxy.yymedia_get_mic_max_volume();
    }

    public int getKaraokeMinVolume() {
        return mJniProxy.yymedia_get_karaoke_min_volume();
    }

    public int getKaraokeMaxVolume() {
        return mJniProxy.yymedia_get_karaoke_max_volume();
    }

    public void addKaraokeSoundEffect(int type, String filePath) {
        mJniProxy.yymedia_add_karaoke_sound_effect(type, filePath);
    }

    public void stopKaraokeSoundEffect(int type) {
        mJniProxy.yymedia_stop_karaoke_sound_effect(type);
    }

    public void playSoundEffectFile(String filePath) {
        mJniProxy.yymedia_play_sound_effect_file(filePath);
    }

    public void stopPlaySoundEffectFile() {
        mJniProxy.yymedia_stop_play_sound_effect_file();
    }

    public void changeSystemVol(int change) {
        // 控制音量
        if (mHandler != null && mLoginedOnce) {
            // Debounce: removing the pending task before posting means a burst of calls produces
            // one sync 500 ms after the last one.
            mHandler.removeCallbacks(changeSystemVolTask);
            mHandler.postDelayed(changeSystemVolTask, DELAY_SYSTEM_VOLUMN_CHANGE);
        }
    }

    /**
     * Reads the current and maximum volume of the stream chosen by
     * AudioDeviceManager.volumeController and lets AudioParams work out the extra volume for an up
     * or down step. Returns 0 before onServiceBound or without AudioParams.
     */
    public int adjustSystemVol(boolean isUp, boolean showUi) {
        if (mService != null) {
            int extra_vol = 0;
            AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();
            AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
            if (deviceManager == null) {
                throw new NullPointerException();
            }
            // The stream type comes from the volume controller, not a fixed stream, so the same
            // code follows whichever stream that controller reports.
            int currentSysVol = am.getStreamVolume(AudioDeviceManager.volumeController.getStreamType());
            int maxSysVol = am.getStreamMaxVolume(AudioDeviceManager.volumeController.getStreamType());
            AudioParams ap = AudioParams.inst();
            if(ap != null) {
                extra_vol = ap.adjustVolume(currentSysVol, maxSysVol, isUp, showUi);
            }
            return extra_vol;
        }

        return 0;
    }

    /**
     * Extra volume as a whole percentage of its maximum using integer division, e.g. 3 of 10 gives
     * 30 and 2 of 3 gives 66.
     */
    public int getExtraVolPercentage() {
        AudioParams ap = AudioParams.inst();
        int extraVol = ap.getExtraVol();
        int extraMaxVol = ap.getExtraVolMax();
        int percentage = extraVol * 100 / extraMaxVol;
        return percentage;
    }

    /**
     * Current level of the controller's stream as a whole percentage of its maximum, truncated by
     * integer division: 5 of 15 gives 33. Returns 0 before onServiceBound.
     */
    public int getSysVolPercentage() {
        if (mService != null) {
            AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();
            AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
            if (deviceManager == null) {
                throw new NullPointerException();
            }
            int currentSysVol = am.getStreamVolume(AudioDeviceManager.volumeController.getStreamType());
            int maxSysVol = am.getStreamMaxVolume(AudioDeviceManager.volumeController.getStreamType());
            return currentSysVol * 100 / maxSysVol;
        }
        return 0;
    }

    public void enableSendDoubleVoice(boolean enabled) {
        mJniProxy.yymedia_enable_send_double_voice(enabled);
    }

    public void enableYYCallAudioRS(boolean bEnable) {
        mJniProxy.yymedia_enable_app_rs(bEnable);
    }

    public void enableSupportFastMode(boolean enabled) {
        mJniProxy.yymedia_enable_support_fast_mode(enabled);
    }

    public boolean isFastModeEnable() {
        return mJniProxy.yymedia_is_fast_mode_enable();
    }

    public void getFastStat(int[] stats) {
        mJniProxy.yymedia_get_fast_stat(stats);
    }

    public void enableNewRS(boolean enabled) {
        mJniProxy.yymedia_enable_new_rs(enabled);
    }

    public void enableVoipCall(boolean enabled) {
        mJniProxy.yymedia_enable_voip_call(enabled);
    }

    public void enableAudioLoop(boolean enabled) {
        mJniProxy.yymedia_enable_audio_loop(enabled);
    }

    public void enableMultiFrameSwitch(boolean enabled) {
        mJniProxy.yymedia_enable_multiframe_switch(enabled);
    }

    public void enableCongAvoid(boolean enabled) {
        mJniProxy.yymedia_enable_app_cong_avoid(enabled);
    }

    public void setPlayerMaxCount(int limit) {
        mJniProxy.yymedia_set_max_player_count(limit);
    }

    public void playRingtone(byte[] file,  boolean loop){
        mJniProxy.yymedia_play_ringtone(file, loop);
    }

    public void preloadRingtone(String ringtonePath){
        mJniProxy.yymedia_preload_ringtone(ringtonePath);
    }

    public void playPreloadedRingtone(boolean loop){
        mJniProxy.yymedia_play_preloaded_ringtone(loop);
    }

    public void stopPlayRingtone(){
        mJniProxy.yymedia_stop_play_ringtone();
    }

    public void addDtmfEvent(byte data){
        mJniProxy.yymedia_add_dtmf_event(data);
    }

    /**
     * Only caches the values in mLoginInfo; nothing reaches native until networkOP is called with
     * type 305, which combines them with fresh server addresses. A new FrameData replaces the old
     * one on each call.
     */
    public void prepare(long timestamp, long duration, int frameType, long bitrate, byte[] payload, long size,
                 long baseTime, int width, byte keyFrame, int height, byte rotation,
                 byte[] extraData, byte[] sps, byte[] pps, byte[] vps) {
        // 保存登录信息，供重连时使用
        mLoginInfo = new FrameData();
        // Array fields such as payload, extraData and the parameter sets are stored by reference,
        // so they are the caller's own arrays.
        mLoginInfo.timestamp = timestamp;
        mLoginInfo.duration = duration;
        mLoginInfo.frameType = frameType;
        mLoginInfo.bitrate = bitrate;
        mLoginInfo.payload = payload;
        mLoginInfo.size = size;
        mLoginInfo.baseTime = baseTime;
        mLoginInfo.width = width;
        mLoginInfo.keyFrame = keyFrame;
        mLoginInfo.height = height;
        mLoginInfo.rotation = rotation;
        mLoginInfo.extraData = extraData;
        mLoginInfo.sps = sps;
        mLoginInfo.pps = pps;
        mLoginInfo.vps = vps;
    }

    /**
     * Converts the server list into parallel arrays, then either updates media servers (301) or
     * re-prepares with the cached frame data (305). It returns after an error log when prepare has
     * not been called yet, even for type 301, which does not use the cache.
     */
    public void networkOP(int type, List<IPInfo> ips, long serverTime, int abnormal_status) {
        if (mLoginInfo == null) {
            Logger.logError(TAG, "no available loginfo.");
            return;
        }
        // Same index-aligned conversion as joinChannel, with each entry logged at debug level
        // first.
        int[] svrIPs = new int[ips.size()];
        short[][] tcp_ports = new short[ips.size()][];
        short[][] udp_ports = new short[ips.size()][];

        int i = 0;
        for (IPInfo ip : ips) {
            Logger.logDebug(TAG, "networkOP " + ip.toString());
            svrIPs[i] = ip.ip;
            tcp_ports[i] = SystemUtils.toShortArray(ip.tcpPorts);
            udp_ports[i] = SystemUtils.toShortArray(ip.udpPorts);
            ++i;
        }

        switch (type) {
            // Type 301 passes only the new addresses, serverTime and abnormal_status to the native
            // update.
            case 301: {

                mJniProxy.yymedia_update_ms(svrIPs, tcp_ports, udp_ports, serverTime, abnormal_status);
                Logger.logError(TAG, "[yyservice]reget media server addr result:" + ips + ",sid=" + serverTime);
            }
            break;
            // Type 305 replays every value cached by prepare, in the native argument order, with
            // the new address arrays inserted after rotation.
            case 305: {
                mJniProxy.yymedia_prepare(mLoginInfo.timestamp, mLoginInfo.duration, mLoginInfo.frameType, mLoginInfo.bitrate, mLoginInfo.payload, mLoginInfo.size,
                        mLoginInfo.baseTime, mLoginInfo.width, mLoginInfo.keyFrame, mLoginInfo.height, mLoginInfo.rotation, svrIPs, tcp_ports, udp_ports,
                        mLoginInfo.extraData, mLoginInfo.sps, mLoginInfo.pps, mLoginInfo.vps, abnormal_status);

                Logger.logError(TAG, "[yyservice]reset media server addr:" + ips.size());
            }
            break;
            // Any other type is logged and ignored; nothing is sent to native.
            default: {
                Logger.logWarn(TAG, "[YYMediaService]unknown network OP:" + type);
            }
            break;
        }
    }

    /**
     * Loads audio params, registers for network changes, creates the statistics task, pushes
     * stereo and peer-alive settings and the UDP port map, and only then starts native, so native
     * starts with those settings already applied.
     */
    public void startMedia() {

        AudioParams ap = AudioParams.inst();
        ap.loadParams();

        // 开启网络管理，MS切换
        if (mNetStateListener != null) {
            // The requester is added to the receiver's weak listener list at most once; repeated
            // startMedia calls find it already there and skip the add.
            NetworkChangeReceiver receiver = mNetStateListener.networkReceiver;
            synchronized (receiver.listeners) {
                if (receiver.listeners != null) {
                    boolean alreadyAdded = false;
                    // A reference whose target has been collected returns null from get(), which
                    // never equals the requester, so such stale entries are skipped.
                    for (WeakReference<?> reference : receiver.listeners) {
                        if (mNetStateListener.equals(reference.get())) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        receiver.listeners.add(new WeakReference<>(mNetStateListener));
                    }
                }
            }
            // Registered for connectivity-change broadcasts on every call, and receiverRegistered
            // is set so stopMedia knows to unregister.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            mNetStateListener.context.registerReceiver(mNetStateListener.networkReceiver, filter);
            mNetStateListener.receiverRegistered = true;
            mNetStateListener.started = true;
        }

        // 启动发送速率等统计
        mCpuMemoryStatistcs = new AudioHandlerTask(mHandler);

        // Without an AudioDeviceManager instance, stereo playback is assumed.
        if (AudioDeviceManager.getInstance() != null) {
            // 12 is AudioFormat.CHANNEL_OUT_STEREO
            mJniProxy.yymedia_set_use_stereo_player(AudioDeviceManager.playDeviceController.channels == 12);
        }else{
            mJniProxy.yymedia_set_use_stereo_player(true);
        }

        // Reapplies the peer-alive settings stored in SdkConfig by the two setters, so values set
        // before start still take effect.
        mJniProxy.yymedia_enable_peer_alive_check(SdkConfig.getInstance().enableFlag, SdkConfig.getInstance().timeoutSeconds);

        // 初始化全局下行监听的udp端口号
        mJniProxy.initGlobalRecvUdpPortMap();

        // Native start must remain last, after all the configuration above.
        mJniProxy.yymedia_start();
    }

    /**
     * Reverses the network part of startMedia and then stops native.
     */
    public void stopMedia() {
        // 关闭网络管理，MS切换
        if (mNetStateListener != null) {
            NetworkChangeReceiver receiver = mNetStateListener.networkReceiver;
            synchronized (receiver.listeners) {
                if (receiver.listeners != null) {
                    // Each weak reference is cleared and then the list emptied, so the receiver
                    // keeps no listener after stop.
                    for (WeakReference<?> reference : receiver.listeners) {
                        reference.clear();
                    }
                    receiver.listeners.clear();
                }
            }
            // Unregistering is done only when the flag says a registration is active, since
            // Android throws IllegalArgumentException for a receiver that is not registered; the
            // flag is reset so a second stopMedia does not try again.
            if (mNetStateListener.receiverRegistered) {
                mNetStateListener.context.unregisterReceiver(mNetStateListener.networkReceiver);
                mNetStateListener.receiverRegistered = false;
            }
        }

        mJniProxy.yymedia_stop();
    }

    public void updatePeersNetworkType(int type, int peerType) {
        mJniProxy.yymedia_update_peers_network_type(type, peerType);
    }

    /**
     * Guarded, so the 901 callback path cannot fail when the proxy is already gone.
     */
    public void updateLocalIp(int ip) {
        if (mJniProxy != null) {
            mJniProxy.yymedia_update_localIp(ip);
        }
    }

    /* ********
     * 音频统计接口
     * ******* */
    public int getRTT() {
        return mJniProxy.yymedia_get_rtt();
    }


    public int getRTTMS() {
        return mJniProxy.yymedia_get_rttMs();
    }
    public int getRTTRS() {
        return mJniProxy.yymedia_get_rttRs();
    }

    public void getAudioPlayStat(int[] status) {
        mJniProxy.yymedia_get_audio_play_stat(status);
    }

    public void getAudioSendStat(int[] status) {
        mJniProxy.yymedia_get_audio_send_stat(status);
    }

    public int getMissingRate() {
        return mJniProxy.yymedia_get_play_loss_rate();
    }

    public int getKeyAudioPacketPaddingSize() { return  mJniProxy.yymedia_get_key_audiopacket_paddingsize(); }

    public void enableMultiConferenceLivePolicy(boolean enabled){
        mJniProxy.yymedia_enable_multiconference_live_policy(enabled);
    }

    public int getBytesRead() {
        return mJniProxy.yymedia_get_bytes_read();
    }

    public int getBytesWrite() {
        return mJniProxy.yymedia_get_bytes_write();
    }

    public int getBytesReadPerSecond() {
        return mJniProxy.yymedia_get_bytes_read_per_second();
    }

    public int getBytesWritePerSecond() {
        return mJniProxy.yymedia_get_bytes_write_per_second();
    }

    public long getTotalBytesRead() {
        return mJniProxy.yymedia_get_total_bytes_read();
    }

    public long getTotalBytesWrite() {
        return mJniProxy.yymedia_get_total_bytes_write();
    }

    public int getFirstConnectionType() {
        return mJniProxy.yymedia_get_first_connection_type();
    }

    public int getSocketType() {
        return mJniProxy.yymedia_get_socket_type();
    }

    public int getEncryptionStatus() {
        return mJniProxy.yymedia_get_encryption_status();
    }

    public int getVoiceBrokenTime() {
        return mJniProxy.yymedia_get_voice_broken_time();
    }

    public int getVoiceBrokenCount() {
        return mJniProxy.yymedia_get_voice_broken_count();
    }

    public void getAvSyncStatus(int[] status) {
        mJniProxy.yymedia_get_avsync_status(status);
    }

    public boolean isInP2pMode() {
        return mJniProxy.yymedia_is_in_p2p_mode();
    }

    public boolean isAudioRSEnable() {
        return mJniProxy.yymedia_is_rs_enable();
    }

    public void setDebugMode(boolean bDebug, int logLevel) {
        mJniProxy.yymedia_set_debug_mode(bDebug, logLevel);
    }

    public void enableResident() {
        mJniProxy.yymedia_enableResident();
    }

    public void setStatId(int stat_id){
        mJniProxy.yymedia_setStatId(stat_id);
    }

    public void initLog(){
        mJniProxy.yymedia_initLog();
    }

    public void  enablePlayRecord(boolean enable, int duration){
        mJniProxy.yymedia_enable_play_record(enable, duration);
    }

    /**
     * Native fills a two-slot array; the first value is returned as the Long and the second is
     * narrowed to int, so values beyond the int range wrap.
     */
    public Pair<Long, Integer> playRecorderStart(String path){
        long[] args = new long[2];
        mJniProxy.yymedia_play_recorder_start(path, args);
        return new Pair<>(args[0], (int)args[1]);
    }

    public void playRecorderStartProcess(){
        Logger.logInfo(TAG, "playRecorderStartProcess");
        mJniProxy.yymedia_play_recorder_start_process();
    }

    public void playRecorderCancelProcess(){
        Logger.logInfo(TAG, "playRecorderCancelProcess");
        mJniProxy.yymedia_play_recorder_cancel_process();
    }

    public void setLogHandler(Logger.LogSink log){
        // Logger.remoteLogger is cleared under Logger.lock, so no thread sees it half-replaced,
        // before the new sink is handed to native.
        synchronized (Logger.lock) {
            Logger.remoteLogger = null;
        }
        mJniProxy.setLogHandler(log);
    }

    public void putGameData(byte[] data, int len){
        mJniProxy.yymedia_put_game_data(data, len);
    }

    public void resetGameStatus(){
        mJniProxy.yymedia_reset_game_status();
    }

    public void setGameTransModel(int model){
        mJniProxy.yymedia_set_game_data_trans_model(model);
    }

    public void setOnMicStatus(boolean  onmic) {
        // On mic selects jitter mode 0, off mic selects 1.
        mJniProxy.yymedia_set_jitter_mode(onmic?0:1);
    }

    public void setStatEventListener(YYMedia.StatEventListener listener) {
        mJniProxy.setStatEventListener(listener);
    }
    public int getAudioStatByType(int type) { return mJniProxy.yymedia_get_statistics_data_by_type(type); }

    public byte[] onReportTimer(int type, long duration) { return mJniProxy.yymedia_on_report_timer(type, duration);}

    /**
     * Returns the task from the most recent startMedia, or null if media has never been started.
     */
    public AudioHandlerTask getStatistics() {
        return mCpuMemoryStatistcs;
    }

    public void setSdkDataListener(YYMedia.SdkDataListener listener) {
        mJniProxy.setSdkDataListener(listener);
    }

    public void setRecordMuteCapture(boolean mute) {
        mJniProxy.yymedia_mute_capture(mute);
    }

    public void setChannelExtraData(String extra, String extra_util) {
        mJniProxy.yymedia_set_channel_extradata(extra, extra_util);
    }

    public void sendTransmissionData(byte[] byData, long speakerId, int flushInterval, boolean isLimit) { mJniProxy.yymedia_send_transmission_data(byData, speakerId, flushInterval, isLimit); }

    public void stopStatistics() { mJniProxy.yymedia_stop_statistics(); }

    /**
     * This wrapper and the ones below check for a null proxy, so they can be called before
     * onCreate or after onDestroy without failing.
     */
    public void enableInEarMonitoring(boolean enabled){
        if (mJniProxy != null) {
            mJniProxy.pollyMedia_enableInEarMonitoring(enabled);
        }
    }

    public void setInEarMonitoringVolume(int volume){
        if (mJniProxy != null) {
            mJniProxy.pollyMedia_setInEarMonitoringVolume(volume);
        }
    }

    public void setInEarMonitoringVolumeRange(int minVolume, int maxVolume){
        if (mJniProxy != null) {
            mJniProxy.pollyMedia_setInEarMonitoringVolumeRange(minVolume, maxVolume);
        }
    }
    public double getEffectsVolume(){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_getEffectsVolume();
        } else {
            // Without a proxy the effects volume reads as 1.0; the int-returning effect calls
            // below return 0 instead.
            return 1.0;
        }
    }
    public int setEffectsVolume(double volume){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_setEffectsVolume(volume);
        } else {
            return 0;
        }
    }
    public int setVolumeOfEffect(int soundId, double volume){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_setVolumeOfEffect(soundId, volume);
        } else {
            return 0;
        }
    }
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, boolean cacheInMemory){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish, cacheInMemory);
        } else {
            return 0;
        }
    }
    public int stopEffect(int soundId) {
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_stopEffect(soundId);
        } else {
            return 0;
        }
    }
    public int stopAllEffects(){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_stopAllEffects();
        } else {
            return 0;
        }
    }
    public int preloadEffect(int soundId, String filePath){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_preloadEffect(soundId, filePath);
        } else {
            return 0;
        }
    }
    public int unloadEffect(int soundId){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_unloadEffect(soundId);
        } else {
            return 0;
        }
    }
    public int pauseEffect(int soundId){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_pauseEffect(soundId);
        } else {
            return 0;
        }
    }
    public int pauseAllEffects(){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_pauseAllEffects();
        } else {
            return 0;
        }
    }
    public int resumeEffect(int soundId){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_resumeEffect(soundId);
        } else {
            return 0;
        }
    }
    public int resumeAllEffects(){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_resumeAllEffects();
        } else {
            return 0;
        }
    }
    public int getEffectFileDuration(int soundId){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_getEffectFileDuration(soundId);
        } else {
            return 0;
        }
    }
    public int getCurrentEffectFilePlayPosition(int soundId){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_getCurrentEffectFilePlayPosition(soundId);
        } else {
            return 0;
        }
    }

    public int setCurrentEffectFilePlayPosition(int soundId, int position){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_setCurrentEffectFilePlayPosition(soundId, position);
        } else {
            return 0;
        }
    }

    public void setAudioFrameListenerState(boolean enable){
        if (mJniProxy != null) {
            mJniProxy.pollyMedia_setAudioFrameListenerState(enable);
        }
    }

    /**
     * The address is a native pointer value passed through untouched; 0 is returned when there is
     * no proxy.
     */
    public int setNativeAudioFrameListener(long frameReceiverAdress){
        if (mJniProxy != null) {
            return mJniProxy.pollyMedia_setNativeAudioFrameListener(frameReceiverAdress);
        } else {
            return 0;
        }
    }

    public void enableAudioVolumeIndication(int interval, int smooth, boolean report_vad){
        if (mJniProxy != null) {
            mJniProxy.pollyMedia_enableAudioVolumeIndication(interval, smooth, report_vad);
        }
    }
}
