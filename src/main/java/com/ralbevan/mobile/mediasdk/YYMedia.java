/*
 * Wraps a native media engine and Android audio routing behind one object that an app creates with
 * a Context and app type. bind() runs createSdk, which fills SdkEnvironment, SdkConfig,
 * AudioParams and LorlaTorData, builds an AudioDeviceManager with its headset receiver and initial
 * route, and only then creates YYMediaInterface; after that it binds YYMediaService, and the
 * connection callback passes the service to the interface before notifying the caller's listener.
 * Most public methods pass through checkSdkCreated and then forward to mMediaInterface, mADM or
 * mMessageHandler, so before bind or after release they do nothing and return 0, false, -1 or null
 * (in debug mode the check throws instead). Much of the state is static and shared:
 * AudioDeviceManager's controllers, SdkConfig, SdkEnvironment and Counter. release() tears all of
 * it down and unbinds, while releaseForResident() only resets per-call flags and keeps the engine
 * and binding alive.
 */
package com.ralbevan.mobile.mediasdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Pair;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.LorlaTorData;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.MicconnectMode;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.SessionType;

import app.audio2.AudioDeviceManager;
import app.audio2.AudioFocusManager;
import app.audio2.AudioHeadsetDetector;
import app.audio2.AudioSettings;
import app.audio2.AudioVolumeController;
import app.audio2.BluetoothConfig;
import app.audio2.BluetoothController;
import app.audio2.MediaUtil;
import app.audio.play.AudioPlayConfig;
import app.media.sdk.audio.record.AudioRecordConfig;
import app.log2.Counter;
import app.log2.Logger;
import app.media.util.SdkConfig;
import app.media.util.SystemUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most fields are public and are also written directly by the methods below, so a value set before
 * bind (role, caller flag, live-host flag, profile) is kept and pushed into the engine later by
 * whichever method reads it.
 */
public class YYMedia
{

  /**
   * Passed to the native layer through yymedia_set_build_info in createSdk and written to the log
   * there, together with getVersionCode and getVersionTag.
   */
  public static String getVersion()
  {
    return "1.0.47";
  }

  public static int getVersionCode()
  {
    return 5055;
  }

  public static String getVersionTag()
  {
    return "release-build";
  }
  /**
   * Called from serviceBound only after onServiceConnected delivers a YYMediaService.LocalBinder,
   * and only if bind() stored a listener that release() has not cleared since.
   */
  public static interface OnMediaServiceBoundListener
  {
    public void onMediaServiceBound();
  }

  public static final String TAG = "YYMedia";

  public Context mContext = null;
  public AppType mAppType = AppType.Unknown;
  public AppSubType mAppSubType = AppSubType.Unknown;
  // AudioProfileType.AUDIO_PROFILE_DEFAULT
  public int mAudioProfile = 0;
  // AudioScenarioType.AUDIO_SCENARIO_DEFAULT
  public int mAudioScenario = 0;
  /**
   * Set by pollyMedia_setAudioProfile and read by updateCommunicationMode for scenarios 0, 2 and
   * 4, where the player role then decides call mode.
   */
  public boolean mIsLiveMode = false;

  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; checkService and IsServiceOK
   * require it to be non-null together with mIsBound.
   */
  public YYMediaService mServiceImpl = null;
  /**
   * Created as the last step of createSdk and set to null in releaseSdk. sendMediaSideInfo and
   * setMediaSideCallback use it without the creation check, so they need createSdk to have run
   * first.
   */
  public volatile YYMediaInterface mMediaInterface = null;
  /**
   * Owned by this object between createSdk and releaseSdk; createSdk also publishes it as
   * AudioDeviceManager.instance, which setPlayerRole reads without the creation check.
   */
  public AudioDeviceManager mADM = null;
  /**
   * Built in createSdk before the interface and handed to its constructor, so listeners registered
   * here receive the engine's callbacks; releaseSdk shuts it down and sets it to null.
   */
  public MediaMessageHandler mMessageHandler = null;

  /**
   * The single gate for checkSdkCreated: true from the end of createSdk until releaseSdk, and left
   * unchanged by releaseSdkForResident.
   */
  public boolean mIsSdkCreated = false;
  /**
   * Kept even while the sdk is not created, because createSdk pushes it to the interface right
   * after onCreate.
   */
  public boolean mIsLiveVideoHost = false;
  /**
   * Only stopPlayRingtone reads it, to decide whether to drop the ringtone completion listener.
   */
  public boolean mEnableResident = false;
  /**
   * Computed by updateCommunicationMode and cleared by stopRecord, so each recording session
   * begins with call mode off until the mode is evaluated again.
   */
  public boolean mIsUseCallMode = false;

  public int mSeatUidCount=0; // num of seat up uid
  /**
   * Stored before the creation check in setIsCaller, so it survives a call made before bind;
   * setCallAccepted reads it and releaseSdkForResident clears it.
   */
  public boolean mIsCaller = false;
  
  /**
   * Set by bind and cleared at the start of release, so a service connection that arrives after
   * release skips onBoundSdk and notifies no one.
   */
  public OnMediaServiceBoundListener mListener = null;
  
  public MediaCrossPlatformApi mMediaCrossPlatformApi = MediaCrossPlatformApi.instance();

