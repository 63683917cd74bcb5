/*
 * Connects Java to a native media engine: native methods let Java drive the engine, and public
 * callback methods receive its events and configuration. Configuration pairs that arrive through
 * onCallConfig and onMediaParams are decoded key by key into the shared SdkEnvironment.CONFIG,
 * AudioParams and AudioDeviceManager state. After decoding, the config listeners are notified and
 * applyToSdkData is called. Status codes are turned into listener status numbers on the connection
 * listener. Audio, karaoke, effect and data events are packed into Object arrays and passed
 * through YYMediaInterface.sendMediaMessage under numeric message ids. UDP port bookkeeping goes
 * to an SdkDataListener, and a log sink switches native log forwarding on or off.
 */
package com.ralbevan.mobile.mediasdk;

import android.content.Context;
import android.os.Debug;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.LorlaTorData;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.Map;

import sg.bigo.opensdk.utils.Log;

import app.audio.LogTracker;

import app.log2.Logger;
import app.audio2.BluetoothConfig;
import app.audio2.AudioDeviceManager;

public class YYMediaJniProxy {
    /**
     * Tag for most log lines written here; the video codec decoding under key 206 logs under its
     * own tags instead.
     */
    public static final String TAG = "yy-media";
  
    public long native_mediaHandler = 0;
    public long native_mediaSdkHelper = 0;

    /**
     * Receiver for every sendMediaMessage relay below. While it is null, those events are dropped
     * without a log line.
     */
    public YYMediaInterface mMediaInterface = null;

    public YYMedia.StatEventListener mStatEventListener;

    /**
     * Written only by setLogHandler. onLogHandlerCallback copies it to a local before checking it,
     * so one callback sees a single consistent value.
     */
    public Logger.LogSink mLogHandler = null;

    public void setYYMediaInterface(YYMediaInterface mediaInterface) {
        mMediaInterface = mediaInterface;
    }

    /**
     * Status codes reported by the native side. They run 0 to 35 without gaps, then jump to 60 and
     * 61. onMsgCallBack handles the scalar codes, onMsgLongArrCallBack handles the array-carrying
     * codes 31 to 35 and 61, and onMapCallback handles only 61.
     */
    public static class MediaMsgCode {
      public static final int kMediaServerConnected = 0;
      public static final int kMediaServerConnectedTCP = 1;
      public static final int kMediaServerConnecting = 2;
      public static final int kMediaServerConnectFail = 3;
      public static final int kMediaPeerConnected = 4;
      public static final int kMediaPeerNotAlive = 5;
      public static final int kMediaPeerBecomeAlive = 6;
      public static final int kMediaRegetMSList = 7;
      public static final int kMediaAudioInterrupted = 8;
      public static final int kMediaAudioRecordDeviceError = 9;
      public static final int kMediaSdkAudioInitializeFailed = 10;
      public static final int kMediaAudioP2pConnected = 11;
      public static final int kMediaAudioP2pDisconnected = 12;
      public static final int kMediaAudioInterruptResumeSuccess = 13;
      public static final int kMediaAudioInterruptResumeFail = 14;
      public static final int kMediaFirstVoiceReceived = 15;
      public static final int kMediaNoVoicePlayed = 16;
      public static final int kMediaVoicePlayed = 17;
      public static final int kMediaVoiceQualityLow = 18;
      public static final int kMediaVoiceQualityNormal = 19;
      public static final int kMediaFirstFramePlayed = 20;
      public static final int kMediaFirstFrameArrived = 21;
      public static final int kMediaFirstPacketSended = 22;
      public static final int kMediaSdkUserInactive = 23;
      public static final int kMediaSdkUserReactive = 24;
      public static final int kMediaSdkPlayRecordProcessDone = 25;
      public static final int kMediaSdkServerConnectError = 26;
      public static final int kMediaSdkRedirectDirectorIP = 27;
      public static final int kMediaSdkSuccessMsIpReport = 28;
      public static final int kMediaSdkFailMsIpReport = 29;
      public static final int kMediaSdkMediaAudioFlagReport = 30;
      public static final int kMediaMicInfoUpdate = 31;
      public static final int kMediaRoomUserList = 32;
      public static final int kMediaEnableMicRes = 33;
      public static final int kMediaEnableMicFailed = 34;
      public static final int kMediaGetRoomUserListFailed = 35;
      public static final int kMediaKicked = 60;
      public static final int kMediaOnRecvExtraData = 61;
    }

    public YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;

