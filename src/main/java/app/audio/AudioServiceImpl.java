/*
 * Adapts a native media engine to the AudioEngine interface for a multi-party audio room. It sets
 * up the engine, joins and leaves channels, forwards mixing, effect, volume and voice controls,
 * and turns engine callbacks into calls on the AV context's engine callback, channel manager and
 * mic connector. The expected order is isConnected to bind the engine service, then resume to
 * apply stored configs and start media, then joinChannel, which prepares and connects on the first
 * call and rejoins after that; leaveChannel and pause undo these steps. Shared state includes the
 * started flag, msConnectState, the audioConfigs map, and the speaking and speakerUids pair that
 * notifySpeakers merges into one speaker list. Many engine callbacks are re-posted to the SDK
 * media handler before they are handled.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.ralbevan.mobile.mediasdk.AudioStats;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.mediasdk.KAudioSdkRtmpStreamStateInfo;
import com.ralbevan.mobile.mediasdk.LiveTranscodingCallback;
import com.ralbevan.mobile.mediasdk.LocalAudioStats;
import com.ralbevan.mobile.mediasdk.MediaChannelInfo;
import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.MsEnableMicRes;
import com.ralbevan.mobile.mediasdk.MsMicSeat;
import com.ralbevan.mobile.mediasdk.MsMicSeats;
import com.ralbevan.mobile.mediasdk.OnAudioStatsListener;
import com.ralbevan.mobile.mediasdk.OnLocalAudioStatsListener;
import com.ralbevan.mobile.mediasdk.OnMediaConfigsCallback;
import com.ralbevan.mobile.mediasdk.OnMsMicSeatChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.ExtraLongKey;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.audio2.MediaUtil;
import app.device.DeviceUtils;
import app.device.NetworkUtils;
import app.device.SdkHandlers;
import app.log.XlogFacade;
import app.media.util.SystemUtils;
import app.pcs.proto.SdkJoinChannelRes;
import app.rtc.lbs.ChannelInfo2;
import app.rtc.lbs.ChannelJoinInfo;
import app.stats.event.BaseEvent;
import app.stats.event.SDKEvent;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.ChannelManager;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.EntityTransverter;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.PrintUtils;

/**
 * Implements AudioEngine by delegating almost every call to mediaEngine. It also acts as the
 * engine's SDK data listener and media-ready listener; resume registers it for both, and the
 * engine then reports connection statuses through the onMediaConnectionStatusChange overloads.
 */