  /**
   * Set by enableVoipCall whether or not the sdk exists; when true, setCallAccepted does not send
   * the callee-answered notice.
   */
  public boolean mIsVoipCall = false;
  public AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);
  /**
   * setPlayerRole compares this with mCurPlayerRole to choose a join tone and then copies the
   * current role here; releaseSdkForResident resets it to Unknown.
   */
  public PlayerRole mLastPlayerRole = PlayerRole.Unknown;
  public PlayerRole mCurPlayerRole = PlayerRole.Unknown;
  public OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;
  
  /**
   * Goes straight to the MediaCrossPlatformApi singleton with no creation check, so it may be
   * called before bind.
   */
  public void setJoinChannelTs(long jointChannelTs) {
    MediaCrossPlatformApi.instance().setPKChannelTs(jointChannelTs);
  }

  public Context context()
  {
    return mContext;
  }

  /**
   * Only stores the context and app type; nothing is usable until bind() has created the sdk.
   */
  public YYMedia(Context ctx,  AppType appType)
  {
    mContext = ctx;
    mAppType = appType;
  }
  
  /**
   * A static native call with no creation check, so the proxy can be set before bind. The address
   * is passed as an int and the port as a short.
   */
  public void setProxy(boolean enable, int proxyIp, short proxyPort)
  {
    Logger.logInfo(TAG, "[YYMediaAPI]setProxy enable=" + enable + " proxyIp=" + proxyIp + " proxyPort=" + proxyPort);
    YYMediaJniProxy.yymedia_set_proxy_info(enable, proxyIp, proxyPort);
  }
  
  public void setProxyAuth(boolean enable, String username, String password)
  {
    Logger.logInfo(TAG, "[YYMediaAPI]setProxyAuth enable=" + enable);
    YYMediaJniProxy.yymedia_set_proxy_auth_name(enable, username, password);
  }
  
  public void setAppId(int appId)
  {
    if (checkSdkCreated())
    {
      mMediaInterface.setAppId(appId);
    }
  }

  /**
   * The field is set first so the role is kept even when the sdk is not created. As caller, the
   * device manager re-evaluates the speaker route at once instead of waiting for the peer to
   * accept.
   */
  public void setIsCaller(boolean isCaller) {
    Logger.logDebug(TAG, "[YYMediaAPI]:setIsCaller = " + isCaller);
    mIsCaller = isCaller;
    if (checkSdkCreated()) {
      mMediaInterface.setIsCaller(isCaller);
      mADM.caller = isCaller;
      if (isCaller) {
        Logger.logVerbose("AudioDeviceManager", "As a caller, call changeSpeakerType() while waiting for peer to accept call");
        mADM.changeSpeakerType();
      }
    }
  }

  /**
   * The group-call flag reaches both the engine and mADM; setKaraokeHost and setKaraokeAudience
   * act only while mADM.groupCall is true.
   */
  public void setIsGroupCall(boolean enable) {
    Logger.logDebug(TAG, "[YYMediaAPI]:setIsGroupCall = " + enable);
    if (checkSdkCreated()) {
      mMediaInterface.setIsGroupCall(enable);
      Logger.logDebug("AudioDeviceManager", "setIsGroupCall " + enable);
      mADM.groupCall = enable;
    }
  }

  /**
   * createSdk runs synchronously, while the service binding completes later on the listener. The
   * binding is started even when createSdk returns false, and the returned value is the result of
   * YYMediaInterface.onCreate, or true when the sdk already existed.
   */
  public boolean bind(OnMediaServiceBoundListener listener)
  {
    mListener = listener;
    boolean b = createSdk();
    if (b) {
      // Model and brand are lowercased before they reach the cross-platform layer, so any
      // comparison there sees lowercase text.
      MediaCrossPlatformApi.instance().setAndroidDeviceInfo(Build.MODEL.toLowerCase(), Build.BRAND.toLowerCase());
    }
    
    doBindService();
    return b;
  }
  
  /**
   * Same test as checkService, but without the error log.
   */
  public boolean IsServiceOK()
  {
    if (!mIsBound || mServiceImpl == null)
    {
      return false;
    }
    return true;
  }

  public void setChannelExtraData(String userIds, String data)
  {
    if (checkSdkCreated())
    {
      mMediaInterface.setChannelExtraData(userIds, data);
    }
  }

  /**
   * The network type is read from the context at call time and narrowed to a byte before it is
   * passed with the other arguments.
   */
  public void prepare(long sid, long me, int rid, long topsid, byte[] channelKey, long tick, long prepareNumber, int provider, byte operator, int nonBlockingTimeout, byte[] pcstatParameter, byte[] feconTimestamp, byte[] peerInfo, byte[] piprAddr)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]prepare:" + sid + "," + me);
    if (checkSdkCreated())
    {
      mMediaInterface.prepare(sid, me, rid, topsid, channelKey, tick, prepareNumber, provider, operator, nonBlockingTimeout, (byte)SystemUtils.getNetworkType(mContext), pcstatParameter, feconTimestamp, peerInfo, piprAddr);
    }
  }

  /**
   * The first connect after creation starts the device monitor thread and builds the Bluetooth
   * controller around that same thread; later calls find monitorThread set and go straight to the
   * native connect.
   */
  public void connect()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]connect");
    if (checkSdkCreated())
    {
      if (mADM.monitorThread == null)
      {
        // DeviceMonitorThread is an inner class, so it must be created through the mADM instance
        // whose state it watches.
        AudioDeviceManager.DeviceMonitorThread monitorThread = mADM.new DeviceMonitorThread();
        Thread thread = monitorThread;
        mADM.monitorThread = monitorThread;
        if (mADM.bluetoothController == null)
        {
          mADM.bluetoothController = new BluetoothController(mADM.context, thread);
        }
        // An exception from start() is ignored so the native connect below still runs.
        try
        {
          thread.start();
        }
        catch (Exception e)
        {
        }
      }
      mMediaInterface.connect();
    }
  }

  /**
   * ipAddresses must be non-null because its size is logged before the creation check.
   */
  public void networkOP(int op, List<IPInfo> ipAddresses, long sid, int token)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]networkOP:" + op + ",msList:" + ipAddresses.size() + ",sid:" + sid);
    if (checkSdkCreated())
    {
      mMediaInterface.networkOP(op, ipAddresses, sid, token);
    }
  }

  public void disconnect()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]disconnect");
    if (checkSdkCreated())
    {
      mMediaInterface.disconnect();
    }
  }

  /**
   * The monitor thread is stopped before the native resident disconnect.
   */
  public void disconnectForResident()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]releaseAll");
    if (checkSdkCreated())
    {
      mADM.stopMonitorThread();
      mMediaInterface.disconnectForResident();
    }
  }

  public void joinChannel(long sid, int channelId, long fakeUid, int token, List<IPInfo> msList, byte[] msSession, int mediaType)
  {
    Logger.logDebug(TAG, "[YYMediaAPI] markJoinChannel");
    if (checkSdkCreated())
    {
      mMediaInterface.joinChannel(sid, channelId, fakeUid, token, msList, msSession, mediaType);
    }
  }

  public void leaveChannel()
  {
    Logger.logDebug(TAG, "[YYMediaAPI] markLeaveChannel");
    if (checkSdkCreated())
    {
      mMediaInterface.leaveChannel();
    }
  }

  public void joinPkChannel(long pksid, long fakeUid, int token, byte[] channelKey, int rid, List<IPInfo> msList, byte[] msSession, int mediaType)
  {
    Logger.logDebug(TAG, "[YYMediaAPI] joinPkChannel");
    if (checkSdkCreated())
    {
      mMediaInterface.joinPkChannel(pksid, fakeUid, token, channelKey, rid, msList, msSession, mediaType);
    }
  }

  public void leavePkChannel(long pkSid)
  {
    Logger.logDebug(TAG, "[YYMediaAPI] leavePkChannel");
    if (checkSdkCreated())
    {
      mMediaInterface.leavePkChannel(pkSid);
    }
  }

  /**
   * Copies exactly the buffer's remaining bytes and moves its position to the limit; for example,
   * position 4 and limit 20 give a 16-byte array and leave position at 20. No creation check is
   * made here.
   */
  public void sendMediaSideInfo(ByteBuffer buf) {
    byte[] data = new byte[buf.remaining()];
    buf.get(data, 0, data.length);
    mMediaInterface.sendMediaSideInfo(data);
  }

  /**
   * The Java callback is stored in the handler before the engine is told to start delivering side
   * info, so the first callback already has a target.
   */
  public void setMediaSideCallback(IMediaSideCallback callback) {
    mMessageHandler.setMediaSideCallback(callback);
    mMediaInterface.setMediaSideCallback();
  }

  public void startMedia()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]startMedia");
    if (checkSdkCreated())
    {
      mMediaInterface.startMedia();
    }
  }

  /**
   * Karaoke is stopped before media. Counter.count and SdkEnvironment are reset even when the sdk
   * is not created.
   */
  public void stopMedia()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]stopMedia");
    if (checkSdkCreated())
    {
      mMediaInterface.stopKaraoke();
      mMediaInterface.stopMedia();
    }
    Counter.count = 0;
    SdkEnvironment.reset();
  }

  /**
   * Same as stopMedia except that SdkEnvironment is kept, so environment settings survive between
   * resident calls.
   */
  public void stopMediaForResident()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]stopMedia");
    if (checkSdkCreated())
    {
      mMediaInterface.stopKaraoke();
      mMediaInterface.stopMedia();
    }
    Counter.count = 0;
  }

  /**
   * Needs the service connection, not just sdk creation; before onServiceConnected it only logs an
   * error.
   */
  public void startServiceForeground(int id, Notification notification)
  {

    Logger.logDebug(TAG, "[YYMediaAPI]startServiceForeground");
    if (checkService())
    {
      mServiceImpl.startServiceForeground(id, notification);
    }
  }

  public void stopServiceForeground()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]stopServiceForeground");
    if (checkService())
    {
      mServiceImpl.stopServiceForeground();
    }
  }

  public int getVoiceBrokenTime()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getVoiceBrokenTime();
    }
    else
    {
      return 0;
    }
  }

  public int getVoiceBrokenCount()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getVoiceBrokenCount();
    }
    else
    {
      return 0;
    }
  }

  public void startRecord()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]startRecord");
    if (checkSdkCreated())
    {
      mMediaInterface.startRecord();
    }
  }

  /**
   * Clearing mIsUseCallMode here means the next updateCommunicationMode decides call mode from
   * scratch.
   */
  public void stopRecord()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]stopRecord");
    if (checkSdkCreated()) {
      mIsUseCallMode = false;
      mMediaInterface.stopRecord();
    }
  }
  
  /**
   * The count argument is what the log labels musicID.
   */
  public void startKaraoke(String path, int count, boolean mixsend)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]startKaraoke filePath" + path + ", musicID=" + count + " mixAndSend=" + mixsend);
    if (checkSdkCreated())
    {
      mMediaInterface.startKaraoke(path, count, mixsend);
    }
  }

  public void stopKaraoke()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]stopKaraoke");
    if (checkSdkCreated())
    {
      mMediaInterface.stopKaraoke();
    }
  }

  public void pauseKaraoke()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]pauseKaraoke");
    if (checkSdkCreated())
    {
      mMediaInterface.pauseKaraoke();
    }
  }

  public void resumeKaraoke()
  {

    Logger.logDebug(TAG, "[YYMediaAPI]resumeKaraoke");
    if (checkSdkCreated())
    {
      mMediaInterface.resumeKaraoke();
    }
  }

  public int getKaraokeFileDuration()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeFileDuration");
    if (checkSdkCreated())
    {
      return mMediaInterface.getKaraokeFileDuration();
    }
    else
    {
      return 0;
    }
  }

  public int getKaraokeCurrentPlayPosition()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeCurrentPlayPosition");
    if (checkSdkCreated())
    {
      return mMediaInterface.getKaraokeCurrentPlayPosition();
    }
    else
    {
      return 0;
    }
  }

  public int setKaraokeCurrentPlayPosition(int position)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeCurrentPlayPosition: " + position);
    if (checkSdkCreated())
    {
      return mMediaInterface.setKaraokeCurrentPlayPosition(position);
    }
    else
    {
      return 0;
    }
  }
  
  public void setKaraokeVolume(int volume)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeVolume:" + volume);
    if (checkSdkCreated())
    {
      mMediaInterface.setKaraokeVolume(volume);
    }
  }
  
  public void setKaraokeTone(int tone) {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeTone");
    if (checkSdkCreated())
    {
      mMediaInterface.setKaraokeTone(tone);
    }
  }
  
  public int getKaraokeTone() {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeTone");
    if (checkSdkCreated())
    {
      return mMediaInterface.getKaraokeTone();
    }
    else
    {
      return 0;
    }
  }
  
  /**
   * Fixed range of -12 to 12 that does not depend on whether the sdk is created.
   */
  public int getKaraokeToneMin() {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeToneMin");
    return -12;
  }
  
  public int getKaraokeToneMax() {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeToneMax");
    return 12;
  }
  
  public void setKaraokeEqualizerPreset(int preset) {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeEqualizerPreset:" + preset);
    if (checkSdkCreated())
    {
      mMediaInterface.setKaraokeEqualizerPreset(preset);
    }
  }
  
  public int getKaraokeEqualizerPreset() {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeEqualizerPreset:"  );
    if (checkSdkCreated()) {
      return mMediaInterface.getKaraokeEqualizerPreset();
    } else {
      return 0;
    }
  }

  /**
   * The logged value is the one returned, 0 when the sdk is not created.
   */
  public int getKaraokeVolume()
  {
    int volume = 0;
    if (checkSdkCreated())
    {
      volume = mMediaInterface.getKaraokeVolume();
    }
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeVolume:" + volume);
    return volume;
  }

  public void setMicVolume(int volume)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setMicVolume:" + volume);
    if (checkSdkCreated())
    {
      mMediaInterface.setMicVolume(volume);
    }
  }

  public int getMicVolume()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getMicVolume");
    if (checkSdkCreated())
    {
      return mMediaInterface.getMicVolume();
    }
    else
    {
      return 0;
    }
  }

  public int getMicMinVolume()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getMicMinVolume");
    if (checkSdkCreated())
    {
      return mMediaInterface.getMicMinVolume();
    }
    else
    {
      return 0;
    }
  }

  public int getMicMaxVolume()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getMicMaxVolume");
    if (checkSdkCreated())
    {
      return mMediaInterface.getMicMaxVolume();
    }
    else
    {
      return 0;
    }
  }

  public int getKaraokeMinVolume()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeMinVolume");
    if (checkSdkCreated())
    {
      return mMediaInterface.getKaraokeMinVolume();
    }
    else
    {
      return 0;
    }
  }

  public int getKaraokeMaxVolume()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeMaxVolume");
    if (checkSdkCreated())
    {
      return mMediaInterface.getKaraokeMaxVolume();
    }
    else
    {
      return 0;
    }
  }

  public static interface onAudioVolumeInfoListener
  {
    /**
     * Arrays are indexed together, one entry per speaker.
     */
    public void onAudioVolumeIndication(long speakers[], int talkTimes[], int timeLens[], String extraDatas[], int totalVolume, int intervalNs);
    public void onActiveSpeaker(long peer);
  }

  public void setAudioVolumeInfoListener(onAudioVolumeInfoListener listener)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setAudioVolumeInfoListener");
    if (checkSdkCreated())
    {
      mMessageHandler.setAudioVolumeInfoListener(listener);
    }
  }


  public void pollyMedia_enableAudioVolumeIndication(int interval, int smooth, boolean report_vad)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]enableAudioVolumeIndication interval:" + interval + ",smooth:" + smooth + ",report_vad:" + report_vad);
    if (checkSdkCreated())
    {
      mMediaInterface.enableAudioVolumeIndication(interval, smooth, report_vad);
    }
  }

  public static interface onAudioFrameListener
  {
    public void onRecordFrame(byte[] data, int length, int samplerate, int channel, int bytes);
    public void onPlaybackFrame(byte[] data, int length, int samplerate, int channel, int bytes);

    public void onEffectFileFrame(byte[] data, int length, int samplerate, int channel, int bytes);
  }

  /**
   * A non-null listener turns native frame delivery on and null turns it off, so clearing the
   * listener also stops the engine from producing frames.
   */
  public void setAudioFrameListener(onAudioFrameListener listener)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setAudioFrameListener");
    if (checkSdkCreated())
    {
      mMessageHandler.setAudioFrameListener(listener);
      if (listener != null) {
        mMediaInterface.setAudioFrameListenerState(true);
      } else {
        mMediaInterface.setAudioFrameListenerState(false);
      }
    }
  }

  /**
   * Always returns 0, whether or not the handle reached the engine.
   */
  public int setNativeAudioFrameListener(long nativeHandle)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setNativeAudioFrameListener");
    if (checkSdkCreated())
    {
       mMediaInterface.setNativeAudioFrameListener(nativeHandle);
    }
    return 0;
  }

  public static interface onKaraokePlayerStatusListener
  {
    public void onAudioMixingStateChanged(int state,int errorCode);
  }

  public void setKaraokePlayerStatusListener(onKaraokePlayerStatusListener listener)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
    if (checkSdkCreated())
    {
      mMessageHandler.setKaraokePlayerStatusListener(listener);
    }
  }
  
  /**
   * Takes effect only in a group call and only when the value changes; otherwise the request is
   * dropped and isKaraokeHost keeps its old value. For example, with groupCall false,
   * setKaraokeHost(true) leaves karaokeHost false.
   */
  public void setKaraokeHost(boolean isKaraokeHost)
  {
    
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeHost:" + isKaraokeHost);
    if (checkSdkCreated())
    {
      Logger.logDebug("AudioDeviceManager", "setIsKaraokeHost " + isKaraokeHost);
      if (mADM.groupCall && isKaraokeHost != mADM.karaokeHost)
      {
        mADM.karaokeHost = isKaraokeHost;
        mADM.changeSpeakerType();
      }
    }
  }
  
  /**
   * Ignored unless in a group call, not the karaoke host, and the value changes, so a host cannot
   * also be marked as audience here.
   */
  public void setKaraokeAudience(boolean isKaraokeAudience)
  {
    
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeAudience:" + isKaraokeAudience);
    if (checkSdkCreated())
    {
      Logger.logDebug("AudioDeviceManager", "setIsKaraokeAudience " + isKaraokeAudience);
      if (mADM.groupCall && !mADM.karaokeHost && isKaraokeAudience != mADM.karaokeAudience)
      {
        mADM.karaokeAudience = isKaraokeAudience;
        mADM.changeSpeakerType();
      }
    }
  }
  
  public boolean isKaraokeHost()
  {
    if (checkSdkCreated())
    {
      return mADM.karaokeHost;
    }
    else
    {
      return false;
    }
  }
  
  public boolean isKaraokeAudience()
  {
    if (checkSdkCreated())
    {
      return mADM.karaokeAudience;
    }
    else
    {
      return false;
    }
  }

  /**
   * Reserved to mean every effect, so it may not be used as the id of a single new effect.
   */
  public static final int EFFECT_ID_ALL = -1;

  /**
   * The id check runs before the creation check, so EFFECT_ID_ALL throws even when the sdk is not
   * created.
   */
  public void addKaraokeSoundEffect(int effectId, String path)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]addKaraokeSoundEffect: " + path);
    if (effectId != EFFECT_ID_ALL)
    {
      if (checkSdkCreated())
      {
        mMediaInterface.addKaraokeSoundEffect(effectId, path);
      }
    }
    else
    {
      throw new IllegalArgumentException("effectId equals to EFFECT_ID_ALL");
    }
  }

  public void stopKaraokeSoundEffect(int effectId)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]stopPlaySoundEffectEffect effectId=" + effectId);
    if (checkSdkCreated())
    {
      mMediaInterface.stopKaraokeSoundEffect(effectId);
    }
  }
  
  public void setKaraokePlayoutVolume(int volume) {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokePlayoutVolume:" + volume);
    if (checkSdkCreated())
    {
      mMediaInterface.setKaraokePlayoutVolume(volume);
    }
  }
  
  public void setKaraokeMixsendVolume(int volume) {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeMixsendVolume:" + volume);
    if (checkSdkCreated())
    {
      mMediaInterface.setKaraokeMixsendVolume(volume);
    }
  }
  
  /**
   * Returns -1 rather than 0 when the sdk is not created, so a caller can tell that apart from a
   * zero volume.
   */
  public int getKaraokePlayoutVolume() {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokePlayoutVolume");
    if (checkSdkCreated()) {
      return mMediaInterface.getKaraokePlayoutVolume();
    }
    return -1;
  }
  
  public int getKaraokeMixsendVolume() {
    Logger.logDebug(TAG, "[YYMediaAPI]getKaraokeMixsendVolume");
    if (checkSdkCreated())
    {
      return mMediaInterface.getKaraokeMixsendVolume();
    }
    return -1;
  }
  
  /**
   * 0 means the count was forwarded and -1 means the sdk is not created; the engine's own result
   * is not returned.
   */
  public int setKaraokeLoopcount(int count)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokeLoopcount:" + count);
    if (checkSdkCreated())
    {
      mMediaInterface.setKaraokeLoopcount(count);
      return 0;
    }
    else
    {
      return -1;
    }
  }
  
  public void playSoundEffectEffect(String path)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]playSoundEffectEffect: " + path);
    if (checkSdkCreated())
    {
      mMediaInterface.playSoundEffectFile(path);
    }
  }
  
  public void stopPlaySoundEffectEffect() {
    Logger.logDebug(TAG, "[YYMediaAPI]stopPlaySoundEffectEffect");
    if (checkSdkCreated())
    {
      mMediaInterface.stopPlaySoundEffectFile();
    }
  }

  public void stopStatistics()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]stopStatistics");
    if (checkSdkCreated())
    {
      mMediaInterface.stopStatistics();
    }
  }

  /**
   * The one-argument form passes true for showView; both forms also tell mADM so routing and mute
   * state follow.
   */
  public void muteMe ( boolean isMute)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]mute me:" + isMute);
    if (checkSdkCreated())
    {
      mMediaInterface.muteMe(isMute, true);
      mADM.muteMe(isMute);
      
    }
  }

  public void muteMe ( boolean isMute, boolean showView)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]mute me:" + isMute + "," + "isSend" + showView);
    if (checkSdkCreated())
    {
      mMediaInterface.muteMe(isMute, showView);
      mADM.muteMe(isMute);
    }
  }
  
  /***
   * 对指定用户静音
   * @param peer  对方用户的uid
   * @param isMute  是否静音
   */
  public void muteRemoteAudioStream ( long peer, boolean isMute)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]muteRemoteAudioStream:" + "uid=" +peer + " muted=" + isMute);
    if (checkSdkCreated())
    {
      mMediaInterface.muteRemoteAudioStream(peer, isMute);
    }
  }
  
  public void muteAllRemoteAudioStreams ( boolean isMute)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]muteAllRemoteAudioStreams:" + "muted=" + isMute);
    if (checkSdkCreated())
    {
      mMediaInterface.muteAllRemoteAudioStreams(isMute);
    }
  }
  
  public void setDefaultMuteAllRemoteAudioStreams ( boolean isMute)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setDefaultMuteAllRemoteAudioStreams:" + "muted" + isMute);
    if (checkSdkCreated())
    {
      mMediaInterface.setDefaultMuteAllRemoteAudioStreams(isMute);
    }
  }
  
  /**
   * 启用、禁用排麦功能
   * @param sid    当前所在房间id
   * @param isEnable Mic的使用状态
   */
  public void enableMic (long sid, boolean isEnable, int chipHint, String options)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]enableMic:" + "sid=" + sid +" enable=" + isEnable + " micNum=" + chipHint);
    if (checkSdkCreated())
    {
      mMediaInterface.enableMic(sid, isEnable, chipHint, options);
    }
  }
  
  /***
   * 主动拉取房间排麦用户列表
   * @param sid   当前所在房间id
   * @param seq   batch sequence
   */
  public void getRoomUserList ( long sid , int seq)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getRoomUserList:" + "sid=" + sid + " batchSeq=" + seq);
    if (checkSdkCreated())
    {
      mMediaInterface.getRoomUserList(sid, seq);
    }
  }
  
  /**
   * The callee-answered notice is sent only when accepting, as caller, when no second call is
   * pending in SdkConfig, and outside VoIP mode; for example, a caller in VoIP mode accepts
   * without sending it.
   */
  public void setCallAccepted(boolean enable) {
    Logger.logDebug(TAG, "[YYMediaAPI]set call accepted:" + enable);
    if (checkSdkCreated()) {
      mMediaInterface.setCallAccepted(enable);
      final boolean isSecondCall =  SdkConfig.getInstance().pending;
      if(enable && mIsCaller  && !isSecondCall && !mIsVoipCall) {
        Logger.logDebug(TAG, "[YYMediaApi] sendCalleeAnswered");
        mMediaInterface.sendCalleeAnswered();
      }
    }
  }

  public void setUidHq(long uid)
  {
    if (checkSdkCreated())
    {
      mMediaInterface.setUidHq(uid);
    }
  }

  public int getCaptureTimestampHq()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getCaptureTimestampHq();
    }
    else
    {
      return 0;
    }
  }

  public int getCurPlayTimestampHq()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getCurPlayTimestampHq();
    }
    else
    {
      return 0;
    }
  }

  public void setOperator( String operatorName, int operatorId)
  {
    Logger.logInfo(TAG, "[YYMediaAPI]setOperator");
    if (checkSdkCreated())
    {
      mMediaInterface.setOperator(operatorName, operatorId);
    }
  }

  public void setCountry(String country)
  {
    Logger.logInfo(TAG, "[YYMediaAPI]setCountry");
    if (checkSdkCreated())
    {
      mMediaInterface.setCountry(country);
    }
  }

  public void setStatId(int statId) {
    Logger.logInfo(TAG, "[YYMediaAPI]setCountry");
    if (checkSdkCreated()) {
      mMediaInterface.setStatId(statId);
    }
  }

  public void setJoinChannelProtocolVersion(int protocolVersion) {
    Logger.logInfo(TAG, "[YYMediaAPI]setJoinChannelProtocolVersion");
    if (checkSdkCreated())
    {
      mMediaInterface.setJoinChannelProtocolVersion(protocolVersion);
    }
  }
  /**
   * Uses fixed arguments 0 and 1 with empty uid and value arrays, so it pauses media as a whole
   * rather than for listed users.
   */
  public void pauseMediaFromServer()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]pause media from  server.");
    if (checkSdkCreated())
    {
      mMediaInterface.pauseMediaFromServer(0, 1, new long[0], new int[0]);
    }
  }

  public void resumeMediaFromServer()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]resume media from server.");
    if (checkSdkCreated())
    {
      // Mirrors pauseMediaFromServer with the same fixed arguments.
      mMediaInterface.resumeMediaFromServer(0, 1, new long[0], new int[0]);
    
    }
  }

  /**
   * The route lock follows the mute state, and changeSpeakerType runs only when the lock actually
   * changes, so repeated calls with the same value do not re-route.
   */
  private void doMute(boolean mute, boolean doMicMuting)
  {
    if (checkSdkCreated())
    {
      mMediaInterface.mutePlayer(mute);
      if (mADM.isRouteLocked != mute)
      {
        mADM.isRouteLocked = mute;
        mADM.changeSpeakerType();
      }
      // The focus tracker's mute flag changes only for the public mutePlayer path;
      // internalMutePlayer leaves it alone.
      if (doMicMuting)
      {
        if (AudioDeviceManager.micStateTracker != null)
          AudioDeviceManager.micStateTracker.muted = mute;
      }
      
    }
  }

  public void mutePlayer(boolean mute)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]mute player:" + mute);
    doMute(mute, true);
  }

  public void internalMutePlayer(boolean mute)
  {
    doMute(mute, false);
  }
  
  /**
   * Returns false when the sdk is not created or no focus tracker exists; otherwise the tracker's
   * own result for attaching or detaching this object.
   */
  public boolean enableAudioFocusManagement(boolean enable)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]request AudioFocus management:" + enable);
    if (checkSdkCreated()) {
      AudioFocusManager micStateTracker = AudioDeviceManager.micStateTracker;
      if (micStateTracker != null) {
        return micStateTracker.setPlayer(this, enable);
      }
    }
    return false;
  }

  /**
   * The tracker recomputes mute from inCall right away, and mADM keeps its own copy of the flag.
   */
  public void setInSystemCall(boolean inSystemCall)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setInSystemCall:" + inSystemCall);
    if (checkSdkCreated())
    {
      AudioFocusManager micStateTracker = AudioDeviceManager.micStateTracker;
      if (micStateTracker != null)
      {
        micStateTracker.inCall = inSystemCall;
        micStateTracker.updateMute();
      }
      mADM.inSystemCall = inSystemCall;
    }
  }
  
 
  public void pauseMedia()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
    if (checkSdkCreated())
    {
      mMediaInterface.pauseMedia();
    }
  }

  public void resumeMedia()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
    if (checkSdkCreated())
    {
      mMediaInterface.resumeMedia();
    }
  }

  public void enableReverb(boolean enable)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]enableReverb:" + enable);
    if (checkSdkCreated())
    {
      mMediaInterface.enableReverb(enable);
    }
  }

  public void setVolLevel(int level)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setVolLevel:" + level);
    if (checkSdkCreated())
    {
      mMediaInterface.setVolLevel(level);
    }
  }

  /**
   * The engine is told first, then the Android stream volume is set through the static volume
   * controller when it exists.
   */
  public void changeSystemVol(int sysVol)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]changeSystemVol:" + sysVol);
    if (checkSdkCreated())
    {
      mMediaInterface.changeSystemVol(sysVol);
      AudioVolumeController volumeController = AudioDeviceManager.volumeController;
      if (volumeController != null)
      {
        volumeController.setVolume(sysVol);
      }
    }
  }

  /**
   * Returns the engine's adjustSystemVol result, or 0 when the sdk is not created. With no play
   * config it only logs an error and still calls the engine.
   */
  public int adjustSystemVol(boolean more, boolean showUI)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]adjustSystemVol:" + more + ",extra" + showUI);
    if (checkSdkCreated())
    {
      AudioVolumeController volumeController = AudioDeviceManager.volumeController;
      if (volumeController != null)
      {
        AudioPlayConfig playConfig = AudioDeviceManager.playDeviceController;
        if (playConfig == null)
        {
          Logger.logError("AudioVolumeController", "adjustPlayStreamVolume audioPlaycon is null");
        }
        else
        {
          // at the lowest step the stream is toggled between silent and volume 1
          if (volumeController.getStreamType() == AudioManager.STREAM_VOICE_CALL && playConfig.device == 0
              || playConfig.device == 1)
          {
            // The step toggle applies to the voice-call stream on device 0 or to any stream on
            // device 1. Raising from at most 1 while silenced sets volume 1; lowering from at most
            // 1 while not silenced sets 0 and marks silenced. Both return the engine's result at
            // once.
            if (more)
            {
              if (volumeController.audioManager.getStreamVolume(volumeController.getStreamType()) <= 1 && volumeController.silenced)
              {
                volumeController.audioManager.setStreamVolume(volumeController.getStreamType(), 1, AudioManager.FLAG_SHOW_UI);
                volumeController.silenced = false;
                volumeController.volume = 1;
                return mMediaInterface.adjustSystemVol(more, showUI);
              }
            }
            else if (volumeController.audioManager.getStreamVolume(volumeController.getStreamType()) <= 1 && !volumeController.silenced)
            {
              volumeController.audioManager.setStreamVolume(volumeController.getStreamType(), 0, AudioManager.FLAG_SHOW_UI);
              volumeController.silenced = true;
              volumeController.volume = 0;
              return mMediaInterface.adjustSystemVol(more, showUI);
            }
          }
          // Any raise that gets this far clears the silenced flag.
          if (more)
          {
            volumeController.silenced = false;
          }
          // With showUI, extraVol 1 while lowering only shows the volume panel via ADJUST_SAME;
          // extraVol 0 raises or lowers unless already at max and raising. For example, extraVol 0
          // at 7 of max 7 with more true leaves the stream unchanged.
          if (showUI)
          {
            int extraVol = AudioParams.inst().getExtraVol();
            int streamVolume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
            int streamMaxVolume = volumeController.audioManager.getStreamMaxVolume(volumeController.getStreamType());
            if (extraVol == 1 && !more)
            {
              volumeController.audioManager.adjustStreamVolume(volumeController.getStreamType(), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
            else if ((streamVolume != streamMaxVolume || !more) && extraVol == 0)
            {
              volumeController.audioManager.adjustStreamVolume(volumeController.getStreamType(),
                  more ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
          }
          else
          {
            volumeController.audioManager.adjustStreamVolume(volumeController.getStreamType(),
                more ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
          }
          // Caches the stream volume read back after the adjustment.
          volumeController.volume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
        }
      }
      return mMediaInterface.adjustSystemVol(more, showUI);
    }
    return 0;
  }

  public int getExtraVolPercentage()
  {

    if (checkSdkCreated())
    {
      return mMediaInterface.getExtraVolPercentage();
    }
    else
    {
      return 0;
    }
  }

  public int getSysVolPercentage()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getSysVolPercentage();
    }
    else
    {
      return 0;
    }
  }
  
  public int getAudioStatByType(int type)
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getAudioStatByType(type);
    }
    else
    {
      return 0;
    }
  }

  /**
   * Returns null when the sdk is not created.
   */
  public byte[] onReportTimer(int type, long opt)
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.onReportTimer(type, opt);
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Only logs the requested value when the static session state exists; nothing is stored.
   */
  public void setBluetoothManagementEnabled(boolean enable)
  {
    if (checkSdkCreated())
    {
      BluetoothConfig bluetoothConfig = AudioDeviceManager.sessionState;
      if (bluetoothConfig != null) {
        Logger.logDebug("BluetoothConfig", "enableBluetoothManagement:" + enable);
      }
    }
  }
  
  public void prepareBluetoothSpeaker(boolean toBluetooth)
  {
    if (checkSdkCreated())
    {
      BluetoothConfig bluetoothConfig = AudioDeviceManager.sessionState;
      if (bluetoothConfig != null) {
        Logger.logDebug("BluetoothConfig", "setDefaultToBluetooth:" + toBluetooth);
      }
    }
  }
  
  /**
   * The engine and the device manager both re-evaluate the speaker route.
   */
  public void changeSpeakerType()
  {
    if (checkSdkCreated())
    {
      mMediaInterface.changeSpeakerType();
      mADM.changeSpeakerType();
    }
  }
  
  public void setStereoPlayer(boolean isStereo) {
    Logger.logDebug(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + isStereo);
    if (checkSdkCreated())
    {
      mMediaInterface.setStereoPlayer(isStereo);

    }
  }

    public void setPlayerMaxCount(int maxCount) {
        Logger.logDebug(TAG, "[YYMediaAPI]setPlayerMaxCount=" + maxCount);
        if (checkSdkCreated()) {
            mMediaInterface.setPlayerMaxCount(maxCount);
        }
    }

  /**
   * Static, so it works before bind. A path such as /data/x becomes /data/x/ after the directory
   * is created. The config dir is overwritten each time, but the debug dir is set only once, and
   * createSdk skips its default when this already set it; other types create the directory and
   * store nothing.
   */
  public static void setFileOutputDir(int type, String path)
  {
    Logger.logInfo(TAG, "[YYMediaAPI]setFileOutputDir, type: " + type + ", dir: " + path);

    File file = new File(path);
    // Stops without storing anything when the directory is missing and cannot be created.
    if (!file.exists() && !file.mkdirs())
    {
      Logger.logError(TAG, "[YYMediaService]create output dir failed.");
      return;
    }

    if (!path.endsWith(File.separator))
    {
      path = path + File.separator;
    }

    if (type == OUTPUT_CONFIG)
    {
      SdkEnvironment.configOutputDir = path;
    }
    else if (type == OUTPUT_DEBUG)
    {
      if (!SdkEnvironment.debugFileOutputDirInit)
      {
        SdkEnvironment.debugOutputDir = path;
        SdkEnvironment.debugFileOutputDirInit = true;
      }
    }
  }

  public static void setJitterDebugMode(boolean enable)
  {
    YYMediaJniProxy.yymedia_set_jitter_debug_mode(enable);
  }

  public static void writeLog(String msg)
  {
    YYMediaJniProxy.yymedia_log_write(msg);
  }

  /**
   * The listener is cleared first so a pending connection callback does not notify a released
   * object; teardown comes before unbinding.
   */
  public void release()
  {
    Logger.logInfo(TAG, "[YYMediaAPI]release yymedia service.");
    mListener = null;
    releaseSdk();
    doUnBindService();
  }

  /**
   * Keeps the service binding and the engine; only per-call state is reset.
   */
  public void releaseForResident()
  {
    Logger.logInfo(TAG, "[YYMediaAPI]release yymedia service.");
    releaseSdkForResident();
  }

  public int getRTT()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getRTT();
    }
    else
    {
      return 0;
    }
  }
  
  public int getRTTMS()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getRTTMS();
    }
    else
    {
      return 0;
    }
  }
  
  public int getRTTRS()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getRTTRS();
    }
    else
    {
      return 0;
    }
  }

  public void getAudioPlayStat(int audioStats[])
  {
    if (checkSdkCreated())
    {
      mMediaInterface.getAudioPlayStat(audioStats);
    }
  }

  public void getAudioSendStat(int audioStats[])
  {
    if (checkSdkCreated())
    {
      mMediaInterface.getAudioSendStat(audioStats);
    }
  }

  public int getMissingRate()
  {
    Logger.logDebug(TAG, "[YYMediaAPI]getMissingRate");
    if (checkSdkCreated())
    {
      return mMediaInterface.getMissingRate();
    }
    else
    {
      return 0;
    }
  }

  public int getKeyAudioPacketPaddingSize()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getKeyAudioPacketPaddingSize();
    }
    else
    {
      return 0;
    }
  }

  public int getBytesRead()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getBytesRead();
    }
    else
    {
      return 0;
    }
  }

  public int getBytesWrite()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getBytesWrite();
    }
    else
    {
      return 0;
    }
  }

  public int getBytesReadPerSecond()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getBytesReadPerSecond();
    }
    else
    {
      return 0;
    }
  }

  public int getBytesWritePerSecond()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getBytesWritePerSecond();
    }
    else
    {
      return 0;
    }
  }

  public long getTotalBytesRead()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getTotalBytesRead();
    }
    else
    {
      return 0;
    }
  }

  public long getTotalBytesWrite()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getTotalBytesWrite();
    }
    else
    {
      return 0;
    }
  }

  public int getFirstConnectionType()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getFirstConnectionType();
    }
    else
    {
      return 0;
    }
  }

  public int getSocketType()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getSocketType();
    }
    else
    {
      return 0;
    }
  }

  public int getEncryptionStatus()
  {
    if (checkSdkCreated())
    {
      return mMediaInterface.getEncryptionStatus();
    }
    else
    {
      return 0;
    }
  }

  public void getAvSyncStatus(int avStats[])
  {
    if (checkSdkCreated())
    {
      mMediaInterface.getAvSyncStatus(avStats);
    }
  }

  public void setAudioQuality(int quality)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setAudioQuality:" + quality);
    if (checkSdkCreated())
    {
      mMediaInterface.setAudioQuality(quality);
    }
  }
  
  /**
   * Accepts 0 to 2 only; for example, 3 returns false and nothing is forwarded. The result
   * reflects only the range check, so an in-range value returns true even when the sdk is not
   * created.
   */
  public boolean setConnectionNumber(int n)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setConnectionNumber:" + n);
    boolean ret = (n <= 2 && n >= 0);
    if (ret)
    {
      if (checkSdkCreated())
      {
        mMediaInterface.setConnectionNumber(n);
      }
    }
    return ret;
  }

  public void enableSendDoubleVoice(boolean enable)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]enableSendDoubleVoice:" + enable);
    if (checkSdkCreated())
    {
      mMediaInterface.enableSendDoubleVoice(enable);
    }
  }
  
  public void setVadConfig(int interval, int check)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setVadConfig:" + interval + "," + check);
    if (checkSdkCreated())
    {
      mMediaInterface.setVadConfig(interval, check);
    }
  }

  public void setLocalVadConfig(int interval, int check) {

  }

  /**
   * seatUids must be non-null because its length is logged before the check; the count is updated
   * only when the sdk exists.
   */
  public void setSeatUids(long[] seatUids) {
    Logger.logDebug(TAG, "[YYMediaAPI]setOnSeatList size:" + seatUids.length);
    if (checkSdkCreated()) {
      mSeatUidCount=seatUids.length;
      mMediaInterface.setSeatUids(seatUids);
    }
  }

  /**
   * A null types array is skipped, while values is passed through unchecked.
   */
  public void setConfigs(int types[], int values[]) {
    if (checkSdkCreated() && types!=null) {
      mMediaInterface.setConfigs(types, values);
    }
  }
  
  public byte[] getConnectorTrace() {
    Logger.logDebug(TAG, "[YYMediaAPI] getConnectorTrace");
    if (checkSdkCreated()) {
      return mMediaInterface.getConnectorTrace();
    } else 
    return null;
  }
  
  public void setExchangeInfoWithPC(byte[] info, boolean onlyWiFi, boolean onlyDefaultRoute, boolean useMediaConnection) {
    if (checkSdkCreated()) {
      mMediaInterface.setExchangeInfoWithPC(info, onlyWiFi, onlyDefaultRoute, useMediaConnection);
    }
  }

  public byte[] getExchangeInfoWithPC(boolean onlyWiFi, boolean onlyDefaultRoute, boolean useMediaConnection, long timeout) {
    if (checkSdkCreated()) {
      return mMediaInterface.getExchangeInfoWithPC(onlyWiFi, onlyDefaultRoute, useMediaConnection,timeout);
    }
    return null;
  }
  
  public void enablePeerAliveCheck(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable PeerAliveCheck:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enablePeerAliveCheck(flag);

    }
  }
  
  public void enableCompactVoiceHeader(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable CompactVoiceHeader:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableCompactVoiceHeader(flag);

    }
  }
  
  public void enableAudioLoop(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable AudioLoop:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableAudioLoop(flag);
    }
  }
  
  public boolean isAudioRSEnable() {
    if (checkSdkCreated()) {
      return mMediaInterface.isAudioRSEnable();
    }
    return false;
  }
  
  public void enableYYCallAudioRS(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable AudioYYCallAudioRS:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableYYCallAudioRS(flag);
    }
  }
  
  public void enableSupportFastMode(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable SupportFastMode:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableSupportFastMode(flag);
    }
  }
  
  public boolean isFastModeEnable() {
    if (checkSdkCreated()) {
      return mMediaInterface.isFastModeEnable();
    }
    return false;
  }
  
  public void getFastStat(int[] stats) {
    if (checkSdkCreated()) {
      mMediaInterface.getFastStat(stats);
    }
  }
  
  public void enableNewRS(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable AudioNewRS:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableNewRS(flag);
    }
  }
  
  /**
   * The field is set before the check so setCallAccepted sees it even if it is called before bind.
   */
  public void enableVoipCall(boolean enable) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable AudioVoipCall:" + enable);
    mIsVoipCall = enable;
    if (checkSdkCreated())
    {
      mMediaInterface.enableVoipCall(enable);
    }
  }
  
  public void enableMultiFrameSwitch(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable MultiFrame:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableMultiFrameSwitch(flag);

    }
  }
  
  public void enableCongAvoid(boolean flag) {
    Logger.logDebug(TAG, "[YYMediaAPI]enable CongAvoid:" + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enableCongAvoid(flag);

    }
  }

  public void enableAEC (boolean enableAEC ) {
    Logger.logDebug(TAG, "[YYMediaAPI]enableAEC:" + enableAEC );
    if (checkSdkCreated()) {
      mMediaInterface.enableAEC( enableAEC );
    }
  }

  public void setMediaReadyListener(OnMediaConnectionStatusListener listener)
  {
    Logger.logInfo(TAG, "[YYMediaAPI]setMediaReadyListener:" + listener);
    if (checkSdkCreated())
    {
      mMessageHandler.setMediaReadyListener(listener);
      mMediaInterface.setMediaReadyListener();
    }
  }
  
  public void enableP2p(boolean enable, boolean check) {
    if (checkSdkCreated()) {
      mMediaInterface.enableP2p(enable, check);
    }
  }

  public boolean isInP2pMode() {
    if (checkSdkCreated()) {
      return mMediaInterface.isInP2pMode();
    } else {
      return false;
    }
  }

  /**
   * Both types are stored in SdkEnvironment even when the sdk is not created; the engine also
   * receives Counter.count through updateLocalIp.
   */
  public void updatePeersNetworkType(int localType, int remoteType) {
    SdkEnvironment.localNetType = localType;
    SdkEnvironment.remoteNetType = remoteType;
    if (checkSdkCreated()) {
      mMediaInterface.updatePeersNetworkType(localType, remoteType);
      mMediaInterface.updateLocalIp(Counter.count);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void switchToCallMode (boolean switchMode) {
    checkSdkCreated();
  }
  
  public void fixCompactHeader(boolean enable) {
    Logger.logInfo(TAG, "[YYMedia]fixCompactHeader=" + enable);
    if (checkSdkCreated()) {
      mMediaInterface.fixCompactHeader(enable);
    }
  }
  
  public void setRecvTransmissionDataListener(OnRecvTransmissionDataListener l) {
    Logger.logInfo(TAG, "[YYMediaAPI]setTransmissionDataRecvListener:" + l);
    if (checkSdkCreated())
    {
      mMessageHandler.setRecvTransmissionDataListener(l);
    }
  } 

  /**
   * The enum's ordinal is what reaches the engine: Full is 0 and Increment is 1.
   */
  public void putGameData(byte [] data , GameDataType type) {
      if (checkSdkCreated())
      {
          mMediaInterface.putGameData(data,type.ordinal());
      }
  }
  
  public void resetGameStatus() {
      if (checkSdkCreated())
      {
          mMediaInterface.resetGameStatus();
      }
  }
  
  /**
   * Passes the ordinal, so ReliableTransmission is 0, Penetrate 1 and DoubleTrans 2.
   */
  public void setGameTransModel(GameDataTransModel model) {
      if (checkSdkCreated())
      {
          mMediaInterface.setGameTransModel(model.ordinal());
      }
  }
  
  public void setOnGameDataRecvListener(OnGameDataRecvListener l) {
      Logger.logInfo(TAG, "[YYMediaAPI]setOnGameDataRecvListener:" + l);
      if (checkSdkCreated())
      {
          mMessageHandler.setOnGameDataRecvListener(l);
      }
  } 
  
  public void sendTransmissionData(byte [] data , long peer , int len , boolean flush) {
      if (checkSdkCreated())
      {
          mMediaInterface.sendTransmissionData(data, peer, len, flush);
      }
  }
  
  public void setOnSpeakerChangeListener(OnSpeakerChangeListener l) {
    Logger.logInfo(TAG, "[YYMediaAPI]setOnSpeakerChangeListener:" + l);
    if (checkSdkCreated())
    {
      mMessageHandler.setOnSpeakerChangeListener(l);
    }
  } 
  
  public void setLocalSpeakChangeListener(LocalSpeakChangeListener l) {
    Logger.logInfo(TAG, "[YYMediaAPI]setLocalSpeakChangeListener:" + l);
    if (checkSdkCreated())
    {
      mMessageHandler.setLocalSpeakChangeListener(l);
    }
  } 

  public void setLocalSpeakVolListener(LocalSpeakVolListener l) {
    Logger.logInfo(TAG, "[YYMediaAPI]setLocalSpeakVolListener:" + l);
    if (checkSdkCreated())
    {
      mMessageHandler.setLocalSpeakVolListener(l);
    }
  } 
  
  public void setVoiceDetectListener(VoiceDetectListener l) {
    if (checkSdkCreated())
    {
      mMessageHandler.setVoiceDetectListener(l);
    }
  } 
  
  public static interface CallerFeeUseoutListener {
    public void onCallerFeeUseout(long sid, long myUid);
  }
  
  public static interface VoiceDetectListener {
    public void onVoiceDetect(int uids[] , int count);
  }
  
  public static interface LocalSpeakChangeListener {
    public void onLocalSpeakChange(int type);
  }
  
  public static interface LocalSpeakVolListener {
    public void onLocalSpeakVol(int value);
  }
  
  public static interface OnSpeakerChangeListener {
    public void onSpeakerChange(long speakers[], int count);
  }
  
  public static interface OnRecvTransmissionDataListener {    
    public void onRecvTransmissionData(byte[] data, int len);
  }

  public static interface OnGameDataRecvListener {    
      public void OnGameDataRecv(byte[] data, int len);
  }
  
  /**
   * The engine receives ordinals, so reordering these constants changes what the native side is
   * told.
   */
  public static enum GameDataType {
      Full,
      Increment,
  }
  
  public static enum GameDataTransModel {
      ReliableTransmission,
      Penetrate,
      DoubleTrans,
  }
  
  public void enableAnyFrame(boolean enable) {
    Logger.logInfo(TAG, "[YYMediaAPI]enableAnyFrame" + enable);
    if (checkSdkCreated())
    {
      mMediaInterface.enableAnyFrame(enable);
    }
  }
  
  public void setCallerFeeUseoutListener(CallerFeeUseoutListener l) {
    if (checkSdkCreated())
    {
      mMessageHandler.setCallerFeeUseoutListener(l);
    }
  } 
  
  public void setCallConfig(int[] configName, int[] configValue) {
    Logger.logInfo(TAG, "[YYMediaAPI]setCallConfig");
    if (checkSdkCreated())
    {
      mMediaInterface.setCallConfig(configName, configValue);
    }
  }
  
  /**
   * The engine is told first, then the focus tracker recomputes mute with the new background flag.
   */
  public void setBackground(boolean enable) {
    Logger.logInfo(TAG, "[YYMediaAPI]setBackground");
    if (checkSdkCreated())
    {
      mMediaInterface.setBackground(enable);
      AudioFocusManager micStateTracker = AudioDeviceManager.micStateTracker;
      if (micStateTracker != null) 
      {
        micStateTracker.background = enable;
        micStateTracker.updateMute();
      }
    }
  }
  
  public void setRemoteBackground(long uid, boolean enable) {
    Logger.logInfo(TAG, "[YYMediaAPI]setRemoteBackground");
    if (checkSdkCreated())
    {
      mMediaInterface.setRemoteBackground(uid, enable);
    }
  }
  
  public void setSessionType(SessionType mType) {
    Logger.logInfo(TAG, "setSessionType type=" + mType);
    if (checkSdkCreated()) {
      mMediaInterface.setSessionType(mType);
    }
  }
  /**
   * Interactive roles set the static AudioDeviceManager's interactive flag and re-route even
   * before creation. Once created, every role except User counts as on mic; a sleeping monitor
   * thread is interrupted so it reacts at once. The local mADM from getInstance shadows the field.
   */
  public void setPlayerRole(PlayerRole mAudioPlayerRole) {
    Logger.logDebug(TAG, "setPlayerRole " + mAudioPlayerRole);
    mCurPlayerRole = mAudioPlayerRole;
    
    boolean enable = mAudioPlayerRole == PlayerRole.BroadcasterInteractive || mAudioPlayerRole == PlayerRole.UserInteractive;
    AudioDeviceManager admInstance = AudioDeviceManager.instance;
    if (admInstance != null) {
      Logger.logDebug("AudioDeviceManager", "enableInteractive " + enable);
      admInstance.interactive = enable;
      admInstance.changeSpeakerType();
    }
    if (checkSdkCreated()) {
      mMediaInterface.setPlayerRole(mAudioPlayerRole);
      AudioDeviceManager mADM = AudioDeviceManager.getInstance();
      
      boolean onMic = mAudioPlayerRole != PlayerRole.User;
      
      mADM.isOnMic = onMic;
      Logger.logDebug("AudioDeviceManager", "OnMic:" + onMic);
      if (mADM.monitorThread != null && mADM.monitorThread.inSleep) {
        mADM.monitorThread.interrupt();
      }
      
      mMediaInterface.setOnMicStatus(mAudioPlayerRole != PlayerRole.User);
      
    }
    // Broadcaster to BroadcasterInteractive plays the join tone and User to UserInteractive plays
    // the accept tone, each from the app files dir on a background-priority thread. Preload and
    // play run in order on that thread.
    if (mLastPlayerRole == PlayerRole.Broadcaster && mCurPlayerRole == PlayerRole.BroadcasterInteractive) {
      new Thread(new Runnable() {
        
        @Override
        public void run() {
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          preloadRingtone(mContext.getFilesDir().getAbsolutePath() + File.separator + "UserJoinTone.wav");
          playPreloadedRingtone(null, false);
        }
      }).start();
    }
    if (mLastPlayerRole == PlayerRole.User && mCurPlayerRole == PlayerRole.UserInteractive) {
      new Thread(new Runnable() {
        
        @Override
        public void run() {
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          preloadRingtone(mContext.getFilesDir().getAbsolutePath() + File.separator + "AcceptConnect.wav");
          playPreloadedRingtone(null, false);
        }
      }).start();
      
    }
    // Recorded last, so calling again with the same role plays no tone.
    mLastPlayerRole = mCurPlayerRole;
  }
  
  public void enableMultiConferenceLivePolicy(boolean enable) {
    Logger.logInfo(TAG, "enableMultiConferenceLivePolicy enable:" + enable);
    if (checkSdkCreated())
    {
      mMediaInterface.enableMultiConferenceLivePolicy(enable);
    }
  }
  
  /**
   * The route is re-evaluated only when the device manager exists.
   */
  public void precautionMicconnect (PlayerRole role) {
    Logger.logInfo(TAG, "precautionMicconnect, role" + role);
    if (checkSdkCreated()) {
      mMediaInterface.precautionMicconnect(role);
      if (mADM != null) {
        mADM.changeSpeakerType();
      }
    }
  }
  
  public void setHasMicconnectUser(boolean enable) {
    if (checkSdkCreated()) {
      mMediaInterface.setHasMicconnectUser(enable);
    }
  }
  
  public void setMicconnectMode(MicconnectMode mode) {
    if (checkSdkCreated()) {
      mMediaInterface.setMicconnectMode(mode.ordinal());
    }
  }
  
  
  /**
   * SdkConfig.initialized follows the flag even when the sdk is not created.
   */
  public void enableMicTest(boolean enable) {
    Logger.logInfo(TAG, "[YYMediaAPI] enableMicTest:" + enable);
    if (checkSdkCreated())
    {
      mMediaInterface.enableMicTest(enable);
    }
    SdkConfig.getInstance().initialized = enable;
  }

  public void setPeerAliveThreshold(int timeout){

    if (checkSdkCreated()){
      mMediaInterface.setPeerAliveThreshold(timeout);
    }
  }

  public void setOnPeriodNotifyVoiceResentListener(OnPeriodNotifyVoiceResentListener listener) {
    Logger.logInfo(TAG, "[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:" + listener);
    this.mOnPeriodNotifyVoiceResentListener = listener;
  }

  public void addDtmfEvent(byte b) {
    Logger.logDebug(TAG, "[YYMediaAPI]addDtmfEvent:" + b);
    if (checkSdkCreated()) {
      mMediaInterface.addDtmfEvent(b);
    }
  }

  /**
   * Read by checkSdkCreated: when true, a call before creation throws IllegalStateException
   * instead of returning false.
   */
  public static boolean sIsDebug = false;

  /**
   * The flag is set before the check, so enabling debug mode before bind throws from this same
   * call.
   */
  public void setDebugMode(boolean enable, int net)
  {
    Logger.logDebug(TAG, "[YYMediaAPI]setDebugMode:" + enable);
    sIsDebug = enable;
    Logger.setFileLogEnabled(enable);
    
    if (checkSdkCreated())
    {
      mMediaInterface.setDebugMode(enable, net);
    }
  }

  /**
   * The engine is told only when enabling; the field is stored in both cases.
   */
  public void enableResident(boolean isEnabled)
  {
    if (checkSdkCreated())
    {
      if (isEnabled)
      {
        mMediaInterface.enableResident();
      }
    }
    mEnableResident = isEnabled;
  }

  public void initLog()
  {
    if (checkSdkCreated())
    {
      mMediaInterface.initLog();
    }
  }

  public void setLogHandler(Logger.LogSink handler)
  {
    if (checkSdkCreated())
    {
      mMediaInterface.setLogHandler(handler);
    }
  }
  
  public String postAudioCmd(int type, int value, boolean async)
  {
    return MediaUtil.handleMediaCommand(this, type, value, async);
  }
  
  /**
   * The async path ignores value and passes 0. The sync path knows only type 1, which starts
   * karaoke with value as the file path, loop count 0 and mix-and-send on. The result is always
   * "0".
   */
  public String postAudioCmd(int type, String value, boolean async)
  {
    if (async) {
      return MediaUtil.handleMediaCommand(this, type, 0, async);
    } else {      
      switch (type) {
        case 1:
          startKaraoke(value, 0, true);
          break;
        default:
          break;
      }
    }
    return "0";
  }

  /**
   * Stored first so createSdk can push it to the engine if this runs before bind.
   */
  public void setLiveVideoHost(boolean isHost)
  {
    mIsLiveVideoHost = isHost;
    if (checkSdkCreated())
    {
      mMediaInterface.setIsLiveHost(mIsLiveVideoHost);
    }
  }

  /**
   * One event record; type holds one of the constants below, with its time and value.
   */
  public static class StatEvent {
    public static final int STAT_EVENT_PLAY_LOSS_RATE = 0;
    public static final int STAT_EVENT_NET_RTT_MAX = 1;
    public static final int STAT_EVENT_NET_RTT_MIN = 2;
    public static final int STAT_EVENT_NET_RTT_AVG = 3;
    public static final int STAT_EVENT_PLAY_JITTER_LENGTH = 4;
    public static final int STAT_EVENT_PLAY_EMPTY_TIME_PERMIN = 5;
    public static final int STAT_EVENT_TOTAL_DELAY = 6;
    public static final int FIRST_FRAME_ARRIVED = 7;
    public int type;
    public long time;
    public float value;
  }

  static public interface StatEventListener {
    public void onStatEvent(StatEvent event);
  }

  public void setStatEventListener(StatEventListener listener) {
    Logger.logInfo(TAG, "[YYMediaAPI]setStatEventListener");
    if (checkSdkCreated())
    {
      mMediaInterface.setStatEventListener(listener);
    }
  }
  
  public void enablePlayRecord(boolean enable, int flag) {
    Logger.logInfo(TAG, "enablePlayRecord " + enable + " " + flag);
    if (checkSdkCreated())
    {
      mMediaInterface.enablePlayRecord(enable, flag);
    }
  }
  
  public Pair<Long, Integer> playRecorderStart(String userInfo) {
    Logger.logInfo(TAG, "playRecorderStart " + userInfo);
    if (checkSdkCreated()) {
      return  mMediaInterface.playRecorderStart(userInfo);
    } else {
      return null;
    }
  }
  
  public void playRecorderStartProcess() {
    Logger.logInfo(TAG, "playRecorderStartProcess");
    if (checkSdkCreated()) {
      mMediaInterface.playRecorderStartProcess();
    }
  }
  
  public void playRecorderCancelProcess() {
    Logger.logInfo(TAG, "playRecorderCancelProcess");
    if (checkSdkCreated()) {
      mMediaInterface.playRecorderCancelProcess();
    }
  }

  /**
   * Takes effect only while the service is bound. When set, doUnBindService returns early and
   * release leaves the binding in place.
   */
  public void enableUnBindTest(boolean enable)
  {
    if (!checkService())
    {
      return;
    }
    
    SdkConfig.getInstance().active = enable;
  }

  /**
   * Exposes a port-to-id map that the engine can fill, remove from and clear.
   */
  public static interface SdkDataListener {
    public void insertGlobalRecvUdpPort(int port, long id);

    public void eraseGlobalRecvUdpPort(int port);

    public void clearGlobalRecvUdpPortMap();

    public Map<Integer, Long> getGlobalRecvUdpPortMap();
  }
  
  public void setSdkDataListener(SdkDataListener listener) {
    Logger.logInfo(TAG, "setSdkDataListener");
    if (checkSdkCreated())
    {
      mMediaInterface.setSdkDataListener(listener);
    }
  }
  
  /**
   * Sets the flag on the static record controller only when it exists; the engine is not told
   * here.
   */
  public void setIsUseStereoRecord(boolean useStereo) {
    Logger.logInfo(TAG, "setIsUseStereoRecord");
    if (checkSdkCreated()) {
      AudioRecordConfig recordDeviceController = AudioDeviceManager.recordDeviceController;
      if (recordDeviceController != null) {
        recordDeviceController.useStereo = useStereo;
      } 
    }
  }

  /**
   * Scenario 3 turns call mode off; 1 and 5 turn it on. In 0, 2 and 4, non-live mode turns it on,
   * while live mode turns it off for User, on for UserInteractive and leaves it as it was for
   * other roles. Scenario 6 and unknown scenarios use the argument.
   */
  public void updateCommunicationMode(boolean useCallMode) {
    Logger.logInfo(TAG, "updateCommunicationMode");
    if (checkSdkCreated()) {
      // scenarios: 0 default, 1 chatroom entertainment, 2 education, 3 game streaming,
      // 4 showroom, 5 chatroom gaming, 6 multi conference
      if (mAudioScenario == 3) {
        mIsUseCallMode = false;
      } else if (mAudioScenario == 0
          || mAudioScenario == 4
          || mAudioScenario == 2) {
        // For example, scenario 4 in live mode as Broadcaster keeps the previous mIsUseCallMode
        // but still pushes it below.
        if (mIsLiveMode) {
          if (mCurPlayerRole == PlayerRole.User) {
            mIsUseCallMode = false;
          } else if (mCurPlayerRole == PlayerRole.UserInteractive) {
            mIsUseCallMode = true;
          }
        } else {
          mIsUseCallMode = true;
        }
      } else if (mAudioScenario == 1
          || mAudioScenario == 5) {
        mIsUseCallMode = true;
      } else if (mAudioScenario == 6) {
        mIsUseCallMode = useCallMode;
        mMediaInterface.pollyMedia_setUseCommunicationMode(mIsUseCallMode);
        mADM.voiceCallOn = mIsUseCallMode;
        return;
      } else {
        mIsUseCallMode= useCallMode;
      }
      mMediaInterface.pollyMedia_setUseCommunicationMode(mIsUseCallMode);
      mADM.voiceCallOn = mIsUseCallMode;
    }
  }

  /**
   * Writes 1 or -1 to mADM.modeChangesCount and nothing else.
   */
  public void setIsUseCallMode(boolean callMode)
  {
    Logger.logInfo(TAG, "setIsUseCallMode");
    if (checkSdkCreated())
    {
      mADM.modeChangesCount = callMode ? 1 : -1;
    }
  }
  
  public boolean isUseCommunicationMode() {
    Logger.logInfo(TAG, "IsUseCommunicatioMode");
    if (checkSdkCreated())
    {
      return mADM.isUseCommunicationMode();
    }
    return false;
  }
  
  /**
   * Profile, scenario and live mode are stored even when the sdk is not created, and setAppType
   * and updateCommunicationMode use them later. Always returns 0.
   */
  public int pollyMedia_setAudioProfile(int profile, int scenario, boolean isLiveUser) {
    Logger.logInfo(TAG, "setAudioProfile profile " + profile + " scenario " + scenario + " isLiveMode " + isLiveUser);
    int ret = 0;
    mAudioProfile = profile;
    mAudioScenario = scenario;
    mIsLiveMode = isLiveUser;
    if (checkSdkCreated())
    {
      mMediaInterface.setAudioProfile(mAudioProfile, mAudioScenario);
    }
    return ret;
  }
  
  /**
   * Sends the stored profile and scenario along with the types, so pollyMedia_setAudioProfile
   * should run first for them to apply.
   */
  public void setAppType(AppType appType, AppSubType subType) {
    Logger.logDebug(TAG, "setAppType appType " + appType + " appSubType " + subType);
    mAppType = appType;
    mAppSubType = subType;
    if (checkSdkCreated())
    {
      mMediaInterface.setAppType(mAppType, mAppSubType, mAudioProfile, mAudioScenario);
      mADM.appType_ = mAppType;
    }
  }
  
  /**
   * Only updates the field; it reaches the engine on the next setAppType or sdk creation.
   */
  public void setAppSubType(AppSubType subType) {
    mAppSubType = subType;
  }
  
  /**
   * Returns 0 when the static play controller exists and took the value, otherwise -1.
   */
  public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
    Logger.logInfo(TAG, "setDefaultAudioRoutetoSpeakerphone " + defaultToSpeaker);
    if (checkSdkCreated()) {
      AudioPlayConfig playDeviceController = AudioDeviceManager.playDeviceController;
      if (playDeviceController != null) {
        playDeviceController.forceSpeaker = defaultToSpeaker;
        return 0;
      }
    } 
    return -1;
  }

  public int setRecordMuteCapture(boolean mute) {
    Logger.logDebug(TAG, "[YYMediaAPI]setRecordMuteCapture");
    if (checkSdkCreated()) {
      mMediaInterface.setRecordMuteCapture(mute);
      return 0;
    }
    return -1;
  }
  
  /**
   * Route codes; the listener is stored on the static play controller.
   */
  public static interface onAudioRouteChangeListener {
    public static int AUDIO_ROUTE_DEFAULT = -1;
    public static int AUDIO_ROUTE_HEADSET = 0;
    public static int AUDIO_ROUTE_EARPIECE = 1;
    public static int AUDIO_ROUTE_HEADSETNOMIC = 2;
    public static int AUDIO_ROUTE_SPEAKERPHONE = 3;
    public static int AUDIO_ROUTE_LOUDSPEAKER = 4;
    public static int AUDIO_ROUTE_HEADSETBLUETOOTH = 5;
    public void onAudioRouteChanged(int routing);
  }
  
  public void setAudioRouteChangeListener(onAudioRouteChangeListener listener) {
    Logger.logDebug(TAG, "[YYMediaAPI]setAudioRouteChangeListener");
    if (checkSdkCreated()) {
      AudioPlayConfig playDeviceController = AudioDeviceManager.playDeviceController;
      if (playDeviceController != null) {
        playDeviceController.routeListener = listener;
      }
    }
  }
  
  public void setEarPhoneSupport(boolean enable) {
    Logger.logDebug(TAG, "[YYMediaAPI]setEarPhoneSupport " + enable);
    if (checkSdkCreated()) {
      mADM.isHeadsetOn = enable;
    }
  }
  
  public void pollyMedia_enableInEarMonitoring(boolean enableInEarMonitoring) {
    if (checkSdkCreated()) {
      Logger.logDebug(TAG, "pollyMedia_enableInEarMonitoring : " + enableInEarMonitoring);
      mMediaInterface.enableInEarMonitoring(enableInEarMonitoring);
    }
  }
  
  public void pollyMedia_setInEarMonitoringVolume(int volume) {
    if (checkSdkCreated()) {
      Logger.logDebug(TAG, "pollyMedia_setInEarMonitoringVolume : " + volume);
      mMediaInterface.setInEarMonitoringVolume(volume);
    }
  }
  
  public void pollyMedia_setInEarMonitoringVolumeRange(int minVolume, int maxVolume) {
    if (checkSdkCreated()) {
      Logger.logDebug(TAG, "pollyMedia_setInEarMonitoringVolumeRange  minVolume: " + minVolume + "   maxVolume: " + maxVolume);
      mMediaInterface.setInEarMonitoringVolumeRange(minVolume, maxVolume);
    }
  }
  
 public static interface onRingtoneCompletionListener {
   public void onCompletion();
 }
 
  /**
   * buffer must be non-null because its length is logged. A non-null listener replaces the
   * previous one, needs the message handler, and is set before the creation check; null keeps the
   * old listener.
   */
  public void playRingtone(byte[] buffer, onRingtoneCompletionListener l, boolean loop) {
    Logger.logInfo(TAG, "[YYMediaAPI]playRingtone. pcm buffer length:" + buffer.length + ", loop:" + loop);
    if(l!=null){
      mMessageHandler.setRingtoneCompletingListener(l);
    }
    if (checkSdkCreated()) {
      mMediaInterface.playRingtone(buffer, loop);
    }
  }
  
  /**
   * setPlayerRole calls this and playPreloadedRingtone on a background thread for the role-change
   * tones.
   */
  public void preloadRingtone(String tonePath) {
    Logger.logInfo(TAG, "[YYMediaAPI]preloadRingtone. wav file path:" + tonePath);
    if (checkSdkCreated()) {
      mMediaInterface.preloadRingtone(tonePath);
    }
    
  }
  
  public void playPreloadedRingtone(onRingtoneCompletionListener l, boolean loop) {
    Logger.logInfo(TAG, "[YYMediaAPI]playPreloadedRingtone. loop:" + loop);
    if(l!=null){
      mMessageHandler.setRingtoneCompletingListener(l);
    }
    if (checkSdkCreated()) {
      mMediaInterface.playPreloadedRingtone(loop);
    }
  }
  
  /**
   * The completion listener is cleared only in resident mode; otherwise it stays registered.
   */
  public void stopPlayRingtone() {
    if (checkSdkCreated()) {
      mMediaInterface.stopPlayRingtone();
    }
    if(mEnableResident){
      mMessageHandler.setRingtoneCompletingListener(null);
    }
  }
  
  public static interface onAudioEffectFilePlayerStatusListener {
    public void onAudioEffectStateChange(int audioEffectId, int state, int error);
  }
  
  public void setAudioEffectFilePlayerStatusListener(onAudioEffectFilePlayerStatusListener listener) {
    Logger.logDebug(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
    if (checkSdkCreated())
    {
      mMessageHandler.setAudioEffectFilePlayerStatusListener(listener);
    }
  }
  
  /**
   * Returns 1 when the sdk is not created.
   */
  public double pollyMedia_getEffectsVolume() {
    double ret = 1;
    if (checkSdkCreated()) {
      ret = mMediaInterface.getEffectsVolume();
    }
    return ret ;
  }
  
  /**
   * These effect methods return the engine's result, or 0 when the sdk is not created.
   */
  public int pollyMedia_setEffectsVolume(double volume) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.setEffectsVolume(volume);
    }
    return ret;
  }
  
  public int pollyMedia_setVolumeOfEffect(int soundId, double volume) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.setVolumeOfEffect(soundId, volume);
    }
    return ret;
  }
  
  public int pollyMedia_playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, boolean startPos ) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish, startPos);
    }
    return ret;
  }
  
  public int pollyMedia_stopEffect(int soundId) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.stopEffect(soundId);
    }
    return ret;
  }

  public int pollyMedia_stopAllEffects() {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.stopAllEffects();
    }
    return ret;
  }

  public int pollyMedia_preloadEffect(int soundId, String filePath) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.preloadEffect(soundId, filePath);
    }
    return ret;
  }

  public int pollyMedia_unloadEffect(int soundId) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.unloadEffect(soundId);
    }
    return ret;
  }
  
  public int pollyMedia_pauseEffect(int soundId) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.pauseEffect(soundId);
    }
    return ret;
  }
  
  public int pollyMedia_pauseAllEffects() {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.pauseAllEffects();
    }
    return ret;
  }
  
  public int pollyMedia_resumeEffect(int soundId) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.resumeEffect(soundId);
    }
    return ret;
  }
  
  public int pollyMedia_resumeAllEffects() {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.resumeAllEffects();
    }
    return ret;
  }
  
  public int pollyMedia_getEffectFileDuration(int soundId) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.getEffectFileDuration(soundId);
    }
    return ret;
  }
  
  public int pollyMedia_getCurrentEffectFilePlayPosition(int soundId) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.getCurrentEffectFilePlayPosition(soundId);
    }
    return ret;
  }
  
  public int pollyMedia_setCurrentEffectFilePlayPosition(int soundId, int position) {
    int ret = 0;
    if (checkSdkCreated()) {
      ret = mMediaInterface.setCurrentEffectFilePlayPosition(soundId, position);
    }
    return ret;
  }

  public static interface OnPeriodNotifyVoiceResentListener {
    public void onPeriodNotifyVoiceResent(int count);
  }

  public static interface OnMediaConnectionStatusListener {
    public void onMediaConnectionStatusChange(int status);

    public void onMediaConnectionStatusChange(int status, long value);

    public void onMediaConnectionStatusChange(int status, int ipCount, int[] ips, short[][] tcpPorts, short[][] udpPorts,
        long sid, long uid, byte[] cookie, int flag, int reason);

    public void onMediaConnectionStatusChange(int status, long uid, long sid, short flag);

    public void onMediaConnectionStatusChange(int status, long[] uids);

    public void onMediaConnectionStatusChange(int status, String event, HashMap<String, String> stringValues,
        HashMap<String, Long> longValues);
  }

  public static interface IMediaSideCallback {
    public void onRecvMediaSideInfo(long uid, ByteBuffer data, int length);
  }

  /**
   * TOKEN_ERROR carries code 401 in value.
   */
  public static enum MediaDisconnectErrorType {
    TOKEN_ERROR(401);

    public final int value;

    MediaDisconnectErrorType(int value) {
      this.value = value;
    }

    public int Media_DisconnectErrorType() {
      return value;
    }
  }
  
  /* Service connection*/
  public boolean mIsBound = false;
  /**
   * Shared by doBindService and doUnBindService, so the same instance must be used for both.
   */
  public ServiceConnection mConnection = new ServiceConnection()
  {
    public void onServiceDisconnected(ComponentName name)
    {
      Logger.logInfo(TAG, "[YYMedia]disconnected with yymedia service.");
      mIsBound = false;
      mServiceImpl = null;
    }

    // Only a YYMediaService.LocalBinder is accepted; any other binder leaves mIsBound false and
    // serviceBound is not called.
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      Logger.logInfo(TAG, "[YYMedia]connected with yymedia service.");
      if (service instanceof YYMediaService.LocalBinder)
      {
        YYMediaService.LocalBinder binder = (YYMediaService.LocalBinder) service;
        mServiceImpl = binder.getService();
        mIsBound = true;
        serviceBound();
      }
    }
  };

  /**
   * onBoundSdk runs only when a listener is present, so the engine is given the service only in
   * that case.
   */
  private void serviceBound()
  {
    if (mListener != null)
    {
      onBoundSdk();
      mListener.onMediaServiceBound();
      Logger.logDebug(TAG, "MediaSDK service connected");
    }
    else
    {
      Logger.logDebug(TAG, "MediaSDK service connected but no listener to handle it");
    }
  }

  /**
   * mMediaInterface must exist here; it was created by createSdk inside bind before the binding
   * was started.
   */
  private void onBoundSdk()
  {
    mMediaInterface.onServiceBound(mServiceImpl);
    Logger.logDebug(TAG, "[YYMedia] onBoundSdk.");
  }

  private void doBindService()
  {
    Logger.logDebug(TAG, "[YYMedia]start bind yymedia service.");
    // BIND_AUTO_CREATE starts the service if it is not running.
    Intent intent = new Intent(mContext, YYMediaService.class);
    mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  private void doUnBindService()
  {
    // unbinding is skipped while the unbind test flag is set
    if (SdkConfig.getInstance().active)
    {
      return;
    }
    
    Logger.logDebug(TAG, "[YYMedia]start unbind yymedia service.");
    // mIsBound is cleared here as well, because onServiceDisconnected is not called for a normal
    // unbind.
    mContext.unbindService(mConnection);
    mIsBound = false;
  }

  /**
   * Runs once per instance. A second call returns true without rebuilding anything. The order
   * matters: environment paths, then SdkConfig, AudioParams and LorlaTorData, then the device
   * manager, and only then the native interface. YYMediaInterface.onCreate is the last step, and
   * its result is what bind() reports.
   */
  private boolean createSdk()
  {
    // A second bind on the same instance returns true here and does not rebuild anything.
    if (mIsSdkCreated)
    {
      Logger.logDebug(TAG, "sdk has been created...");
      return true;
    }

    // Config output defaults to the app files dir with a trailing separator, replacing any earlier
    // setFileOutputDir config value.
    SdkEnvironment.appFilesDir = mContext.getFilesDir().getPath();
    SdkEnvironment.configOutputDir = SdkEnvironment.appFilesDir + File.separator;

    // The external-storage debug default applies only when setFileOutputDir has not already set
    // the debug dir.
    if(!SdkEnvironment.debugFileOutputDirInit) {
      SdkEnvironment.debugOutputDir =
      Environment.getExternalStorageDirectory() + File.separator + "sdk" + File.separator;

      SdkEnvironment.debugFileOutputDirInit = true;

    }

    Logger.logInfo(TAG, "[YYMediaAPI]create instance @" + SystemClock.uptimeMillis());
    Logger.logInfo(TAG, "[YYMediaAPI]SDK Version:" + getVersion());
    Logger.logInfo(TAG, "[YYMediaAPI]SDK Version Code:" + getVersionCode());
    Logger.logInfo(TAG, "[YYMediaAPI]SDK Version Tag:" + "release-build");
    
    /** set version and build info */
    YYMediaJniProxy.yymedia_set_build_info(getVersionCode(), getVersion(), getVersionTag(),
        false, "Android", Build.VERSION.SDK_INT);

    Logger.logInfo(TAG, "versionCode " + getVersionCode() + " versionName " + getVersion()
          + " versionTag " + "release-build" + " DEBUG " + false
          + " Android Version " + Build.VERSION.SDK_INT);

    mMessageHandler = new MediaMessageHandler();

    // A fresh SdkConfig replaces any previous one, so flags set before bind, such as
    // enableMicTest's, are lost here.
    SdkConfig.instance = new SdkConfig();
    SdkConfig.instance.reset();

    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    int systemStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Derived from the maximum music stream volume plus 5; for example, a maximum of 15 gives 21.
    SdkConfig.getInstance().mode = 1 + systemStreamVolume + 4;

    // LorlaTorData must be initialised before the reads below, and AudioParams before the headset
    // status is set.
    LorlaTorData.init(mContext);

    AudioParams.init(mContext);

    final SdkEnvironment.EnvConfig envConfig = SdkEnvironment.CONFIG;
    // Each flag is read from LorlaTorData. isTrueBytes receives null when the key is absent.
    envConfig.useNv21 = envConfig.isTrueBytes(LorlaTorData.inst().get("video_use_nv21"));
    envConfig.focus10s = envConfig.isTrueBytes(LorlaTorData.inst().get("video_10s_focus"));
    envConfig.useYv12 = envConfig.isTrueBytes(LorlaTorData.inst().get("video_use_yv12"));
    envConfig.autoFocusMode = envConfig.isTrueBytes(LorlaTorData.inst().get("video_auto_focus_mode"));

    // Only the first byte is used, and a missing key leaves the existing value.
    byte[] cameraOrientationBytes = LorlaTorData.inst().get("video_camera_orientation");
    if (cameraOrientationBytes != null) {
      envConfig.cameraOrientation = cameraOrientationBytes[0];
    }

    byte[] comfortNoiseDbBytes = LorlaTorData.inst().get("comfort_noise_db");
    if (comfortNoiseDbBytes != null)  {
      envConfig.reservedByte0 = comfortNoiseDbBytes[0];
    }

    byte[] videoEncodecConfigBytes = LorlaTorData.inst().get("video_encodec_config");
    if (videoEncodecConfigBytes != null) {
      // The bytes are decoded with the platform charset and parsed as decimal; text that is not a
      // number throws NumberFormatException out of createSdk. A missing key gives 0, here and in
      // the codec settings below.
      envConfig.encodecConfig = Integer.parseInt(new String(videoEncodecConfigBytes));
    } else {
      envConfig.encodecConfig = 0;
    }

    byte[] videoDecodecConfigBytes = LorlaTorData.inst().get("video_decodec_config");
    if (videoDecodecConfigBytes != null) {
      envConfig.decodecConfig = Integer.parseInt(new String(videoDecodecConfigBytes));
    } else {
      envConfig.decodecConfig = 0;
    }

    byte[] videoHWCodecConfigBytes = LorlaTorData.inst().get("video_hw_codec_config");
    if (videoHWCodecConfigBytes != null) {
      envConfig.hwCodecConfig = Integer.parseInt(new String(videoHWCodecConfigBytes));
    } else {
      envConfig.hwCodecConfig = 0;
    }

    byte[] videoForceDisableHwDec = LorlaTorData.inst().get("video_force_disable_hw_decoder");
    if (videoForceDisableHwDec != null) {
      envConfig.forceDisableHwDecoder = Integer.parseInt(new String(videoForceDisableHwDec));
    } else {
      envConfig.forceDisableHwDecoder = 0;
    }

    byte[] videoHWCodecConfigForEncBytes = LorlaTorData.inst().get("video_hw_codec_config_for_enc");
    if (videoHWCodecConfigForEncBytes != null) {
      envConfig.reservedInt0 = Integer.parseInt(new String(videoHWCodecConfigForEncBytes));
    } else {
      envConfig.reservedInt0 = 0;
    }
    Logger.logInfo("SdkEnvironment", "init: " + "videoHWCodecConfigForEnc " + envConfig.reservedInt0 + " videoHWCodecConfig " + envConfig.hwCodecConfig);

    byte[] videoH264ColorFormatBytes =  LorlaTorData.inst().get("video_codec_h264_hardware_colorformat");
    if (videoH264ColorFormatBytes != null) {
      envConfig.h264HwColorFormat = Integer.parseInt(new String(videoH264ColorFormatBytes));
    } else {
      envConfig.h264HwColorFormat = 0;
    }

    byte[] videoH265ColorFormatBytes =  LorlaTorData.inst().get("video_codec_h265_hardware_colorformat");
    if (videoH265ColorFormatBytes != null) {
      envConfig.h265HwColorFormat = Integer.parseInt(new String(videoH265ColorFormatBytes));
    } else {
      envConfig.h265HwColorFormat = 0;
    }
    Logger.logInfo("yy-audio", "VIDEO_CONFIG: "
            + "ENC:" + envConfig.encodecConfig
            + ", DEC:" + envConfig.decodecConfig + ", H264 Format:" + envConfig.h264HwColorFormat
            + ", H265 Format" + envConfig.h265HwColorFormat
            + ", VIDEO_HW_CONFIG:" + envConfig.hwCodecConfig);

    final byte[] videoCongestionModeBytes = LorlaTorData.inst().get("video_congestion_mode");
    if (videoCongestionModeBytes != null) {
      int congPlayKapId = Integer.parseInt(new String(videoCongestionModeBytes));
      envConfig.congestionMode = congPlayKapId;
    } else {
      // A missing congestion key defaults to 1, unlike the codec settings above that default to 0.
      envConfig.congestionMode = 1;
    }
    Logger.logInfo("yy-audio", "VIDEO_CONGESTION_MODE:" + envConfig.congestionMode + ", VIDEO_WEBRTC_ALGO_SETTING:" + envConfig.reservedInt2);


    //audio
    final byte[] earFeedbackParamsBytes = LorlaTorData.inst().get("ear_feedback_params");
    if (earFeedbackParamsBytes != null) {
      int earbackParam = Integer.parseInt(new String(earFeedbackParamsBytes));
      envConfig.earFeedbackParams = earbackParam;
    } else {
      // A missing ear feedback key defaults to 1.
      envConfig.earFeedbackParams = 1;
    }
    Logger.logInfo("yy-audio", "OpenSLDevice ear feedback params " + envConfig.earFeedbackParams);


    final byte[] bytesOpenslRecordParams = LorlaTorData.inst().get("opensl_record_params");
    // Needs at least 6 bytes. Bytes 2 and 3 form a little-endian 16-bit value; for example, 0x40
    // and 0x01 give 64 + 256 = 320. Shorter or missing data logs an error and leaves the fields
    // unchanged.
    if (bytesOpenslRecordParams != null && bytesOpenslRecordParams.length >= 6) {
      envConfig.openslRecordParam0 = bytesOpenslRecordParams[0];
      envConfig.openslRecordParam1 = bytesOpenslRecordParams[1];
      envConfig.openslRecordParam2 = (short) ((0x0FF & (bytesOpenslRecordParams[2])) + ((0x0FF & (bytesOpenslRecordParams[3])) << 8));
      envConfig.openslRecordParam3 = bytesOpenslRecordParams[4];
      envConfig.openslRecordParam4 = bytesOpenslRecordParams[5];
      Logger.logInfo("yy-audio", "OpenSLDevice OPENSL_RECORD_PARAMS useOpenslRecord:" + envConfig.openslRecordParam0
              + ", openslRecordSampleRateInKHz:" + envConfig.openslRecordParam1
              + ", openslRecordMinBufSize:" + envConfig.openslRecordParam2
              + ", openslRecordRingBufSizeIn10ms:" + envConfig.openslRecordParam3
              + ", openslRecordSource:" + envConfig.openslRecordParam4);
    } else {
      Logger.logError("yy-audio", "OpenSLDevice OPENSL_RECORD_PARAMS param error");
    }


    final byte[] videoFaceBeautifyBytes = LorlaTorData.inst().get("video_face_beautify");
    // Read only when the key is present, so the previous flag stays otherwise.
    if (videoFaceBeautifyBytes != null) {
      envConfig.faceBeautify = envConfig.isTrueBytes(videoFaceBeautifyBytes);
    }

    final byte[] bytesCpuHeatVer = LorlaTorData.inst().get("cpu_heat_ver");
    if (bytesCpuHeatVer != null) {
      byte cpuHeatVer = bytesCpuHeatVer[0];
      envConfig.cpuHeatVersion = cpuHeatVer;
      // The relic data is read only for version 0 and only when at least 12 bytes are present.
      if (cpuHeatVer == 0) {
        final byte[] bytesCpuHeatRelic = LorlaTorData.inst().get("cpu_heat_relic");
        if (bytesCpuHeatRelic != null && bytesCpuHeatRelic.length >= 12) {
          envConfig.bytesToInts(bytesCpuHeatRelic, envConfig.cpuHeatRelic);
        }
      }
    }

    // Runs after AudioParams.init and the config reads, before the device manager is built.
    AudioParams.inst().setNativeSampleRate();

    mADM = new AudioDeviceManager(mContext);
    Logger.logError("StartSeq", "AudioDeviceManager run");
    if (!mADM.groupCall)
    {
      Logger.logVerbose("AudioDeviceManager", "Current Mode is " + mADM.audioManager.getMode());
    }

    // The headset detector must exist once the device manager is built; otherwise creation stops
    // with a NullPointerException.
    AudioHeadsetDetector headsetDetector = AudioDeviceManager.headsetDetector;
    if (headsetDetector == null)
    {
      throw new NullPointerException();
    }
    Logger.logVerbose("AudioHeadsetDetector", "registerHeadsetPlugReceiver()");
    try
    {
      AudioParams params = AudioParams.inst();
      // Registers only once per detector. The sticky intent gives the current plug state: status 2
      // for a headset with mic, 1 without mic, 0 when none.
      if (!headsetDetector.registered)
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // the sticky broadcast reports the headset state at registration time
        Intent intent = headsetDetector.context.registerReceiver(headsetDetector.receiver, filter);
        headsetDetector.registered = true;
        if (intent != null)
        {
          headsetDetector.state = intent.getIntExtra("state", 0);
          headsetDetector.microphone = intent.getIntExtra("microphone", 0);
          headsetDetector.name = intent.getStringExtra("name");
          if (headsetDetector.state == 1)
          {
            Logger.logWarn("AudioHeadsetDetector", "Headset \"" + headsetDetector.name + "\" with"
                + (headsetDetector.microphone == 1 ? "" : "out") + " mic is already pluged in");
            if (headsetDetector.microphone == 1)
            {
              params.setHeadsetStatus(2);
            }
            else
            {
              params.setHeadsetStatus(1);
            }
          }
        }
        // Also covers a null sticky intent, where state keeps its earlier value, so anything other
        // than 1 counts as no headset.
        if (headsetDetector.state != 1)
        {
          params.setHeadsetStatus(0);
          Logger.logWarn("AudioHeadsetDetector", "No headset detected");
        }
      }
    }
    catch (Exception e)
    {
      Logger.logError("AudioHeadsetDetector", "registerHeadsetPlugReceiver error");
    }

    // One AudioSettings object is shared by the manager and both configs. The static play and
    // record controllers must already exist at this point, or these calls throw.
    AudioSettings settings = new AudioSettings();
    mADM.computeRoute(settings, true);
    AudioDeviceManager.playDeviceController.applyConfig(settings);
    AudioDeviceManager.recordDeviceController.applyConfig(settings);
    // initialized is what releaseSdk checks before tearing the device manager down.
    mADM.initialized = true;
    Logger.logWarn("AudioDeviceManager", "Current Mode is " + mADM.audioManager.getMode() + ", speaker:" + mADM.audioManager.isSpeakerphoneOn());
    mADM.started = true;
    // Published statically so code without this object, such as setPlayerRole, can reach the
    // manager.
    AudioDeviceManager.instance = mADM;

    mMediaInterface = new YYMediaInterface(mMessageHandler);
    boolean ret = mMediaInterface.onCreate(mContext, mAppType, mAppSubType);
    // Pushes a live-host flag that may have been set before bind.
    mMediaInterface.setIsLiveHost(mIsLiveVideoHost);
    
    // Marked created even if onCreate returned false; the caller sees that result only through
    // bind's return value.
    mIsSdkCreated = true;
    Logger.logDebug(TAG, "[YYMedia] Sdk Created.");
    return ret;
  }

  /**
   * Does nothing unless created. The handler is shut down first so no callback reaches a
   * half-destroyed engine, then the engine, then the device manager with its static controllers,
   * and LorlaTorData last.
   */
  private void releaseSdk()
  {
    if (!mIsSdkCreated)
    {
      Logger.logDebug(TAG, "has no sdk to release...");
      return;
    }
    
    mMessageHandler.shutdown();
    mMessageHandler = null;

    SdkConfig.instance.reset();

    mMediaInterface.onDestroy();
    mMediaInterface = null;
    
    // When the manager never finished initializing, the device teardown is skipped but the field
    // is still set to null below.
    if (!mADM.initialized)
    {
      Logger.logError("AudioDeviceManager", "[AudioDeviceManager] onDestroy has no initiated...");
    }
    else
    {
      mADM.stopMonitorThread();
      Logger.logVerbose("AudioDeviceManager", "ADM destroying 160725 allinone lianmai on " + Build.MODEL + "," + Build.VERSION.RELEASE);
      // Detaches this object from the focus tracker before the tracker reference is dropped.
      AudioDeviceManager.micStateTracker.setPlayer(null, false);

      AudioPlayConfig playConfig = AudioDeviceManager.playDeviceController;
      Logger.logVerbose("AudioPlayConfig", "Player reset done");
      playConfig.paused = false;
      AudioDeviceManager.recordDeviceController.reset();

      AudioHeadsetDetector headsetDetector = AudioDeviceManager.headsetDetector;
      Logger.logVerbose("AudioHeadsetDetector", "unregisterHeadsetPlugReceiver()");
      AudioParams params = AudioParams.inst();
      if (params != null)
      {
        params.setHeadsetStatus(-1);
      }
      // The receiver is unregistered only if registered, and the state fields are reset to -1 and
      // an empty name so a new createSdk starts clean.
      if (headsetDetector.registered)
      {
        try
        {
          headsetDetector.context.unregisterReceiver(headsetDetector.receiver);
          headsetDetector.registered = false;
        }
        catch (Exception e)
        {
        }
        headsetDetector.state = -1;
        headsetDetector.microphone = -1;
        headsetDetector.name = "";
      }

      Logger.logWarn("AudioDeviceManager", "Setting Mode to 0");
      // Returns the system audio mode to normal.
      mADM.audioManager.setMode(AudioManager.MODE_NORMAL);
      mADM.initialized = false;
      mADM.deviceReady = false;
      mADM.appType_ = AppType.Unknown;
      mADM.isHeadsetOn = false;
      // After these are set to null, methods that read the static controllers treat them as absent
      // until the next createSdk rebuilds them.
      AudioDeviceManager.recordDeviceController = null;
      AudioDeviceManager.playDeviceController = null;
      AudioDeviceManager.volumeController = null;
      AudioDeviceManager.micStateTracker = null;
      AudioDeviceManager.sessionState = null;
      AudioDeviceManager.headsetDetector = null;
      mADM.context = null;
    }
    
    mADM = null;
    
    LorlaTorData.release();

    // Cleared last, so createSdk can run again on this instance.
    mIsSdkCreated = false;
    Logger.logDebug(TAG, "[YYMedia] Sdk Released.");
  }

  /**
   * The resident release keeps the native interface, the device manager and the binding alive. It
   * only resets per-call state and releases LorlaTorData. mIsSdkCreated stays true, so calls keep
   * working afterwards.
   */
  private void releaseSdkForResident()
  {
    if (!mIsSdkCreated)
    {
      Logger.logDebug(TAG, "has no sdk to release2...");
      return;
    }
    
    // Dropping the ringtone listener avoids a callback into the finished call.
    mMessageHandler.setRingtoneCompletingListener(null);

    mIsCaller = false;
    // Mic muted and the role-related flags go back to their starting values, and the last role
    // becomes Unknown so the next role change is treated as new.
    mADM.micMuted = true;
    mADM.isRouteLocked = false;
    mADM.karaokeHost = false;
    mADM.karaokeAudience = false;
    mADM.interactive = false;
    mLastPlayerRole = PlayerRole.Unknown;

    LorlaTorData.release();
    Logger.logDebug(TAG, "[YYMedia] Sdk Released resident.");
  }

  /**
   * Logs the caller's stack trace whenever the sdk is missing; it returns false normally and
   * throws IllegalStateException when sIsDebug is set.
   */
  private boolean checkSdkCreated()
  {
    if (!mIsSdkCreated)
    {
      StringWriter stringWriter = new StringWriter(); 
      new Throwable().printStackTrace(new PrintWriter(stringWriter));
      Logger.logWarn(TAG, "sdk not created stack=" + stringWriter.toString());
      if (!sIsDebug)
      {
        return false;
      }
      throw new IllegalStateException("YYMedia sdk not created");
    }
    return true;
  }

  /**
   * Logs an error and returns false until onServiceConnected has set the service.
   */
  private boolean checkService()
  {
    if (!mIsBound || mServiceImpl == null)
    {
      Logger.logError(TAG, "[yymedia-svc]service haven't been bound!");
      return false;
    }
    return true;
  }

  public static int netType = 0;

  /**
   * Exact model strings; HashSet.contains compares with String.equals, so case must match.
   */
  public static final HashSet<String> MODELS_STEREO_ONLY;

  static
  {
    MODELS_STEREO_ONLY = new HashSet<>();
    MODELS_STEREO_ONLY.add("MI 2");
    MODELS_STEREO_ONLY.add("MI-ONE Plus");
    MODELS_STEREO_ONLY.add("MI 1S");
    MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
    MODELS_STEREO_ONLY.add("Coolpad 5891");
  }

  public static final int NETWORK_WIFI = 1;
  public static final int NETWORK_2G = 2;
  public static final int NETWORK_3G = 3;
  public static final int NETWORK_UNKNOWN = 5;

  /**
   * Speaker selector values: 0 for the earpiece and 1 for the loudspeaker.
   */
  public static final int EARPIECE = 0;
  public static final int LOUDSPEAKER = 1;
  

  /**
  * 成功
  *     OP_SUCCESS_MS_IP_REPORT 为当前网络上报成功
  **/
  public static final int OP_SUCCESS_MS_IP_REPORT = 1001;
  /**
  * 失败
  *   OP_FAIL_MS_IP_REPORT 为当前网络上报失败
  **/
  public static final int OP_FAIL_MS_IP_REPORT = 1002;
  public static final int OP_MEDIA_AUDIO_FLAG_REPORT = 1003;
  
  public static final int OP_MEDIA_MIC_INFO_UPDATE = 1004;
  
  public static final int OP_MEDIA_ROOM_USER_LIST = 1005;
  
  /**
   * 排麦申请成功
   */
  public static final int OP_MEDIA_ENABLE_MIC_RES = 1006;
  
  /**
   * 排麦申请失败
   */
  public static final int OP_MEDIA_ENABLE_MIC_FAILED = 1007;
  
  /**
   * 排麦列表拉取失败
   */
  public static final int OP_MEDIA_GET_ROOM_USER_LIST_FAILED = 1008;
  
  /**
   * 被踢出
   */
  public static final int OP_MEDIA_KICKED = 1009;

  /**
   * 接收额外数据
   */
  public static final int OP_MEDIA_RECV_EXTRA_DATA = 1010;


  /**
   * 媒体服务op code
   */

  public static final int OP_ADD_SERVER_LIST = 301;
  public static final int OP_RESET_SERVER_LIST = 305;

  /**
   * 媒体连接服务返回Message What代表的状态
   */
  public static final int MEDIA_SERVER_CONNECTED = 901;
  /**
   * Status codes run from 901 to 931, with 907 and 908 not defined.
   */
  public static final int MEDIA_SERVER_CONNECTED_TCP = 902;
  public static final int MEDIA_SERVER_CONNECTING = 903;
  public static final int MEDIA_SERVER_CONNECT_FAIL = 904;
  public static final int MEDIA_P2P_CONNECTED = 905;
  public static final int MEDIA_P2P_DISCONNECTED = 906;
  public static final int MEDIA_PEER_CONNECTED = 909;
  public static final int MEDIA_PEER_NOT_ALIVE = 910;
  public static final int MEDIA_PEER_BECOME_ALIVE = 911;
  public static final int MEDIA_RECORDER_DEVICE_ERROR = 912;
  public static final int MEDIA_FIRST_VOICE_RECEIVED = 913;
  public static final int MEDIA_AUDIO_RECORD_ALL_ZERO = 914;
  public static final int MEDIA_NO_VOICE_PLAYED = 915;
  public static final int MEDIA_VOICE_PLAYED = 916;
  public static final int MEDIA_VOICE_QUALITY_LOW = 917;
  public static final int MEDIA_VOICE_QUALITY_NORMAL = 918;
  public static final int MEDIA_AUDIO_RECORD_STARTED = 919;
  public static final int MEDIA_REGET_MS_LIST = 920;
  public static final int MEDIA_RESET_AUDIO_RECORD_ALL_ZERO = 921;
  public static final int MEDIA_FIRST_FRAME_PLAYED = 922;
  public static final int MEDIA_FIRST_FRAME_ARRIVED = 923;
  public static final int MEDIA_FIRST_PACKET_SENDED = 924;
  public static final int MEDIA_USER_INACTIVE = 925;
  public static final int MEDIA_USER_REACTIVE = 926;
  
  public static final int MEDIA_PLAY_RECORD_PROCESS_DONE = 927;
  public static final int MEDIA_CONNECT_ERROR = 928;
  public static final int MEDIA_REDIRECT_DIRECTORIP = 929;//重定向DirectorIp
  public static final int MEDIA_LOGIN_DIRECTOR_RES = 930;//登入DirectorIp 返回结果
  public static final int MEDIA_AUDIO_RECORD_INITFAILED = 931;

  /**
   * Karaoke stop reasons: -1 for a file format that cannot be played, 0 for end of file, 1 when
   * stop was called.
   */
  public static final int KARAOKE_STOP_REASON_INVALID_FILE_FORMAT = -1;
  public static final int KARAOKE_STOP_REASON_END_OF_FILE = 0;
  public static final int KARAOKE_STOP_REASON_STOP_WAS_CALLED = 1;

  /**
   * Types accepted by setFileOutputDir: OUTPUT_DEBUG sets the debug dir once and OUTPUT_CONFIG
   * sets the config dir every time.
   */
  public static final int OUTPUT_DEBUG = 0;
  public static final int OUTPUT_CONFIG = 1;


  /**
   * 获取传输数据数量的key值常量
   */
  public static final int AUDIO_STAT_RECORD_DATA = 0;
  public static final int AUDIO_STAT_SEND_TO_MS_BY_BYTES = 1;
  public static final int AUDIO_STAT_SEND_TO_MS_BY_PACKETS = 2;
  public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_BYTES = 3;
  public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_PACKETS = 4;

  /**
   * 获取丢包数量的key值常量
   */
  public static final int AUDIO_STAT_LOSS_FROM_MS_BY_PACKETS = 5;
  public static final int AUDIO_STAT_LOSS_BETWEEN_RECORD_ENCODED = 6;
  /**
   * 获取各个衡量指标的key值常量
   */
  public static final int AUDIO_STAT_RTT_MS_MAX = 7;
  public static final int AUDIO_STAT_RTT_MS_MIN = 8;
  public static final int AUDIO_STAT_RTT_MS_AVG = 9;

  public static final int AUDIO_STAT_JITTER_MAX = 10;
  public static final int AUDIO_STAT_JITTER_MIN = 11;
  public static final int AUDIO_STAT_JITTER_AVG = 12;

  public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_BYTES = 13;
  public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_PACKETS = 14;

  public static final int AUDIO_STAT_MS_IP = 15;

}