    public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener) {
        // The same listener is also installed on the AudioDeviceManager singleton, so both paths
        // report to one object. Passing null clears it in both places.
        mMediaConnStatusListener = listener;
        AudioDeviceManager.getInstance().connectionListener = mMediaConnStatusListener;
    }

    /**
     * Decodes parallel arrays in which values[i] belongs to keys[i]. The loop runs over
     * keys.length, so values must be at least as long as keys. Pairs are handled in array order,
     * so a key that appears twice ends with its last value. Keys without a dedicated case fall
     * through to the AudioParams.mMap lookup, and keys missing there too are ignored. After the
     * loop come listener notification, applyToSdkData, codec strings for LorlaTorData, and a
     * second pass for Bluetooth routing and streamVolumes.
     */
    public void onCallConfig(int[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
           // Every pair is logged at error level under the [net-adapter] prefix, whether or not
           // its key is recognised.
           Logger.logError(TAG, "[net-adapter]key:" + keys[i] + " -> value:" + values[i]);
           switch (keys[i]) {
               case 1: {
                  // Keys 1 and 2 pass their raw value into AEC mode slots 0 and 1 without range
                  // checks.
                  AudioParams.inst().setAecModeConfig(0, values[i]);
               }
               break;
               case 2: {
                  AudioParams.inst().setAecModeConfig(1, values[i]);
               }
               break;
               case 108: {
                  // Only values 1 to 49 are accepted, and that range fits in a byte without
                  // wrapping. Anything outside it, including 0 and negatives, leaves the previous
                  // setting untouched.
                  if (values[i] > 0 && 50 > values[i]) {
                      SdkEnvironment.CONFIG.playBlockNum = (byte) values[i];
                      // Unlike key 109, key 108 is also pushed to AudioParams through its mMap
                      // entry, so both stores get the same block count.
                      AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(keys[i]), values[i]);
                  }
               }
               break;
               case 109: {
                  if (values[i] > 0 && 50 > values[i]) {
                      SdkEnvironment.CONFIG.recordBlockNum = (byte) values[i];
                  }
               }
               break;
               case 121: {
                  // Math.abs makes the sign irrelevant. Integer.MIN_VALUE stays negative under
                  // abs, fails the value > 0 test and takes the disabling branch.
                  int value = Math.abs(values[i]);
                  // the ninth decimal digit must not exceed 3
                  if (value > 0 && 3 >= (byte) (int) (value / 1E08 % 10.0)) {
                      SdkEnvironment.CONFIG.openslPlayParam0 = 1;
                      // The lowest two decimal digits go to param2 and the next two to param3.
                      // Both are 0 to 99, so the byte casts never wrap.
                      SdkEnvironment.CONFIG.openslPlayParam2 = (byte) (value % 100);
                      SdkEnvironment.CONFIG.openslPlayParam3 = (byte) (value / 100 % 100);
                  } else {
                      // Only the enable flag is cleared; param2 and param3 keep whatever they held
                      // before.
                      SdkEnvironment.CONFIG.openslPlayParam0 = 0;
                  }
               }
               break;
               case 122: {
                  int value = Math.abs(values[i]);
                  // The record gate uses the digit in the 10^7 place, one position lower than key
                  // 121, and integer division. Worked case: 4123 / 10000000 = 0, so check is 0 and
                  // the block runs.
                  byte check = (byte) (value / 10000000 % 10);
                  if (value > 0 && 3 >= check) {
                      Logger.logError(TAG, "OpenSLDevice server requires to use opensl record value:" + value);
                      SdkEnvironment.CONFIG.openslRecordParam0 = 1;
                      // The lowest three digits go to param1 and the next three to param2. The
                      // byte cast keeps only the low eight bits, so 200 would be stored as -56.
                      // The short has room for 0 to 999. For 4123, param1 = 123 and param2 = 4.
                      SdkEnvironment.CONFIG.openslRecordParam1 = (byte) (value % 1000);
                      SdkEnvironment.CONFIG.openslRecordParam2 = (short) (value / 1000 % 1000);
                      // The digit in the 10^6 place is used. When that digit is 0, as for 4123, it
                      // is replaced with 3 before being stored in param4.
                      byte audioSource = (byte) (value / 1000000 % 10);
                      if (audioSource <= 0) {
                          audioSource = 3;
                      }
                      SdkEnvironment.CONFIG.openslRecordParam4 = audioSource;
                      Logger.logError(TAG, "OpenSLDevice server requires to use opensl record audiosource:"
                              + SdkEnvironment.CONFIG.openslRecordParam4 + ", sampleRate:"
                              + SdkEnvironment.CONFIG.openslRecordParam1 + ", minBufSize:"
                              + SdkEnvironment.CONFIG.openslRecordParam2);
                  } else {
                      SdkEnvironment.CONFIG.openslRecordParam0 = 0;
                  }
               }
               break;
               case 134: {
                  AudioParams.inst().setAudioCpuHeatIncConfig(values[i]);
               }
               break;
               case 135: {
                  AudioParams.inst().setAudioCpuHeatDecConfig(values[i]);
               }
               break;
               case 162: {
                  // Values of 16 and up carry a high part that gates the write, and only the low
                  // four bits are stored. Worked case: 37 gives high = 2, so 37 % 16 = 5 is set.
                  // At 2048, (byte)128 wraps to -128, the gate fails and 0 is written; any value
                  // of 0 or below also writes 0.
                  byte high = (byte) (values[i] / 16);
                  if (values[i] > 0 && high >= 0) {
                      AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(keys[i]), values[i] % 16);
                  } else {
                      AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(keys[i]), 0);
                  }
               }
               break;
               case 167: {
                  // Stored verbatim, with no range check, and logged.
                  SdkEnvironment.CONFIG.earFeedbackParams = values[i];
                  Logger.logError(TAG, "OpenSLDevice earFeedbackParams value:" + values[i]);
               }
               break;
               case 200: {
                  // Keys 200, 201, 203 and 204 become true only for exactly 1. Any other value,
                  // including 2 or -1, clears the flag.
                  SdkEnvironment.CONFIG.useNv21 = values[i] == 1;
               }
               break;
               case 201: {
                  SdkEnvironment.CONFIG.focus10s = values[i] == 1;
               }
               break;
               case 202: {
               }
               break;
               case 203: {
                  SdkEnvironment.CONFIG.useYv12= values[i] == 1;
               }
               break;
               case 204: {
                  SdkEnvironment.CONFIG.autoFocusMode = values[i] == 1;
               }
               break;
               case 205: {
                  // The byte cast keeps only the low eight bits of the server value.
                  SdkEnvironment.CONFIG.cameraOrientation = (byte)values[i];
               }
               break;
               case 206: {
                  // Both codec configs and both colour formats are reset first, so a 207 or 208
                  // pair placed before 206 in the same arrays is wiped out. Put it after 206 for
                  // it to stick.
                  SdkEnvironment.CONFIG.encodecConfig = 0;
                  SdkEnvironment.CONFIG.decodecConfig = 0;
                  SdkEnvironment.CONFIG.h264HwColorFormat = 0;
                  SdkEnvironment.CONFIG.h265HwColorFormat = 0;
                  int encodecFlag = values[i] & (0x000000FF);//取低八位编码信息
                  int decodecFlag = (values[i] & (0x00FF0000)) >> 16;//取16-23位编码信息
                  // Bit 0 overrides the other bits and sets only 0x80000000. Otherwise bits 1 to 3
                  // map to 0x1, 0x2 and 0x4. Worked case: 0x00120006 gives encodecFlag 0x06, which
                  // becomes 0x1 | 0x2 = 0x3.
                  if ((encodecFlag & 0x01) != 0) {
                      SdkEnvironment.CONFIG.encodecConfig = 0x80000000;
                  } else {
                      if ((encodecFlag & 0x02) != 0) {
                          SdkEnvironment.CONFIG.encodecConfig = 0x00000001;
                      }
                      if ((encodecFlag & 0x04) != 0) {
                          SdkEnvironment.CONFIG.encodecConfig |= 0x00000002;
                      }
                      if ((encodecFlag & 0x08) != 0) {
                          SdkEnvironment.CONFIG.encodecConfig |= 0x00000004;
                      }

                      // This check reads bits 21 to 23 of the raw value, which are also bits 5 to
                      // 7 of decodecFlag. It runs only when encoder bit 0 is clear. For 0x00120006
                      // those bits are zero, so 0x10000000 is added, giving 0x10000003.
                      if(0 == ((values[i] & 0xE00000)>>21)){
                          final int qcomChip = 0x10000000;
                          SdkEnvironment.CONFIG.encodecConfig |= qcomChip;
                          Logger.logInfo("yy-videoencoder", "Qcom logic: available");
                      } else {
                          Logger.logError("yy-videoencoder", "There's something wrong in ServerConfig!");
                      }
                  }
                  // The decoder follows the same scheme on bits 16 to 23, and its bit 4 adds
                  // 0x20000000. For 0x00120006, decodecFlag is 0x12: bit 1 gives 0x1 and bit 4
                  // gives 0x20000000, so the result is 0x20000001.
                  if ((decodecFlag & 0x01) != 0) {
                      SdkEnvironment.CONFIG.decodecConfig = 0x80000000;
                  } else {
                      if ((decodecFlag & 0x02) != 0) {
                          SdkEnvironment.CONFIG.decodecConfig |= 0x00000001;
                      }
                      if ((decodecFlag & 0x04) != 0) {
                          SdkEnvironment.CONFIG.decodecConfig |= 0x00000002;
                      }
                      if ((decodecFlag & 0x08) != 0) {
                          SdkEnvironment.CONFIG.decodecConfig |= 0x00000004;
                      }

                      if((decodecFlag & 0x10)!= 0){
                          final int qcomChip = 0x20000000;
                          SdkEnvironment.CONFIG.decodecConfig |= qcomChip;
                      }
                  }
                  // The configs are printed as signed decimal ints, so a value of 0x80000000
                  // appears as -2147483648 in this line.
                  Logger.logInfo("yy-audio",  "VIDEO_CONFIG: ENC:" + SdkEnvironment.CONFIG.encodecConfig + ", DEC:" + SdkEnvironment.CONFIG.decodecConfig);
               }
               break;
               case 207: {
                  SdkEnvironment.CONFIG.h264HwColorFormat = values[i];
               }
               break;
               case 208: {
                  SdkEnvironment.CONFIG.h265HwColorFormat = values[i];
               }
               break;
               case 209: {
                  // Any nonzero value, negatives included, turns face beautify on.
                  if (values[i] == 0) {
                    SdkEnvironment.CONFIG.faceBeautify = false;
                  } else {
                    SdkEnvironment.CONFIG.faceBeautify = true;
                  }
               }
               break;
               case 210: {
                  SdkEnvironment.CONFIG.hwCodecConfig = values[i];
               }
               break;
               case 215: {
                    // Here the sense is inverted: a value of 0 sets useHardwareFlag to true and
                    // any other value sets it to false.
                    SdkEnvironment.CONFIG.useHardwareFlag = values[i] == 0;
               }
               break;
               case 216: {
                    SdkEnvironment.CONFIG.reservedInt0 = values[i];
               }
               break;
               case 232: {
                  SdkEnvironment.CONFIG.hwCodecConfigLocalPlay = values[i];
               }
               break;
               default: {
                  // Fallback for every key not listed above. A key is forwarded only when
                  // AudioParams.mMap has an entry for it, and that mapped index is what
                  // setParamsFromIndex receives.
                  if (AudioParams.mMap.get(keys[i]) != null) {
                      AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(keys[i]), values[i]);
                  }
               }
               break;
           }
        }

        // Listeners run once, after the whole array has been decoded, so they see the final state
        // of the batch rather than partial updates. They also run before applyToSdkData.
        for (SdkEnvironment.EnvConfig.ConfigListener listener : SdkEnvironment.CONFIG.configListeners) {
            listener.onConfigChanged();
        }

        SdkEnvironment.CONFIG.applyToSdkData();

        SdkEnvironment.EnvConfig config = SdkEnvironment.CONFIG;
        if (null != config) {
            // The ints are stored as the bytes of their decimal text in the platform default
            // charset. For example, a hwCodecConfig of 5 becomes the single byte of "5".
            LorlaTorData.inst().put("video_hw_codec_config", String.valueOf(config.hwCodecConfig).getBytes());
            LorlaTorData.inst().put("video_hw_codec_config_for_enc",  String.valueOf(config.reservedInt0).getBytes());

            AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();

            // This second pass stops at the shorter of the two arrays. It runs only after CONFIG
            // has already been applied above.
            for (int j = 0; j < keys.length && j < values.length; j++) {
                if (keys[j] == 133) {
                    // sessionState is static and changed in place, so these routes persist across
                    // calls. A digit with no case leaves the earlier route unchanged.
                    BluetoothConfig bluetoothConfig = AudioDeviceManager.sessionState;
                    int flag = values[j];
                    // each decimal digit of the flag selects a pair of route modes
                    if (flag >= 0) {
                        // Only a ones digit of 9 disables Bluetooth. No digit turns it back on, so
                        // once disabled it stays disabled as far as this method goes. A negative
                        // flag skips every digit.
                        if (flag % 10 == 9) {
                            bluetoothConfig.enabled = false;
                        }
                        // For the tens digit d from 1 to 9, the record route is picked from 0, 2,
                        // 3 by (d-1) % 3 and the play route by (d-1) / 3. So 1 gives (0,0), 5
                        // gives (2,2) and 9 gives (3,3). A digit of 0 changes nothing.
                        switch (flag / 10 % 10) {
                            case 1:
                                bluetoothConfig.primaryRecordRoute = 0;
                                bluetoothConfig.primaryPlayRoute = 0;
                                break;
                            case 2:
                                bluetoothConfig.primaryRecordRoute = 2;
                                bluetoothConfig.primaryPlayRoute = 0;
                                break;
                            case 3:
                                bluetoothConfig.primaryRecordRoute = 3;
                                bluetoothConfig.primaryPlayRoute = 0;
                                break;
                            case 4:
                                bluetoothConfig.primaryRecordRoute = 0;
                                bluetoothConfig.primaryPlayRoute = 2;
                                break;
                            case 5:
                                bluetoothConfig.primaryRecordRoute = 2;
                                bluetoothConfig.primaryPlayRoute = 2;
                                break;
                            case 6:
                                bluetoothConfig.primaryRecordRoute = 3;
                                bluetoothConfig.primaryPlayRoute = 2;
                                break;
                            case 7:
                                bluetoothConfig.primaryRecordRoute = 0;
                                bluetoothConfig.primaryPlayRoute = 3;
                                break;
                            case 8:
                                bluetoothConfig.primaryRecordRoute = 2;
                                bluetoothConfig.primaryPlayRoute = 3;
                                break;
                            case 9:
                                bluetoothConfig.primaryRecordRoute = 3;
                                bluetoothConfig.primaryPlayRoute = 3;
                                break;
                            default:
                                break;
                        }
                        // The hundreds digit handles only 1, 3, 4 and 7. Note that 4 gives record
                        // 3 and play 3 here, while in the tens digit 4 gives (0,2).
                        switch (flag / 100 % 10) {
                            case 1:
                                bluetoothConfig.intercomRecordRoute = 0;
                                bluetoothConfig.intercomPlayRoute = 0;
                                break;
                            case 3:
                                bluetoothConfig.intercomRecordRoute = 3;
                                bluetoothConfig.intercomPlayRoute = 0;
                                break;
                            case 4:
                                bluetoothConfig.intercomRecordRoute = 3;
                                bluetoothConfig.intercomPlayRoute = 3;
                                break;
                            case 7:
                                bluetoothConfig.intercomRecordRoute = 0;
                                bluetoothConfig.intercomPlayRoute = 3;
                                break;
                            default:
                                break;
                        }
                        // The thousands digit handles 1, 3, 7 and 9. Worked flag 7319: the ones
                        // digit 9 disables Bluetooth, tens 1 sets primary to (0,0), hundreds 3
                        // sets intercom to record 3 play 0, and thousands 7 sets speaker to record
                        // 0 play 3.
                        switch (flag / 1000 % 10) {
                            case 1:
                                bluetoothConfig.speakerRecordRoute = 0;
                                bluetoothConfig.speakerPlayRoute = 0;
                                break;
                            case 3:
                                bluetoothConfig.speakerRecordRoute = 3;
                                bluetoothConfig.speakerPlayRoute = 0;
                                break;
                            case 7:
                                bluetoothConfig.speakerRecordRoute = 0;
                                bluetoothConfig.speakerPlayRoute = 3;
                                break;
                            case 9:
                                bluetoothConfig.speakerRecordRoute = 3;
                                bluetoothConfig.speakerPlayRoute = 3;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // This runs for every pair, not only key 133, so all config keys and values are
                // copied into streamVolumes.
                deviceManager.streamVolumes.put(keys[j], values[j]);
            }
        }

    }

    /**
     * Handles a second parameter batch the same way, but only key 4130 is decoded and other keys
     * are just logged. Listeners and applyToSdkData still run even when no key matched.
     */
    public void onMediaParams(int[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
            Logger.logError(TAG, "[mediaparams]key:" + keys[i] + " -> value:" + values[i]);
            switch (keys[i]) {
                case 4130: {
                    SdkEnvironment.CONFIG.reservedInt2 = values[i];
                }
                break;

            }
        }
        for (SdkEnvironment.EnvConfig.ConfigListener listener : SdkEnvironment.CONFIG.configListeners) {
            listener.onConfigChanged();
        }

        SdkEnvironment.CONFIG.applyToSdkData();
    }

    /**
     * Lets Java code inject a config batch through the same decoding path that native callbacks
     * use.
     */
    public void setCallConfig(int[] keys, int[] values) {
       Logger.logError("AudioMicTest", "setCallConfig");
       onCallConfig(keys, values);
    }

    /**
     * Turns a scalar native code into a listener status number. The mapping is a lookup, not an
     * offset: 0 to 3 become 901 to 904, 4 to 6 become 909 to 911, and 11 and 12 become 905 and
     * 906. Codes 8, 10, 13, 14, 27, 31 to 35 and 61 have no case here and are only logged by the
     * default branch.
     */
    public void onMsgCallBack(int msgCode, long value) {

        // With no listener set, every code is discarded after one log line, even codes the switch
        // would handle.
        if (mMediaConnStatusListener == null) {
            Logger.logError(TAG, "mMediaConnStatusListener empty");
            return;
        }

        switch (msgCode) {
            case MediaMsgCode.kMediaServerConnected:
                mMediaConnStatusListener.onMediaConnectionStatusChange(901);
                break;

            case MediaMsgCode.kMediaServerConnectedTCP:
                mMediaConnStatusListener.onMediaConnectionStatusChange(902);
                break;

            case MediaMsgCode.kMediaServerConnecting:
                mMediaConnStatusListener.onMediaConnectionStatusChange(903);
                break;

            case MediaMsgCode.kMediaServerConnectFail:
                mMediaConnStatusListener.onMediaConnectionStatusChange(904);
                break;

            case MediaMsgCode.kMediaPeerConnected:
                mMediaConnStatusListener.onMediaConnectionStatusChange(909);
                break;

            case MediaMsgCode.kMediaPeerNotAlive:
                mMediaConnStatusListener.onMediaConnectionStatusChange(910);
                break;

            case MediaMsgCode.kMediaPeerBecomeAlive:
                mMediaConnStatusListener.onMediaConnectionStatusChange(911);
                break;

            case MediaMsgCode.kMediaRegetMSList:
                // Only some statuses pass value on: 920, 922, 923, 925, 926, 928, 1001 to 1003 and
                // 1009. The rest drop it.
                mMediaConnStatusListener.onMediaConnectionStatusChange(920, value);
                break;

            case MediaMsgCode.kMediaAudioRecordDeviceError:
                mMediaConnStatusListener.onMediaConnectionStatusChange(912);
                break;

            case MediaMsgCode.kMediaAudioP2pConnected:
                mMediaConnStatusListener.onMediaConnectionStatusChange(905);
                break;

            case MediaMsgCode.kMediaAudioP2pDisconnected:
                mMediaConnStatusListener.onMediaConnectionStatusChange(906);
                break;

            case MediaMsgCode.kMediaFirstVoiceReceived:
                mMediaConnStatusListener.onMediaConnectionStatusChange(913);
                break;

            case MediaMsgCode.kMediaNoVoicePlayed:
                mMediaConnStatusListener.onMediaConnectionStatusChange(915);
                break;

            case MediaMsgCode.kMediaVoicePlayed:
                mMediaConnStatusListener.onMediaConnectionStatusChange(916);
                break;

            // The quality codes are listed in reverse: normal (19) reports 918 and low (18)
            // reports 917.
            case MediaMsgCode.kMediaVoiceQualityNormal:
                mMediaConnStatusListener.onMediaConnectionStatusChange(918);
                break;

            case MediaMsgCode.kMediaVoiceQualityLow:
                mMediaConnStatusListener.onMediaConnectionStatusChange(917);
                break;

            case MediaMsgCode.kMediaFirstFramePlayed:
                Logger.logDebug(TAG, "kMediaFirstFramePlayed " + value);
                mMediaConnStatusListener.onMediaConnectionStatusChange(922, value);
                break;

            case MediaMsgCode.kMediaFirstFrameArrived:
                Logger.logDebug(TAG, "kMediaFirstFrameArrived " + value);
                mMediaConnStatusListener.onMediaConnectionStatusChange(923, value);
                break;

            case MediaMsgCode.kMediaFirstPacketSended:
                mMediaConnStatusListener.onMediaConnectionStatusChange(924);
                break;

            case MediaMsgCode.kMediaSdkUserInactive:
                mMediaConnStatusListener.onMediaConnectionStatusChange(925, value);
                break;

            case MediaMsgCode.kMediaSdkUserReactive:
                mMediaConnStatusListener.onMediaConnectionStatusChange(926, value);
                break;

            case MediaMsgCode.kMediaSdkPlayRecordProcessDone:
                mMediaConnStatusListener.onMediaConnectionStatusChange(927);
                break;

            case MediaMsgCode.kMediaSdkServerConnectError:
                mMediaConnStatusListener.onMediaConnectionStatusChange(928, value);
                break;
            // The kicked code (60) reports 1009, outside the 9xx block used by the other
            // connection statuses.
            case MediaMsgCode.kMediaKicked:
                mMediaConnStatusListener.onMediaConnectionStatusChange(1009, value);
                break;

            case MediaMsgCode.kMediaSdkSuccessMsIpReport: {
                Logger.logDebug(TAG, "kMediaSdkSuccessMsIpReport " + value);
                mMediaConnStatusListener.onMediaConnectionStatusChange(1001, value);
            }
            break;

            case MediaMsgCode.kMediaSdkFailMsIpReport: {
                Logger.logDebug(TAG, "kMediaSdkFailMsIpReport " + value);
                mMediaConnStatusListener.onMediaConnectionStatusChange(1002, value);
            }
            break;

            case MediaMsgCode.kMediaSdkMediaAudioFlagReport: {
                Logger.logDebug(TAG, "kMediaSdkMediaAudioFlagReport " + value);
                mMediaConnStatusListener.onMediaConnectionStatusChange(1003, value);
            }
            break;
            default:
                Logger.logError(TAG, "unrecognized error rawMsg=" + msgCode);
                break;
        }
    }

    // 回调参数为long的数值
    public void onMsgLongArrCallBack(int msgCode, long[] value) {
        // Handles codes whose payload is a long array, passing the whole array to the listener.
        // Unlike onMsgCallBack, a missing listener does not stop the default branch from being
        // skipped as well: the whole switch sits inside the else.
        if (mMediaConnStatusListener == null) {
            Logger.logError(TAG, "mMediaConnStatusListener empty");
        } else {
            switch (msgCode) {
                case MediaMsgCode.kMediaRoomUserList:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1005, value);
                    break;

                case MediaMsgCode.kMediaEnableMicRes:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1006, value);
                    break;

                case MediaMsgCode.kMediaEnableMicFailed:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1007, value);
                    break;

                case MediaMsgCode.kMediaGetRoomUserListFailed:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1008, value);
                    break;

                case MediaMsgCode.kMediaMicInfoUpdate:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1004, value);
                    break;

                case MediaMsgCode.kMediaOnRecvExtraData:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1010, value);
                    break;
                default:
                    // Codes without an array case are handed to the scalar path with the first
                    // element, or 0 for an empty array. For example, code 0 with [42] reaches
                    // onMsgCallBack(0, 42) and reports 901.
                    onMsgCallBack(msgCode, value.length > 0 ? value[0] : 0L);
                    break;
            }
        }
    }

    // 回调参数为map
    public void onMapCallback(int msgCode ,String key, HashMap<String, String> value, HashMap<String, Long> value2) {

        // Logging happens before the listener check, so map payloads show up in the log even when
        // nobody receives them.
        Logger.logInfo(TAG,
                "onMapCallback  code = [" + msgCode + "] msg = [" + key + "] strMap = [" + value + "] intMap = [" + value2 + "] ");

        if (mMediaConnStatusListener == null) {
            Logger.logError(TAG, "mMediaConnStatusListener empty");
        } else {
            // Only kMediaOnRecvExtraData is forwarded, as status 1010 with both maps. Other codes
            // are logged above and otherwise ignored.
            switch (msgCode) {
                case MediaMsgCode.kMediaOnRecvExtraData:
                    mMediaConnStatusListener.onMediaConnectionStatusChange(1010, key, value, value2);
                    break;
            }
        }
    }

    public void onSpeakerChange(long[] uids, int type) {
        // Each relay below boxes its arguments into an Object array in parameter order under a
        // fixed message id. Here it is id 2 with uids then type, so the receiver must unpack by
        // position for that id.
        if (null != mMediaInterface) {
            mMediaInterface.sendMediaMessage(2, new Object[]{uids, type});
        }
    }

    /**
     * Id 11 carries the buffer, the length and the type. The length travels separately because the
     * buffer may be larger than its valid part.
     */
    public void onRecvTransmissionData(byte[] bytes, int length, int type) {
        if (null != mMediaInterface) {
            mMediaInterface.sendMediaMessage(11, new Object[]{bytes, length, type});
        }
    }
    
    // 游戏数据回调
    public void onRecvGameData(byte[] bytes, int length) {
        if (null != mMediaInterface) {
            mMediaInterface.sendMediaMessage(13, new Object[]{bytes, length});
        }
    }

    public void onLocalSpeakChange(int state) {
        if (mMediaInterface != null) {
            // Id 3 carries the local speaking state, and onLocalSpeakVol uses id 4 for the volume.
            // Neither value is checked.
            mMediaInterface.sendMediaMessage(3, new Object[]{state});
        }
    }

    public void onVoiceDetectCallBack(int[] result, int length) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(9, new Object[]{result, length});
        }
    }

    public void onCallerFeeUseoutCallBack(long limitTime, long timeMs) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(10, new Object[]{limitTime, timeMs});
        }
    }

    public void onLocalSpeakVol(int vol) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(4, new Object[]{vol});
        }
    }

    public void onRingtoneCompletion() {
        if (mMediaInterface != null) {
            // Id 5 is sent through the overload with no payload array.
            mMediaInterface.sendMediaMessage(5);
        }
    }

    // 开启背景音
    public void onKaraokePlayerStart(int path) {
        // Karaoke player events use ids 6 (start), 14 (pause), 7 (stop) and 15 (progress), each
        // with one boxed int.
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(6, new Object[]{path});
        }
    }

    public void onKaraokePlayerPause(int path) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(14, new Object[]{path});
        }
    }

    // 关闭背景音
    public void onKaraokePlayerStop(int mp3) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(7, new Object[]{mp3});
        }
    }

    public void onKaraokePlayerProgress(int curPos) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(15, new Object[]{curPos});
        }
    }

    /**
     * Calling any native method here before its library has been loaded throws
     * UnsatisfiedLinkError. The static natives can be called without an instance.
     */
    public static native void yymedia_set_jitter_debug_mode(boolean bIsDebug);

    public native void yymedia_set_configs(int[] keys, int[] values);
    public native void yymedia_set_channel_extradata(String udpExtraData, String tcpExtraData);

    public native void yymedia_send_transmission_data(byte[] data, long direction, int channType, boolean isChat);
    public native void yymedia_set_exchange_info_with_pc(byte[] userinfos, boolean isAnchor, boolean isCaller, boolean isInBack);

    public native byte[] yymedia_get_exchange_info_with_pc(boolean bSendUserInfo, boolean bDegraded, boolean isInBack, long appId);
    
    public native void yymedia_precaution_micconnect(int pre_num);

    public native void yymedia_set_has_micconnect_user(boolean hasUser);

    /**
     * Forwards all nine arguments unchanged and in order under status 929. Unlike the code-based
     * callbacks above, there is no null check on the listener here.
     */
    public void onRedirectDirectorCallback(int errorCode, int[] array, short[][] buffer1,short[][] buffer2,long rcvRc4, long sendRc4, byte[] strMsCookies, int flag, int result) {
        mMediaConnStatusListener.onMediaConnectionStatusChange(929, errorCode, array, buffer1, buffer2, rcvRc4, sendRc4, strMsCookies, flag, result);
    }

    public void onLoginDirectorResCallback(long rcvRc4, long sendRc4, short errorCode) {
        // Forwards the two counters and the short error code under status 930.
        mMediaConnStatusListener.onMediaConnectionStatusChange(930, rcvRc4, sendRc4, errorCode);
    }
    
    public native void yymedia_set_micconnect_mode(int eRoom_Split_Pattern);

    public native void yymedia_stop_statistics();

    public native void yymedia_enable_multiconference_live_policy(boolean enable);

    public native void yymedia_disconnect();

    public native void yymedia_disconnectForResident();

    public native void yymedia_pause_media();

    public native void yymedia_resume_media();

    public native void yymedia_enable_reverb(boolean value);

    public native void yymedia_set_volume_level(int value);
    public native void yymedia_set_is_caller(boolean value);

    public native void yymedia_set_max_player_count(int count);

    public native void yymedia_enable_peer_alive_check(boolean check, int timeout);

    public native void yymedia_enable_app_rs(boolean enable);

    public native void yymedia_enable_support_fast_mode(boolean enable);

    public native boolean yymedia_is_fast_mode_enable();

    public native void yymedia_get_fast_stat(int[] data);

    public native void yymedia_enable_new_rs(boolean enable);

    public native void yymedia_enable_voip_call(boolean bCall);
    public native boolean yymedia_is_rs_enable();

    public native void yymedia_enable_multiframe_switch(boolean enable);

    public native void yymedia_enable_app_cong_avoid(boolean enable);

    public native boolean yymedia_is_in_p2p_mode();

    public native int yymedia_get_rtt();
    public native int yymedia_get_rttMs();
    public native int yymedia_get_rttRs();
    public native void yymedia_get_audio_play_stat(int[] data);
    public native void yymedia_get_audio_send_stat(int[] data);
    public native int yymedia_get_bytes_read();
    public native int yymedia_get_bytes_write();
    public native int yymedia_get_bytes_read_per_second();
    public native int yymedia_get_bytes_write_per_second();
    public native int yymedia_get_total_bytes_read();
    public native int yymedia_get_total_bytes_write();
    public native int yymedia_get_first_connection_type();
    public native int yymedia_get_socket_type();
    public native int yymedia_get_encryption_status();

    public native int yymedia_get_play_loss_rate();
    public native int yymedia_get_key_audiopacket_paddingsize();
    public native void yymedia_get_avsync_status(int[] data);

    public native int yymedia_get_voice_broken_time();

    public native int yymedia_get_voice_broken_count();

    public native void yymedia_update_peers_network_type(int a_type, int v_type);
    public native void yymedia_update_localIp(int ip);

    public native void yymedia_set_is_group_call(boolean bGroupCall);

    public native void yymedia_set_use_stereo_player(boolean bStereo);

    public native void yymedia_set_vad_config(int iSilenceTime, int iAmpTh);

    public native void yymedia_play_ringtone(byte[] data, boolean loop);

    public native void yymedia_stop_play_ringtone();

    public native boolean yymedia_preload_ringtone(String path);

    public native void yymedia_play_preloaded_ringtone(boolean loop);
    public native int yymedia_enable_audio_loop(boolean bEnable);
    public native void yymedia_enable_mic_test(boolean enable);

    public native void yymedia_set_background(boolean bBackGround);
    public native void yymedia_set_remote_background(long user, boolean bBackGround);

    public native void yymedia_set_new_encoder_type(int type);
    public native void yymedia_set_audio_quality(int itag);

    public native void yymedia_setFixCompactHeader(boolean enable);
    public native void yymedia_set_jitter_mode(int val);

    public native void yymedia_enable_send_double_voice(boolean bEnable);
    public native void yymedia_enable_compact_voice_header(boolean enable);

    public native void yymedia_enable_p2p(boolean enable, boolean bInited);

    public native void yymedia_play_recorder_start(String legacyFile, long[] watermarkPath);
    public native void yymedia_play_recorder_start_process();
    public native void yymedia_play_recorder_cancel_process();

    public native void yymedia_enable_play_record(boolean bEnable, int encryptVersion);
    public native void yymedia_switch_to_speaker(boolean enable);
    public native void yymedia_mute_me(boolean mute,boolean periodicalRestart);
    public native void yymedia_mute_capture(boolean bMute);
    public native void yymedia_mute_player(boolean mute);
    public native void yymedia_mute_remote_audio_stream(long uid, boolean mute);
    public native void yymedia_mute_all_remote_audio_streams(boolean mute);
    public native void yymedia_set_default_mute_all_remote_audio_streams(boolean mute);

    public native void yymedia_enable_mic(long uid, boolean bOpen, int index, String path);
    public native void yymedia_get_room_user_list(long uid, int sid);

    public native void yymedia_set_call_accepted(boolean accept);
    public native void yymedia_set_uid_hq(long uid);
    public native int yymedia_get_capture_timestamp_hq();
    public native int yymedia_get_cur_play_timestamp_hq();

    public native void yymedia_pause_media_from_server(long owner, int streamType, long[] uids, int[] types);
    public native void yymedia_resume_media_from_server(long owner, int streamType, long[] uids, int[] types);

    public native void yymedia_set_player_role(int role);
    public native void yymedia_set_seat_uids(long[] uids);
    public native void yymedia_set_is_live_host(boolean isLiveHost);

    public native void yymedia_enable_any_frame(boolean enabled);

    public native void yymedia_set_conn_number(int val);

    public native byte[] yymedia_on_report_timer(int reportindex, long nPeerId);

    public native void yymedia_start_capture();
    public native void yymedia_stop_capture();

    public native void yymedia_start_karaoke(String filePath, int recordDuration, boolean recordState);

    public native void yymedia_stop_karaoke();
    
    public native void yymedia_pause_karaoke();

    public native int yymedia_get_karaoke_file_duration();

    public native int yymedia_get_karaoke_current_play_position();

    public native void yymedia_resume_karaoke();

    public native int yymedia_set_karaoke_current_play_position(int microSecond);

    public native void yymedia_set_karaoke_volume(int vol);

    public native int yymedia_get_karaoke_volume();

    public native void yymedia_add_karaoke_sound_effect(int value, String microSecond);

    public native void yymedia_stop_karaoke_sound_effect(int value);

    public native void yymedia_play_sound_effect_file(String microSecond);

    public native void yymedia_set_karaoke_mixsend_volume(int vol);

    public native int yymedia_get_karaoke_mixsend_volume();

    public native void yymedia_set_karaoke_playout_volume(int vol);

    public native int yymedia_get_karaoke_playout_volume();

    public native void yymedia_set_karaoke_loopcount(int loop_count);

    public native void yymedia_stop_play_sound_effect_file();

    public native void yymedia_set_karaoke_tone(int microSecond);

    public native int yymedia_get_karaoke_tone();

    public native void yymedia_set_mic_volume(int micvolume);

    public native int yymedia_get_mic_volume();

    public native int yymedia_get_mic_min_volume();
  
    public native int yymedia_get_mic_max_volume();

    public native int yymedia_get_karaoke_min_volume();

    public native int yymedia_get_karaoke_max_volume();

    public native void yymedia_set_debug_mode(boolean val, int mode);

    public native void yymedia_initLog();

    public native void yymedia_enableResident();
    public static native void yymedia_log_write(String ctx);
    public native void yymedia_setStatId(int uid);
    public native void yymedia_send_callee_answered();
    public native void yymedia_set_operator(String os, int network);
    public native void yymedia_set_country(String country);
    public native void yymedia_set_join_channel_protocol_version(int version);

    public native void yymedia_set_app_id(int id);
    public native void yymedia_set_audio_profile(int sampleRate, int mode);

    public native void pollyMedia_setUseCommunicationMode(boolean useCommunicationMode);
    public native void pollyMedia_enableInEarMonitoring(boolean enable);
    public native void pollyMedia_setInEarMonitoringVolume(int volume);
    public native void pollyMedia_setInEarMonitoringVolumeRange(int minVolume, int maxVolume);
    public native int pollyMedia_setLocalVoicePitch(double pitch);
    public native int pollyMedia_setLocalVoiceChanger(int voiceChanger);
    public native int pollyMedia_setLocalVoiceReverbPreset(int preset);
    public native int pollyMedia_setLocalVoiceEqualizerPreset(int preset);
    public native int pollyMedia_setLocalVoiceReverb(int reverbKey, int value);
    public native int pollyMedia_setLocalVoiceEqualization(int bandFrequency, int bandGain);

    public native void yymedia_set_app_type(int pcs_id,  int guardRole,  int ccsId, int subId);
    public native void yymedia_set_machine_info(byte[] devCpu,final byte[] sysCpu);
    public native void yymedia_set_cpu_features(int fe1,int fe2);
    public native boolean yymedia_createSdkIns(Context context, int len1, int len2);
    public static native void yymedia_set_build_info(int apiLevel, String buildVersion, String versionName, boolean arm, String indexId, int ccsId);
    public native void yymedia_start();
    public native void yymedia_stop();
    public static native String yymedia_get_build_time();
    public native void yymedia_releaseSdkIns();

    public native void yymedia_connect();
    public static native void yymedia_set_proxy_info(boolean enable, int port, short ip4Value);
    public static native void yymedia_set_proxy_auth_name(boolean enable, String user, String pwd);

    public native void yymedia_join_channel(long cid, int sid, long uid, int guardRole, int[] keys, short[][] ips, short[][] backupips, byte[] cookie, int sessionType);
    public native void yymedia_leave_channel();

    public native void yymedia_join_pk_channel(long cid, long uid, int appId, byte[] cookie, int sessionType, int[] keys, short[][] ips, short[][] backupips, byte[] cookie2, int flag);
    public native void yymedia_leave_pk_channel(long uid);

    public native void yymedia_setMediaSideCallback();
    public native void yymedia_sendMediaSideInfo(byte[] data);

    public native void yymedia_prepare(long uid, long cid, int sessionType, long sid, byte[] cookie, long user, long uid1, int guardRole, byte codeRate, int appid, byte videoCount, int[] videoParams, short[][] ips, short[][] backupIps, byte[] certificate, byte[] extraInfo, byte[] extraInfo1, byte[] extraInfo2, int dataBufSize);
    public native void yymedia_update_ms(int[] keys, short[][] ips, short[][] backupIps, long uid, int sessionType);
    public native void yymedia_set_session_type(int type);

    /**
     * Source and sink for the UDP port map. While it is null, the port callbacks below do nothing
     * apart from logging.
     */
    public YYMedia.SdkDataListener sdkDataListener = null;

    public void setSdkDataListener(YYMedia.SdkDataListener listener) {
      sdkDataListener = listener;
    }

    // 收集现有的port, 回调给SDK
    public void initGlobalRecvUdpPortMap() {
      // Takes a snapshot of the listener's port-to-timestamp map and pushes it to the native side
      // in one call. If the listener or the map is null, the native init is not called at all.
      if (null != sdkDataListener) {
        Map<Integer, Long> map = sdkDataListener.getGlobalRecvUdpPortMap();
        if (null != map) {
          int len = map.size();
          int idx = 0;
          int[] ports = new int[len];
          long[] stamps = new long[len];
          // The two arrays are parallel: ports[k] pairs with stamps[k] in the map's iteration
          // order. An empty map produces zero-length arrays with len 0.
          for (Map.Entry<Integer, Long> itr : map.entrySet()) {
            ports[idx] = itr.getKey();
            stamps[idx] = itr.getValue();
            idx += 1;
          }
          yymedia_init_globalRecvUdpPortMap(len, ports, stamps);
        }
      }
    }

    public native void yymedia_init_globalRecvUdpPortMap(int len, int[] ports, long[] stamps);

    /**
     * Logs, then forwards the insert to the listener. Nothing is cached here, so the listener's
     * map is the only copy.
     */
    public void insertGlobalRecvUdpPort(final int localPort, final long lastTimeStamp) {
      Logger.logDebug(TAG, "insertGlobalRecvUdpPort port " + localPort +" lastTimeStamp " + lastTimeStamp);
      if (null != sdkDataListener) {
        sdkDataListener.insertGlobalRecvUdpPort(localPort, lastTimeStamp);
      }
    }

    // 回调给SDK, 删除某一个port的timestamp
    public void eraseGlobalRecvUdpPort(final int localPort) {
      Logger.logDebug(TAG, "eraseGlobalRecvUdpPort " + localPort);
      if (null != sdkDataListener) {
        sdkDataListener.eraseGlobalRecvUdpPort(localPort);
      }
    }

    /**
     * Clears the listener's whole map. initGlobalRecvUdpPortMap afterwards would then send an
     * empty snapshot.
     */
    public void clearGlobalRecvUdpPortMap() {
      Logger.logDebug(TAG, "clearGlobalRecvUdpPortMap");
      if (null != sdkDataListener) {
        sdkDataListener.clearGlobalRecvUdpPortMap();
      }
    }

    public native void yymedia_add_dtmf_event(byte tone);
    public native int yymedia_get_statistics_data_by_type(int val);
    public native byte[] yymedia_get_connector_trace_data();

    public native void flushPlayJitterBuffers();

    public native void yymedia_put_game_data(byte[] buffer, int num_samples);

    public native void yymedia_set_game_data_trans_model(int model);

    public native void yymedia_reset_game_status();

    public void onRecordFrame(byte[] audioFrame,int channel ,int samplesPerSec, int bytesPerSample, int bands) {
         // The frame relays share one layout: the frame bytes, channel count, sample rate, bytes
         // per sample and bands. Record frames use id 20, playback 21 and effect-file frames 22.
         if (mMediaInterface != null) {
             mMediaInterface.sendMediaMessage(20,
                     new Object[]{audioFrame,channel,samplesPerSec,bytesPerSample,bands});
         }
    }

    public void onPlaybackFrame(byte[] audioFrame,int channel,int samplesPerSec,int bytesPerSample,int bands) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(21,
                     new Object[]{audioFrame,channel,samplesPerSec,bytesPerSample,bands});
        }
    }

    public void onEffectFileFrame(byte[] audioFrame,int channel,int samplesPerSec,int bytesPerSample,int bands) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(22,
                    new Object[]{audioFrame,channel,samplesPerSec,bytesPerSample,bands});
        }
    }

    public void onAudioEffectFileStarted(int soundId, int value) {
        // Effect-file events use ids 16 (started), 17 (paused), 18 (progress) and 19 (stopped),
        // each carrying soundId then value.
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(16, new Object[]{soundId, value});
        }
    }

    public void onAudioEffectFilePaused(int soundId, int value) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(17, new Object[]{soundId, value});
        }
    }

    public void onAudioEffectFileProgress(int soundId, int value) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(18, new Object[]{soundId, value});
        }
    }

    public void onAudioEffectFilePlayerStop(int soundId, int value) {
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(19, new Object[]{soundId, value});
        }
    }

    public native void pollyMedia_enableAudioVolumeIndication(int interval, int smooth, boolean reportVad);

    public void onAudioVolumeIndication(long[] uids, int[] volumes, int[] vads, String[] channelIds, int count, int totalVolume) {
        // Id 23 carries the four per-speaker arrays, followed by count and totalVolume. The count
        // sets how many array entries the receiver should read.
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(23,
                    new Object[]{uids, volumes, vads, channelIds, count, totalVolume});
        }
    }

    public void onActiveSpeaker(long uid) {
        if (mMediaInterface != null) {
            // Id 24 carries one boxed long uid.
            mMediaInterface.sendMediaMessage(24, new Object[]{uid});
        }
    }

    public void onMediaSideCallback(long uid, byte[] data, int length) {
        // Id 25 carries uid, the data bytes and length, in that order.
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(25, new Object[]{uid, data, length});
        }
    }

    public void setStatEventListener(YYMedia.StatEventListener listener) {
        mStatEventListener = listener;
    }

    public void onStatEvent(int event, float value) {
        // Stat events are relayed through mMediaInterface under id 8, as event then value.
        if (mMediaInterface != null) {
            mMediaInterface.sendMediaMessage(8, new Object[]{event, value});
        }
    }

    public int getMemoryUsage() {
        // Reports the process's total PSS, which Debug.MemoryInfo gives in kilobytes. It only does
        // so when both the interface and its statistics object exist; otherwise it returns 0.
        if (mMediaInterface != null && mMediaInterface.getStatistics() != null) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            Debug.getMemoryInfo(info);
            return info.getTotalPss();
        }
        return 0;
    }

    public int getCPUUsage() {
        if (mMediaInterface != null && mMediaInterface.getStatistics() != null) {
            return 0;
        }
        return 0;
    }

    /**
     * Changes the priority of the thread that calls this method. A SecurityException becomes false
     * plus a log line instead of propagating.
     */
    public boolean setThreadPriority(int priority) {
        try {
            android.os.Process.setThreadPriority(priority);
            return true;
        } catch (SecurityException e) {
            Logger.logError(TAG, "permission denied.");
            return false;
        }
    }

    /**
     * Private, so setLogHandler is the only way in this class to switch native log forwarding on
     * or off.
     */
    private native void yymedia_enable_log_handler(boolean enable);

    public void setLogHandler(Logger.LogSink handler) {
        // When enabling, the handler is stored before native forwarding is switched on, so an
        // early callback already finds it. When disabling, forwarding is switched off before the
        // field is cleared, so no callback arrives between the two steps.
        if (handler != null) {
            mLogHandler = handler;
            yymedia_enable_log_handler(true);
        } else {
            yymedia_enable_log_handler(false);
            mLogHandler = null;
        }
    }

    public void onLogHandlerCallback(String msg) {
        // The field is read once into a local so a concurrent setLogHandler(null) cannot change it
        // between the check and the use. The registered sink is cast to LogTracker, so a sink of
        // any other type throws ClassCastException here. Messages are written under TAG only while
        // a sink is set.
        Logger.LogSink handler = mLogHandler;
        if (handler != null) {
            LogTracker logTracker = (LogTracker) handler;
            Log.e(TAG, msg);
        }
    }

    public native double pollyMedia_getEffectsVolume();

    public native int pollyMedia_setEffectsVolume(double volume);

    public native int pollyMedia_setVolumeOfEffect(int soundId, double volume);

    public native int pollyMedia_playEffect(int soundId, String filePath, int loop, double pitch, double pan, double gain, boolean publish, boolean bLocalOnly);

    // 此接口用于停止指定音效的播放。
    public native int pollyMedia_stopEffect(int soundId);

    // 此接口用于停止当前所有的音效播放。
    public native int pollyMedia_stopAllEffects();

    // 预加载音效文件
    public native int pollyMedia_preloadEffect(int soundId, String filePath);

    // 删除已预加载的音效效果文件 soundId,
    public native int pollyMedia_unloadEffect(int soundId);

    // 暂停指定的音效效果文件 soundId
    public native int pollyMedia_pauseEffect(int soundId);

    //暂停所有音效效果文件
    public native int pollyMedia_pauseAllEffects();

    //恢复指定的音效效果文件 soundId
    public native int pollyMedia_resumeEffect(int soundId);

    //恢复所有暂停的音效效果文件
    public native int pollyMedia_resumeAllEffects();

    public native int pollyMedia_getEffectFileDuration(int soundId);

    public native int pollyMedia_getCurrentEffectFilePlayPosition(int soundId);

    public native int pollyMedia_setCurrentEffectFilePlayPosition(int soundId, int uiPostionMs);

    public native int pollyMedia_setNativeAudioFrameListener(long handleAddr);

    public native void pollyMedia_setAudioFrameListenerState(boolean register);

}