@SuppressWarnings("ConstantConditions")
public class AudioServiceImpl implements AudioEngine,
        YYMedia.SdkDataListener,
        YYMedia.OnMediaConnectionStatusListener {
    public static final String TAG = Constants.getLogTag(AudioServiceImpl.class);
    /**
     * Created once in the constructor and never replaced, so every method in this class works on
     * the same engine instance.
     */
    public YYMedia mediaEngine;
    public Context appContext;
    /**
     * Per-client join state. isSpeakerOn picks between broadcaster and listener setup, mediaConfig
     * is read while holding this object's own lock, and startTimeMs is used in place of the local
     * uid in speaker lists and first-packet reports.
     */
    public ClientState joinConfig;
    /**
     * Last value given to enableLocalAudioPlayer. It is reapplied on role changes and pk joins,
     * and leaveChannel resets it to true.
     */
    public boolean localPlayerEnabled = true;
    public IAVContext avContext;
    /**
     * True once prepareAndConnect has succeeded. joinChannel uses it to choose between a full
     * prepare and a rejoin, and pause clears it.
     */
    public boolean started = false;
    /**
     * Each listener gets onServiceSwitched(connected) whenever updateConnectState accepts a
     * status. Being a set, it ignores a second add of the same callback, and nothing in this class
     * removes entries.
     */
    public final Set<SwitchCallback> stateListeners = new HashSet<>();
    /**
     * Local voice activity from the engine's level callback; notifySpeakers puts the local id
     * first when this is true.
     */
    public boolean speaking = false;
    /**
     * Remote speaker uids from the last speaker-change callback; each callback replaces the whole
     * set.
     */
    public Set<Long> speakerUids = new HashSet<>();
    /**
     * Written only by updateConnectState (values 1 to 4) and reset to 0 by leaveChannel. A value
     * of 2 is what handleMediaStatus reports to listeners as connected.
     */
    public int msConnectState = 0;
    /**
     * Integer key/value engine settings. Only resume pushes them to the engine, so
     * setAudioConfigs, applyAudioConfigs and the config callback change nothing in a running
     * engine until the next resume.
     */
    public Map<Integer, Integer> audioConfigs = new HashMap<>();
    // unknown profile / scenario until setAudioProfile is called
    public int audioProfile = 7;
    public int audioScenario = 7;

    /**
     * Set once the karaoke status listener is installed. resume and pause clear it so the next
     * mixing call installs the listener again.
     */
    public boolean karaokeListenerSet = false;
    /**
     * Same as karaokeListenerSet, but for the effect-file status listener that playEffect and
     * preloadEffect install.
     */
    public boolean effectListenerSet = false;

    /**
     * Keeps the application context rather than the caller's context, because this object outlives
     * a single screen. The sub type picked here depends only on SUPPORT_VIDEO; resume later picks
     * it again and also requires joinConfig.autoSubscribe.
     */
    public AudioServiceImpl(Context context, IAVContext AvContext, @NonNull ClientState channelConfig) {
        this.avContext = AvContext;
        this.joinConfig = channelConfig;
        appContext = context.getApplicationContext();
        mediaEngine = new YYMedia(context, getAppType());
        mediaEngine.setAppSubType(Constants.SUPPORT_VIDEO ? AppSubType.MultiConferenceParty
                : AppSubType.MultiConferencePartyAudio);
        Log.v(TAG, "AudioService create");
    }

    /**
     * Handles the statuses that carry a long array, on the media handler thread. Each case
     * forwards the raw array unchanged; statuses not listed are ignored. The literal 2 sent to the
     * mic connector is the same value the mic seat handlers below pass.
     */
    private void dispatchMediaStatus(int status, long[] data) {
        switch (status) {
            case YYMedia.OP_MEDIA_ENABLE_MIC_FAILED:
                XlogFacade.info(TAG, "OnVideoStatusListener [OP_MEDIA_ENABLE_MIC_FAILED] -> "
                        + PrintUtils.toString(status, data));
                avContext.getUserMicConnector().onSendClientRoleTimeout(data, 2);
                break;
            case YYMedia.OP_MEDIA_ROOM_USER_LIST:
                XlogFacade.info(TAG, "OnVideoStatusListener [OP_MEDIA_ROOM_USER_LIST] -> "
                        + PrintUtils.toString(status, data));
                avContext.getChannelManager().onQueryChannelUserListResult(data);
                break;
            case YYMedia.OP_MEDIA_GET_ROOM_USER_LIST_FAILED:
                XlogFacade.info(TAG, "OnVideoStatusListener [OP_MEDIA_GET_ROOM_USER_LIST_FAILED] -> "
                        + PrintUtils.toString(status, data));
                avContext.getChannelManager().onQueryChannelUserListTimeout(data);
                break;
        }
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        // A null observer leaves listener null, and null is what the engine receives instead of a
        // wrapper. The method returns 0 whatever the engine does.
        AudioFrameListenerAdapter listener = null;
        if (observer != null) {
            listener = new AudioFrameListenerAdapter(observer);
        }
        mediaEngine.setAudioFrameListener(listener);
        return 0;
    }

    @Override
    public int registerNativeAudioFrameObserver(long mem) {
        return mediaEngine.setNativeAudioFrameListener(mem);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth, boolean vad) {
        // The volume adapter is created and registered only on the first call; later calls just
        // change interval, smoothing and VAD on the engine.
        if (volumeListener == null) {
            volumeListener = new AudioVolumeListenerAdapter();
            mediaEngine.setAudioVolumeInfoListener(volumeListener);
        }
        mediaEngine.pollyMedia_enableAudioVolumeIndication(interval, smooth, vad);
    }

    @Override
    public byte[] getAudioFrameData(int lenWanted, long minThresholdMs) {
        // Returns whatever byte array the engine's report timer gives for the requested length and
        // minimum threshold.
        return this.mediaEngine.onReportTimer(lenWanted, minThresholdMs);
    }

    @Override
    public void resume() {
        // Used only further down, to read whether the speakerphone is on when echo cancellation is
        // chosen.
        AudioManager audioManager = (AudioManager) appContext.getSystemService(
                Context.AUDIO_SERVICE);
        // Debug builds get log level 3 and the engine log file; other builds pass -1 and skip
        // initLog.
        mediaEngine.setDebugMode(Constants.DEBUG_ENABLED, Constants.DEBUG_ENABLED ?
                3 : -1);
        if (Constants.DEBUG_ENABLED) {
            mediaEngine.initLog();
        }
        mediaEngine.setLogHandler(LogTracker.getLogHandler());

        // Copies the map into two parallel arrays while holding its lock, so keys[i] always pairs
        // with values[i]. For example, {5:1, 9:0} becomes keys [5, 9] and values [1, 0] in the
        // map's iteration order. An empty map sends nothing at all.
        synchronized (audioConfigs) {
            if (audioConfigs.size() > 0) {
                int[] keys = new int[audioConfigs.size()];
                int[] values = new int[audioConfigs.size()];
                int i = 0;
                for (int key : audioConfigs.keySet()) {
                    keys[i] = key;
                    values[i] = audioConfigs.get(key);
                    i++;
                }
                mediaEngine.setConfigs(keys, values);
            }
        }
        mediaEngine.setSessionType(SessionType.Room);
        // Reapplies the profile and scenario last stored by setAudioProfile, or 7 and 7 if it was
        // never called.
        mediaEngine.pollyMedia_setAudioProfile(audioProfile, audioScenario, true);
        // Video sub type only when video is supported and the client auto-subscribes; otherwise
        // the audio-only sub type.
        mediaEngine.setAppType(getAppType(), Constants.SUPPORT_VIDEO && joinConfig.autoSubscribe
                ? AppSubType.MultiConferenceParty : AppSubType.MultiConferencePartyAudio);
        // Broadcasters (isSpeakerOn) get host mode, the interactive player role, Bluetooth
        // management and recording; listeners get none of these.
        mediaEngine.setLiveVideoHost(joinConfig.isSpeakerOn());
        mediaEngine.setProxy(false, 0, (short) 0);
        mediaEngine.setPlayerRole(joinConfig.isSpeakerOn() ?
                PlayerRole.UserInteractive : PlayerRole.User);
        MediaCrossPlatformApi.instance().setLocalAudioStatsListener(localAudioStatsListener);
        MediaCrossPlatformApi.instance().setAudioStatsListener(audioStatsListener);
        // Unmutes here without regard to role; setClientRole later mutes listeners.
        mediaEngine.muteMe(false);
        // Broadcasters keep the player state they chose before. Listeners always get the player
        // enabled, and because enableLocalAudioPlayer stores its argument, localPlayerEnabled
        // becomes true for them.
        if (joinConfig.isSpeakerOn()) {
            enableLocalAudioPlayer(localPlayerEnabled);
        } else {
            enableLocalAudioPlayer(true);
        }
        mediaEngine.setBluetoothManagementEnabled(joinConfig.isSpeakerOn());
        mediaEngine.prepareBluetoothSpeaker(joinConfig.isSpeakerOn());
        mediaEngine.setIsCaller(false);
        mediaEngine.setIsGroupCall(true);
        mediaEngine.enableVoipCall(false);
        mediaEngine.setCallAccepted(true);
        mediaEngine.enableCongAvoid(true);
        mediaEngine.enableAnyFrame(true);
        mediaEngine.enableCompactVoiceHeader(true);
        mediaEngine.fixCompactHeader(true);
        mediaEngine.switchToCallMode(true);
        // Echo cancellation follows the speakerphone state at the moment resume runs; a later
        // route change does not update it here.
        boolean aec = audioManager.isSpeakerphoneOn();
        mediaEngine.enableAEC(aec);
        mediaEngine.changeSpeakerType();
        mediaEngine.enableMultiFrameSwitch(true);
        mediaEngine.setPlayerMaxCount(16);
        mediaEngine.setVadConfig(400, 800);
        mediaEngine.setLocalVadConfig(400, 800);
        mediaEngine.updatePeersNetworkType(SystemUtils.getNetworkType(appContext), 5);
        mediaEngine.setCountry(DeviceUtils.getCountryCode(appContext));
        mediaEngine.setOperator(NetworkUtils.getNetworkOperator2(appContext), 1);
        mediaEngine.setEarPhoneSupport(joinConfig.mode == 0);
        // Both listeners are installed before startRecord and startMedia, so statuses raised once
        // media starts come back to this object.
        mediaEngine.setSdkDataListener(this);
        mediaEngine.setMediaReadyListener(this);
        if (joinConfig.isSpeakerOn()) {
            mediaEngine.startRecord();
        }
        mediaEngine.startMedia();
        // Speaker listeners are registered on every resume, while the karaoke and effect flags are
        // cleared so those listeners are installed again lazily on next use.
        registerSpeakerListeners();
        karaokeListenerSet = false;
        effectListenerSet = false;
        Log.v(TAG, "AudioService prepare " + "isBroadcaster -> " + joinConfig.isSpeakerOn());
    }

    @Override
    public void pause() {
        // Reads mediaConfig under the joinConfig lock and then calls the engine outside the lock.
        MediaChannelInfo2 info;
        synchronized (joinConfig) {
            info = joinConfig.mediaConfig;
        }
        if (info != null) {
            // Leaves the pk channel of the stored sid before the engine is torn down.
            mediaEngine.leavePkChannel(info.sid);
        }
        // Teardown order: statistics, recording, foreground service (only if the service is up),
        // then disconnect, stop and release. If any step throws, the core subset runs again
        // without statistics and foreground; a second failure is only logged.
        try {
            mediaEngine.stopStatistics();
            mediaEngine.stopRecord();
            if (mediaEngine.IsServiceOK()) {
                mediaEngine.stopServiceForeground();
            }
            mediaEngine.disconnectForResident();
            mediaEngine.stopMediaForResident();
            mediaEngine.releaseForResident();
        } catch (Exception e) {
            Log.w(TAG, "stopMediaForResident media failed", e);
            try {
                mediaEngine.stopRecord();
                mediaEngine.disconnectForResident();
                mediaEngine.stopMediaForResident();
                mediaEngine.releaseForResident();
            } catch (Exception ne) {
                Log.e(TAG, "release media failed", ne);
            }
        }
        karaokeListenerSet = false;
        effectListenerSet = false;
        // Clears the karaoke status listener on the engine to match the flag reset above.
        mediaEngine.setKaraokePlayerStatusListener(null);
        // Clearing started makes the next joinChannel run a full prepare and connect instead
        // of a rejoin.
        started = false;
        Log.v(TAG, "AudioService unPrepare.");
    }


    /**
     * Despite its name, this binds the engine service. If the service is already up it returns
     * true at once and skips the registrations below. Otherwise it binds, installs the
     * transcoding, mic seat and config callbacks, and returns bind's result.
     */
    @Override
    public boolean isConnected() {
        XlogFacade.info(TAG, "AudioService bindService.");
        if (mediaEngine.IsServiceOK()) {
            return true;
        }
        boolean result = mediaEngine.bind(() -> XlogFacade.info(TAG,
                "AudioService bindService onMediaServiceBound."));
        MediaCrossPlatformApi.instance().setLiveTranscodingCallback(liveTranscodingCallback);
        MediaCrossPlatformApi.instance().setMicSeatChangeListener(micSeatChangeListener);
        MediaCrossPlatformApi.instance().setMediaConfigsCallback(new OnMediaConfigsCallback() {
            @Override
            public void onMediaConfigsUpdate(HashMap<Integer, Integer> configs) {
                // Merges pushed configs into the stored map without clearing it. These reach the
                // engine only on the next resume.
                audioConfigs.putAll(configs);
            }
        });
        mediaEngine.setLogHandler(LogTracker.getLogHandler());
        return result;
    }

    @Override
    public boolean joinChannel(ChannelJoinInfo channelJoinInfo) {
        // Hands the join timestamp to the cross-platform API before either the first-join branch
        // or the rejoin branch runs.
        MediaCrossPlatformApi.instance().preSetJoinChannelInfo(new MediaChannelInfo(channelJoinInfo.joinChannelTs));
        boolean result;
        // First call: started is false, so prepareAndConnect runs and its result is stored; a
        // false result keeps started false, so the next call tries the full prepare again. Once
        // started is true, each call rejoins and leaves started as it is.
        if (!started) {
            started = prepareAndConnect(channelJoinInfo);
            result = started;
        } else {
            result = rejoinChannel(channelJoinInfo);
        }
        XlogFacade.info(TAG, "AudioService start -> " + started);
        return result;
    }

    @Override
    public void setChannelInfo(ChannelInfo2 channelInfo2) {
        XlogFacade.info(TAG, "AudioService startPk sid-> " + channelInfo2.sid + ", uid -> "
                + channelInfo2.uid);
        mediaEngine.setJoinChannelTs(channelInfo2.msInfo.joinChannelTs);
        enableLocalAudioPlayer(localPlayerEnabled);
        mediaEngine.joinPkChannel(channelInfo2.sid, channelInfo2.uid, channelInfo2.msInfo.timestamp,
                channelInfo2.msInfo.cookie, 220090707,
                EntityTransverter.toIpInfoList(channelInfo2.msInfo.mediaProxyInfo),
                null, 0);
    }

    @Override
    public void leaveChannel() {
        XlogFacade.info(TAG, "AudioService stop mStarted -> " + started);
        if (!started) {
            return;
        }
        MediaChannelInfo2 info;
        synchronized (joinConfig) {
            info = joinConfig.mediaConfig;
        }
        if (info != null) {
            long sid = info.sid;
            if (sid != 0L) {
                mediaEngine.leavePkChannel(sid);
            }
        }
        mediaEngine.leaveChannel();
        localPlayerEnabled = true;
        msConnectState = 0;
    }

    @Override
    public void destroy() {
        MediaChannelInfo2 info;
        synchronized (joinConfig) {
            info = joinConfig.mediaConfig;
        }
        if (info != null) {
            if (info.sid != 0L) {
                XlogFacade.info(TAG, "AudioService stopPk sid -> " + info.sid);
                mediaEngine.leavePkChannel(info.sid);
            }
        }
    }

    @Override
    public void pushAudioFrame(ByteBuffer buf) {
        mediaEngine.sendMediaSideInfo(buf);
    }

    @Override
    public void setMediaSideCallback(BigoMediaSideCallback callback) {
        XlogFacade.info(TAG, "setBigoMediaSideCallback");
        YYMedia.IMediaSideCallback adapter = null;
        if (callback != null) {
            adapter = new MediaSideCallbackWrapper(callback);
        }
        mediaEngine.setMediaSideCallback(adapter);
    }

    @Override
    public void setSwitchListener(SwitchCallback callback) {
        // Null callbacks are ignored rather than stored, so the loop in handleMediaStatus never
        // meets a null entry.
        if (callback != null) {
            stateListeners.add(callback);
        }
    }

    @Override
    public void insertGlobalRecvUdpPort(int port, long uid) {

    }

    @Override
    public void eraseGlobalRecvUdpPort(int port) {

    }

    @Override
    public void clearGlobalRecvUdpPortMap() {

    }

    @Override
    public Map<Integer, Long> getGlobalRecvUdpPortMap() {
        return new HashMap<>();
    }

    @Override
    public void onMediaConnectionStatusChange(int status) {
        handleMediaStatus(status, 0);
    }

    @Override
    public void onMediaConnectionStatusChange(int status, long data) {
        // first packet sent: report the local uid
        if (924 == status) {
            data = joinConfig.startTimeMs;
        }
        // For every status other than 924, the engine's data value is passed through unchanged.
        handleMediaStatus(status, data);
    }

    @Override
    public void onMediaConnectionStatusChange(int status, int ipCount, int[] ips, short[][] tcpPorts, short[][] udpPorts, long sid, long uid, byte[] cookie, int flag, int reason) {

    }

    @Override
    public void onMediaConnectionStatusChange(int status, long uid, long sid, short flag) {

    }

    @Override
    public void onMediaConnectionStatusChange(int status, long[] data) {
        SdkHandlers.getMediaHandler().post(() -> dispatchMediaStatus(status, data));
    }

    @Override
    public void onMediaConnectionStatusChange(int status, String info, HashMap<String, String> words, HashMap<String, Long> ids) {
        SdkHandlers.getMediaHandler().post(() -> {
            switch (status) {
                case YYMedia.OP_MEDIA_RECV_EXTRA_DATA:
                    String path = "";
                    if (!words.isEmpty()) {
                        Map.Entry<String, String> pathMap = words.entrySet().iterator().next();
                        String result = pathMap.getKey();
                        path = pathMap.getValue();
                    }

                    Long uid = 0L;
                    if (ids.get(ExtraLongKey.KEY_UID.key) != null) {
                        uid = ids.get(ExtraLongKey.KEY_UID.key);
                    }
                    long role;
                    if (ids.get(ExtraLongKey.KEY_ROLE.key) != null) {
                        role = ids.get(ExtraLongKey.KEY_ROLE.key);
                    } else {
                        role = 4;
                    }
                    break;
            }
        });
    }

    /**
     * Connection statuses come first: when updateConnectState accepts one, the channel manager
     * gets the new state and every SwitchCallback gets connected = (state == 2), and handling
     * stops there. For example, 901 gives state 2 and true, and a later 903 gives state 3 and
     * false. Any other status goes through the chain below; unknown codes are only logged.
     * Exceptions from callbacks are caught and logged, which also skips any listeners not yet
     * called for that status.
     */
    public final void handleMediaStatus(int status, long data) {
        XlogFacade.info(TAG, "handleMediaConnectStatus state:" + status + " param: " + data);
        try {
            if (updateConnectState(status)) {
                avContext.getChannelManager().onConnectionStateChanged(msConnectState, 0);
                boolean connected = msConnectState == 2;
                for (SwitchCallback callback : stateListeners) {
                    callback.onServiceSwitched(connected);
                }
                return;
            }
            // Reports the current connection state again without changing it.
            if (909 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_PEER_CONNECTED] -> "
                        + data);
                avContext.getChannelManager().onConnectionStateChanged(msConnectState, 0);
            } else if (920 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_REGET_MS_LIST] -> "
                        + data);
                // Asks the channel manager to fetch the channel again, using the join uid and
                // startTimeMs.
                avContext.getChannelManager().regetChannelReq(joinConfig.uid,
                        joinConfig.startTimeMs);
            } else if (910 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_PEER_NOT_ALIVE] -> "
                        + data);
            } else if (911 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_PEER_BECOME_ALIVE] -> "
                        + data);
            } else if (912 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_RECORDER_DEVICE_ERROR] -> "
                        + data);
                // The two recorder failure statuses reach the app as error codes -12 and -13.
                avContext.getAVEngineCallback().onError(-12);
            } else if (931 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_AUDIO_RECORD_INITFAILED] -> "
                        + data);
                avContext.getAVEngineCallback().onError(-13);
            } else if (919 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_AUDIO_RECORD_STARTED] -> "
                        + data);
                avContext.getAVEngineCallback().onAudioRecordStart();
            } else if (922 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_FRAME_PLAYED] [uid]-> "
                        + data);
                // First-frame statuses pass the remote uid from data plus the time elapsed since
                // the channel was joined.
                avContext.getAVEngineCallback().onFirstRemoteAudioFrame(data,
                        avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
            } else if (923 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_FRAME_ARRIVED] [uid]-> "
                        + data);
                avContext.getAVEngineCallback().onFirstRemoteAudioDecoded(data,
                        avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
            } else if (924 == status) {
                Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_PACKET_SENDED] [uid]-> "
                        + data);
                // The uid in data, replaced earlier with startTimeMs, is logged but not passed on;
                // only the elapsed join time reaches the callback.
                avContext.getAVEngineCallback().onFirstLocalAudioPkgSend(
                        avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
            } else if (1001 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [OP_SUCCESS_MS_IP_REPORT] -> "
                        + data);
                // Builds SDK event 18 with the ip carried in data and hands it to the statistics
                // manager.
                IStatisticsManager manager = avContext.getStatisticsManager();
                BaseEvent event = new SDKEvent(18);
                event.put("isConnected", Boolean.FALSE);
                event.put("ip", Long.valueOf(data));
                manager.notifyEvent(event);
            } else if (1002 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [OP_FAIL_MS_IP_REPORT] -> "
                        + data);
                // Same event shape as the 1001 branch: event 18 with isConnected and the ip from
                // data.
                IStatisticsManager manager = avContext.getStatisticsManager();
                BaseEvent event = new SDKEvent(18);
                event.put("isConnected", Boolean.FALSE);
                event.put("ip", Long.valueOf(data));
                manager.notifyEvent(event);
            } else if (1003 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [OP_MEDIA_AUDIO_FLAG_REPORT] -> "
                        + data);
            } else if (927 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [AUDIO_PROCESS_DONE] -> " + data);
            } else if (928 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [CONNECT_ERROR] -> " + data);
            } else if (926 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_USER_REACTIVE] -> "
                        + data);
            } else if (925 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_USER_INACTIVE] -> "
                        + data);
            } else if (913 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_VOICE_RECEIVED] -> "
                        + data);
                avContext.getAVEngineCallback().onFirstRemoteAudioPkgReceived(data);
            } else if (1009 == status) {
                XlogFacade.info(TAG, "OnMediaSDKStatusListener [OP_MEDIA_KICKED] -> "
                        + data);
                // Forwards the kick to the app callback; this class does not leave the channel or
                // release the engine itself.
                avContext.getAVEngineCallback().onKicked();
            }
        } catch (Exception e) {
            Log.w(TAG, "handle media status failed", e);
        }
    }

    @Override
    public void setClientRole(int role) {
        XlogFacade.info(TAG, "AudioService markClientRole role -> " + role
                + ", ms connect state: " + msConnectState);
        if (role == 1) {
            mediaEngine.setLiveVideoHost(true);
            mediaEngine.muteMe(false);
            enableLocalAudioPlayer(localPlayerEnabled);
            mediaEngine.setPlayerRole(PlayerRole.UserInteractive);
            mediaEngine.startRecord();
            mediaEngine.enableMultiConferenceLivePolicy(false);
        } else {
            mediaEngine.setLiveVideoHost(false);
            mediaEngine.muteMe(true);
            enableLocalAudioPlayer(localPlayerEnabled);
            mediaEngine.setPlayerRole(PlayerRole.User);
            mediaEngine.stopRecord();
            mediaEngine.enableMultiConferenceLivePolicy(true);
        }
    }

    @Override
    public void setRemoteMediaState(long uid, boolean enable, int micNum) {
        // Extra info comes from the channel manager's static per-uid map; a uid with no entry
        // sends an empty string rather than null.
        String extraInfo = ChannelManager.sChannelExtraInfos.get(uid);
        if (extraInfo == null) {
            extraInfo = "";
        }
        XlogFacade.info(TAG, "enableMic: " + uid + ",enable: " + enable
                + ",micNum: " + micNum + ",extraInfo: " + extraInfo);
        mediaEngine.enableMic(uid, enable, micNum, extraInfo);
    }

    @Override
    public void setRemoteStreamType(long uid, int pageIdx) {
        XlogFacade.info(TAG, "queryChannelUserList: " + uid + ",pageIdx: " + pageIdx);
        // Asks the engine for one page of the room user list. The engine's room-user-list
        // statuses, handled in dispatchMediaStatus, forward their data arrays to the channel
        // manager.
        mediaEngine.getRoomUserList(uid, pageIdx);
    }

    @Override
    public int getConnectionState() {
        // Returns the cached value kept by updateConnectState; it is 0 before any connection
        // status arrives and after leaveChannel.
        return msConnectState;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void reportAudioVolumes(long[] uids) {
        // A null array is logged with a count of 0 and is still passed to the engine as is.
        XlogFacade.info(TAG, "AudioService setSeatUids uids -> "
                + (uids == null ? 0 : uids.length) + " " + PrintUtils.toString(uids));
        // Refreshes the live policy from the current isSpeakerOn before the seat uids are set.
        mediaEngine.enableMultiConferenceLivePolicy(!joinConfig.isSpeakerOn());
        mediaEngine.setSeatUids(uids);
    }

    @Override
    public void setServerIpList(long uid, List<IpInfo> rn) {
        XlogFacade.info(TAG, "AudioService onRegetChannelRes sid -> " + uid
                + ", size -> " + (rn != null ? rn.size() : 0));
        // Hands the server list to the engine as network operation 301, keyed by the uid argument;
        // a null list is logged with size 0 and converted like any other.
        mediaEngine.networkOP(301, EntityTransverter.toIpInfoList(rn), uid, 0);
    }

    @Override
    public void setPlayoutMode(int appId) {
        // Passes the value straight to the engine's app id.
        mediaEngine.setAppId(appId);
    }

    @Override
    public void setPublishMode(int mode) {
        // Passes the value straight to the engine's stat id.
        mediaEngine.setStatId(mode);
    }

    @Override
    public void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        ensureKaraokeListener();
        mediaEngine.startKaraoke(filePath,
                0 /*backGroundVolume*/,
                !loopback
                /*useKaraokeMixMode*/);
        if (cycle != 0) {
            mediaEngine.setKaraokeLoopcount(cycle);
        } else {
            Log.w(TAG, "AudioService startAudioMixing cycle num may error: "
                    + cycle + " use default 1");
        }
    }

    @Override
    public void stopAudioMixing() {
        mediaEngine.stopKaraoke();
    }

    @Override
    public void pauseAudioMixing() {
        mediaEngine.pauseKaraoke();
    }

    @Override
    public void resumeAudioMixing() {
        mediaEngine.resumeKaraoke();
    }

    @Override
    public void adjustAudioMixingVolume(int volume) {
        mediaEngine.setKaraokeVolume(volume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int volume) {
        mediaEngine.setKaraokePlayoutVolume(volume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int volume) {
        mediaEngine.setKaraokeMixsendVolume(volume);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return mediaEngine.getKaraokePlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration() {
        return mediaEngine.getKaraokeFileDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return mediaEngine.getKaraokeCurrentPlayPosition();
    }

    @Override
    public int setAudioMixingPosition(int milli) {
        return mediaEngine.setKaraokeCurrentPlayPosition(milli);
    }

    @Override
    public int setAudioProfile(int profile, int scenario) {
        this.audioProfile = profile;
        this.audioScenario = scenario;
        XlogFacade.info(TAG, "setAudioProfile mAudioProfile: " + audioProfile
                + ",mAudioScenario: " + audioScenario);
        mediaEngine.pollyMedia_setAudioProfile(audioProfile, audioScenario, true);
        return 0;
    }

    @Override
    public void setUserCallMode(boolean useCall) {
        mediaEngine.setIsUseCallMode(useCall);
    }

    @Override
    public boolean isUseCommunicationMode() {
        return mediaEngine.isUseCommunicationMode();
    }

    @Override
    public void adjustRecordingSignalVolume(int volume) {
        volume = Math.min(400,
                Math.max(0, volume));
        mediaEngine.setMicVolume(volume);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        // Same 0 to 400 clamp as the recording volume, applied here to the engine's playback
        // level.
        volume = Math.min(400,
                Math.max(0, volume));
        mediaEngine.setVolLevel(volume);
    }

    @Override
    public void enableLocalAudio(boolean enabled) {
        XlogFacade.info(TAG, "AudioService enableLocalAudio enabled -> "
                + enabled);
        if (enabled) {
            mediaEngine.startRecord();
        } else {
            mediaEngine.stopRecord();
        }
    }

    @Override
    public void muteLocalAudioStream(boolean muted) {
        XlogFacade.info(TAG, "AudioService muteLocalAudioStream muted -> " + muted);
        mediaEngine.muteMe(muted);
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean muted) {
        XlogFacade.info(TAG, "AudioService muteAllRemoteAudioStreams muted -> "
                + muted);
        mediaEngine.muteAllRemoteAudioStreams(muted);
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean muted) {
        XlogFacade.info(TAG, "AudioService muteRemoteAudioStream uid -> "
                + uid + ", muted -> " + muted);
        mediaEngine.muteRemoteAudioStream(uid, muted);
    }

    @Override
    public void setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        XlogFacade.info(TAG, "AudioService setDefaultMuteAllRemoteAudioStreams muted -> "
                + muted);
        mediaEngine.setDefaultMuteAllRemoteAudioStreams(muted);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enabled) {
        XlogFacade.info(TAG, "enableLocalAudioPlayer -> " + enabled);
        localPlayerEnabled = enabled;
        mediaEngine.mutePlayer(!enabled);
    }

    @Override
    public void setEnableSpeakerphone(boolean enabled) {

    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return false;
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        // Returns the engine's result unchanged.
        return this.mediaEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        synchronized (audioConfigs) {
            audioConfigs.clear();
            audioConfigs.putAll(configs);
        }
    }

    @Override
    public void applyAudioConfigs(Map<Integer, Integer> configs) {
        audioConfigs.putAll(configs);
    }

    /**
     * Any non-zero local level counts as speaking. The remote callback replaces speakerUids with
     * the first size entries of its array. Both paths rebuild the combined list through
     * notifySpeakers.
     */
    public final void registerSpeakerListeners() {
        mediaEngine.setLocalSpeakChangeListener(level -> {
            boolean nowSpeaking = level != 0;
            speaking = nowSpeaking;
            notifySpeakers();
        });

        mediaEngine.setOnSpeakerChangeListener((uids, size) -> {
            speakerUids.clear();
            for (int i = 0; i < size; ++i) {
                speakerUids.add(uids[i]);
            }
            notifySpeakers();
        });
    }

    @Override
    public void startRecording() {
        mediaEngine.startRecord();
    }

    @Override
    public void stopRecording() {
        mediaEngine.stopRecord();
    }

    @Override
    public String getSdkVersion() {
        StringBuilder info = new StringBuilder();
        StringBuilder config = new StringBuilder();
        if (!audioConfigs.isEmpty()) {
            config.append("MediaConfig: ");
            for (Map.Entry<Integer, Integer> entry : audioConfigs.entrySet()) {
                config.append(entry.getKey()).append("-").append(entry.getValue()).append("  ");
            }
            config.append("\n");
        }
        info.append("----------Audio statistics----------\n")
                .append("AudioDataFlow: ")
                .append("read ").append(mediaEngine.getBytesReadPerSecond() * 8).append(" bps, ")
                .append("write : ").append(mediaEngine.getBytesWritePerSecond() * 8).append(" bps\n")
                .append("rttP2P: ").append(mediaEngine.getRTT()).append(", rttMs: ")
                .append(mediaEngine.getRTTMS()).append(", ")
                .append("missingRate: ").append(mediaEngine.getMissingRate()).append("\n")
                .append("readBytes: ").append(mediaEngine.getTotalBytesRead())
                .append(", writeBytes: ").append(mediaEngine.getTotalBytesWrite()).append("\n")
                .append("RTTRS: ").append(mediaEngine.getRTTRS()).append("\n")
                .append(config.toString()).append("\n");
        return info.toString();
    }

    @Override
    public Map<String, Object> getStats() {
        // Gives the same engine figures as getSdkVersion but as a map, with rates again converted
        // to bits per second.
        Map<String, Object> map = new HashMap<>();
        map.put("audioReadBps", mediaEngine.getBytesReadPerSecond() * 8);
        map.put("audioWriteBps", mediaEngine.getBytesWritePerSecond() * 8);
        map.put("audioRTTP2P", mediaEngine.getRTT());
        map.put("audioRTTMS", mediaEngine.getRTTMS());
        map.put("audioRTTRS", mediaEngine.getRTTRS());
        map.put("audioMissingRate", mediaEngine.getMissingRate());
        map.put("audioReadBytes", mediaEngine.getTotalBytesRead());
        map.put("audioWriteBytes", mediaEngine.getTotalBytesWrite());
        return map;
    }

    @Override
    public void setAudioQuality(int quality) {
        mediaEngine.setAudioQuality(quality);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        mediaEngine.pollyMedia_enableInEarMonitoring(enabled);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        mediaEngine.pollyMedia_setInEarMonitoringVolume(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int min, int max) {
        mediaEngine.pollyMedia_setInEarMonitoringVolumeRange(min, max);
    }

    @Override
    public int setLocalVoiceChanger(int type) {
        // The voice changer and the other voice effect calls below go through the cross-platform
        // API singleton rather than mediaEngine, and return its result code.
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceChanger(type);
    }

    @Override
    public int setLocalVoiceReverbPreset(int type) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverbPreset(type);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int type) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualizerPreset(type);
    }

    @Override
    public int setLocalVoicePitch(double voicePitch) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoicePitch(voicePitch);
    }

    @Override
    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualization(bandFrequency, bandGain);
    }

    @Override
    public int setLocalVoiceReverb(int reverbKey, int value) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverb(reverbKey, value);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        return MediaCrossPlatformApi.instance().pollysdkSetAudioMixingPitch(pitch);
    }

    @Override
    public double getEffectsVolume() {
        return mediaEngine.pollyMedia_getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double pan) {
        return mediaEngine.pollyMedia_setEffectsVolume(pan);
    }

    @Override
    public int setVolumeOfEffect(int id, double pan) {
        return mediaEngine.pollyMedia_setVolumeOfEffect(id, pan);
    }

    @Override
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, boolean startPos) {
        // Installs the effect status listener before the first play, so state changes for this
        // sound id reach the app.
        ensureEffectListener();
        return mediaEngine.pollyMedia_playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish, startPos);
    }

    @Override
    public int stopEffect(int soundId) {
        return mediaEngine.pollyMedia_stopEffect(soundId);
    }

    @Override
    public int stopAllEffects() {
        return mediaEngine.pollyMedia_stopAllEffects();
    }

    @Override
    public int preloadEffect(int soundId, String filePath) {
        // Preloading also installs the effect listener, so a later play of a preloaded sound is
        // reported as well.
        ensureEffectListener();
        return mediaEngine.pollyMedia_preloadEffect(soundId, filePath);
    }

    @Override
    public int unloadEffect(int soundId) {
        return mediaEngine.pollyMedia_unloadEffect(soundId);
    }

    @Override
    public int pauseEffect(int soundId) {
        return mediaEngine.pollyMedia_pauseEffect(soundId);
    }

    @Override
    public int pauseAllEffects() {
        return mediaEngine.pollyMedia_pauseAllEffects();
    }

    @Override
    public int resumeEffect(int soundId) {
        return mediaEngine.pollyMedia_resumeEffect(soundId);
    }

    @Override
    public int resumeAllEffects() {
        return mediaEngine.pollyMedia_resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int soundId) {
        return mediaEngine.pollyMedia_getEffectFileDuration(soundId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int soundId) {
        return mediaEngine.pollyMedia_getCurrentEffectFilePlayPosition(soundId);
    }

    @Override
    public int setCurrentEffectFilePlayPosition(int soundId, int pos) {
        return mediaEngine.pollyMedia_setCurrentEffectFilePlayPosition(soundId, pos);
    }

    @Override
    public boolean isInBackground() {
        // Returns the cross-platform API's in-channel flag.
        return MediaCrossPlatformApi.instance().inChannel();
    }

    /**
     * Always the multi-conference app type; it is used both when the engine is built and when
     * resume sets the app type.
     */
    public final AppType getAppType() {
        return AppType.MultiConference;
    }

    /**
     * Registered in resume; it passes local send statistics straight to the app callback.
     */
    public OnLocalAudioStatsListener localAudioStatsListener = new OnLocalAudioStatsListener() {
        @Override
        public void onLocalAudioStats(LocalAudioStats localAudioStats) {
            avContext.getAVEngineCallback().onLocalAudioStats(localAudioStats);
        }
    };

    /**
     * Registered in resume; it passes room receive statistics straight to the app callback.
     */
    public OnAudioStatsListener audioStatsListener = new OnAudioStatsListener() {
        @Override
        public void onAudioRoomStats(AudioStats audioStats) {
            avContext.getAVEngineCallback().onAudioRoomStats(audioStats);
        }
    };

    /**
     * Installs the karaoke listener only when the flag is clear, so repeated mixing calls do not
     * replace it. pause removes it, and both pause and resume clear the flag.
     */
    public final void ensureKaraokeListener() {
        if (!karaokeListenerSet) {
            mediaEngine.setKaraokePlayerStatusListener(((filePath, errCode) -> {
                avContext.getAVEngineCallback().onAudioMixingStateChanged(filePath, errCode);
            }));
            karaokeListenerSet = true;
        }
    }

    /**
     * Same once-only pattern as ensureKaraokeListener, for effect-file status changes keyed by
     * sound id.
     */
    public final void ensureEffectListener() {
        if (!effectListenerSet) {
            mediaEngine.setAudioEffectFilePlayerStatusListener((soundId, filePath, errCode) -> {
                avContext.getAVEngineCallback().onAudioEffectStateChange(soundId, filePath, errCode);
            });
            effectListenerSet = true;
        }
    }

    /**
     * Builds the combined speaker array. With speaking true and speakerUids {11, 22}, it sends
     * three entries: startTimeMs first, then 11 and 22 in set order. With no speakers at all, it
     * sends null instead of an empty array.
     */
    public final void notifySpeakers() {
        int speakersNum = (speaking ? 1 : 0) +
                speakerUids.size();
        if (speakersNum <= 0) {//no speaker
            avContext.getAVEngineCallback().onSpeakerChange(null);
            return;
        }
        int pos = 0;
        long[] speakersUid = new long[speakersNum];
        if (speaking) {
            speakersUid[pos++] = joinConfig.startTimeMs;
        }
        for (long uid : speakerUids) {
            speakersUid[pos++] = uid;
        }
        avContext.getAVEngineCallback().onSpeakerChange(speakersUid);
    }

    /**
     * Prepares the engine from the join response, passing half the measured rtt (120 becomes 60),
     * then loads the proxy list as network operation 305, sets the live policy and connects. It
     * returns true only if every call finishes without throwing; an exception is logged and false
     * is returned, which keeps started false.
     */
    public final boolean prepareAndConnect(ChannelJoinInfo channelJoinInfo) {
        boolean result = false;
        final SdkJoinChannelRes msInfo = channelJoinInfo.msInfo;
        try {
            XlogFacade.info(TAG, "AudioService prepare info " + channelJoinInfo.toString());
            mediaEngine.prepare(msInfo.uid, channelJoinInfo.sid, 0, 0L, msInfo.cookie,
                    msInfo.sidTimestamp, msInfo.timestamp, channelJoinInfo.rtt / 2,
                    msInfo.reserved3, 220090707,
                    channelJoinInfo.token, "1.7.0.2".getBytes(),
                    Build.MODEL.getBytes(), MediaUtil.getDeviceFingerprint().getBytes());
            List<IPInfo> ipInfos = EntityTransverter.toIpInfoList(
                    msInfo.mediaProxyInfo);
            mediaEngine.networkOP(305, ipInfos,
                    channelJoinInfo.sid, 0);
            mediaEngine.enableMultiConferenceLivePolicy(!joinConfig.isSpeakerOn());
            mediaEngine.connect();
            result = true;
            XlogFacade.info(TAG, "AudioService firstJoin msInfo=" + msInfo);
        } catch (Exception e) {
            XlogFacade.info(TAG, "AudioService Exception" + e.toString());
        } finally {
            return result;
        }
    }

    /**
     * Skips prepare and connect and joins the new sid directly with the response's timestamp,
     * proxies and token, after setting the network type to 1. It returns false if any step throws.
     */
    public final boolean rejoinChannel(ChannelJoinInfo channelJoinInfo) {
        boolean result = false;
        long sid = channelJoinInfo.sid;
        byte[] sign = channelJoinInfo.token;
        final SdkJoinChannelRes msInfo = channelJoinInfo.msInfo;
        try {
            List<IPInfo> mediaProxyList = EntityTransverter.toIpInfoList(
                    msInfo.mediaProxyInfo);
            mediaEngine.updatePeersNetworkType(1, 5);
            mediaEngine.joinChannel(sid, 0, 0L,
                    msInfo.timestamp, mediaProxyList, sign, 0);
            result = true;
            XlogFacade.info(TAG, "AudioService reJoin msInfo=" + msInfo);
        } catch (Exception e) {
            Log.w(TAG, "AudioService reJoin failed", e);
        } finally {
            return result;
        }
    }

    /**
     * 901 sets state 2. 903 sets 3 when the state was 2 or 4, and 1 otherwise. 904 sets 4. For
     * example, starting from 0: 903 gives 1, 901 gives 2, then 903 gives 3. Any other status
     * leaves the state alone and returns false. Each accepted status sends SDK event 19 with the
     * new state.
     */
    public final boolean updateConnectState(int status) {
        boolean mediaStat = true;
        switch (status) {
            case 901:
                msConnectState = 2;
                break;
            case 903:
                if (msConnectState == 2 || msConnectState == 4) {
                    msConnectState = 3;
                } else {
                    msConnectState = 1;
                }
                break;
            case 904:
                msConnectState = 4;
                break;
            default:
                mediaStat = false;
                break;
        }
        if (mediaStat) {
            IStatisticsManager statisticsManager = avContext.getStatisticsManager();
            BaseEvent event = new SDKEvent(19);
            event.put("stat", Integer.valueOf(msConnectState));
            statisticsManager.notifyEvent(event);
        }
        return mediaStat;
    }

    /**
     * Both transcoding callbacks are posted to the media handler before reaching the app callback.
     */
    public LiveTranscodingCallback liveTranscodingCallback = new LiveTranscodingCallback() {

        @Override
        public void onLiveTranscodingStateChanged(final KAudioSdkRtmpStreamStateInfo info) {
            SdkHandlers.getMediaHandler().post(() -> avContext.getAVEngineCallback()
                    .onRtmpStreamingStateChanged(info.getRtmpUrl(), info.getState(),
                            info.getErrCode()));
        }

        @Override
        public void onLiveTranscodingInfoUpdated() {
            SdkHandlers.getMediaHandler().post(() -> avContext.getAVEngineCallback().onTranscodingUpdated());
        }
    };

    /**
     * Both mic seat callbacks are posted to the media handler. The handlers look up the channel
     * name by sid and convert the seats before calling the mic connector.
     */
    public OnMsMicSeatChangeListener micSeatChangeListener = new OnMsMicSeatChangeListener() {
        @Override
        public void onMicSeatsUpdate(final MsMicSeats micSeats) {
            SdkHandlers.getMediaHandler().post(() -> handleMicSeats(micSeats));
        }

        @Override
        public void onEnableMicRes(final MsEnableMicRes res) {
            SdkHandlers.getMediaHandler().post(() -> handleEnableMicRes(res));
        }

        private void handleEnableMicRes(MsEnableMicRes res) {
            XlogFacade.info(TAG, "onEnableMicRes  res = [" + res + "] ");
            String channelName = avContext.getUserMicConnector().getNowChannelNameBySid(res.getSid());
            avContext.getUserMicConnector().onSendClientRoleResult(2, res.getSid(), res.getSeqId(), res.getResCode(),
                    res.getOrderVersion(), aguroToOpensdkMicSeat(channelName, res.getSid(), res.getMicSeats()));
        }

        private void handleMicSeats(MsMicSeats micSeats) {
            XlogFacade.info(TAG, "onMicSeatsUpdate  micSeats = [" + micSeats + "] ");
            String channelName = avContext.getUserMicConnector().getNowChannelNameBySid(micSeats.getSid());
            avContext.getUserMicConnector().onMicStatusUpdate(2, micSeats.getSid(), micSeats.getVersion(), aguroToOpensdkMicSeat(channelName, micSeats.getSid(), micSeats.getMicSeats()));
        }

        // Builds one ChannelMicUser per seat, keyed by uid; if two seats share a uid, the later
        // one in the list replaces the earlier. An empty list gives an empty map.
        private HashMap<Long, ChannelMicUser> aguroToOpensdkMicSeat(String channelName, long sid, List<MsMicSeat> micSeats) {
            HashMap<Long, ChannelMicUser> result = new HashMap<>();
            for (MsMicSeat seat : micSeats) {
                ChannelMicUser user = new ChannelMicUser(channelName, sid, seat.getUid(), seat.getMicNum(), seat.getVideoMuted(), seat.getAudioMuted(), seat.getTimestamp(), seat.getExtraInfo());
                result.put(user.uid, user);
            }
            return result;
        }
    };


    /**
     * Relays engine volume reports to the app callback; totalVolume is not passed on.
     */
    public class AudioVolumeListenerAdapter implements YYMedia.onAudioVolumeInfoListener {
        public final AudioServiceImpl owner = AudioServiceImpl.this;

        @Override
        public void onAudioVolumeIndication(long[] uids, int[] volumes, int[] vadInfo, String[] kswords, int totalVolume, int error) {
            owner.avContext.getAVEngineCallback().onAudioVolumeIndication(uids, volumes, vadInfo, kswords, error);
        }

        @Override
        public void onActiveSpeaker(long uid) {
            owner.avContext.getAVEngineCallback().onActiveSpeaker(uid);
        }
    }

    /**
     * Stays null until the first enableAudioVolumeIndication, which is how that method knows to
     * register it only once.
     */
    public AudioVolumeListenerAdapter volumeListener = null;

    /**
     * Forwards record, playback and effect-file frames to the app observer, and only while that
     * observer is non-null.
     */
    public class AudioFrameListenerAdapter implements YYMedia.onAudioFrameListener {
        public IAudioFrameObserver observer = null;

        public AudioFrameListenerAdapter(IAudioFrameObserver Observer) {
            super();
            observer = Observer;
        }

        @Override
        public void onRecordFrame(byte[] audioFrame, int size, int offset, int samplerate, int channel) {
            if (observer != null) {
                observer.onRecordFrame(audioFrame, size, offset, samplerate, channel);
            }
        }

        @Override
        public void onPlaybackFrame(byte[] audioFrame, int size, int offset, int samplerate, int channel) {
            if (observer != null) {
                observer.onPlaybackFrame(audioFrame, size, offset, samplerate, channel);
            }
        }

        @Override
        public void onEffectFileFrame(byte[] audioFrame, int size, int offset, int samplerate, int channel) {
            if (observer != null) {
                observer.onEffectFileFrame(audioFrame, size, offset, samplerate, channel);
            }
        }
    }

    /**
     * Holds the app callback through a weak reference, so the engine's wrapper does not keep it
     * alive; once it has been collected, incoming side info is dropped.
     */
    public class MediaSideCallbackWrapper implements YYMedia.IMediaSideCallback {
        public WeakReference<BigoMediaSideCallback> callbackRef = null;

        public MediaSideCallbackWrapper(BigoMediaSideCallback callback) {
            super();
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void onRecvMediaSideInfo(long uid, ByteBuffer buf, int len) {
            if (callbackRef.get() != null) {
                callbackRef.get().onRecvMediaSideInfo(uid, buf, len);
            }
        }
    }
}
