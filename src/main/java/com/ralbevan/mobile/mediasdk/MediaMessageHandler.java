/*
 * Moves media-engine events onto one dedicated background thread and hands each one to the
 * matching registered listener. A caller posts an event through sendMessage with a command
 * constant and positional arguments. These travel as an Object[] inside a Message, through a
 * Messenger, to EventHandler, whose handleMessage unpacks the array by position and calls the
 * listener for that command. Listener references live in volatile fields that the setters may
 * replace from any thread, and the handler reads each field once per event. shutdown sets a flag
 * that makes later sendMessage calls fail, stops and joins the thread, then sets several listener
 * fields back to null.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.HashMap;

import app.log2.Logger;

/**
 * Owns one HandlerThread for its whole life: the constructor creates and starts it, and shutdown
 * ends it. Nothing resets the shutdown flag to false after construction, so an instance stays
 * unusable once shut down.
 */
public class MediaMessageHandler {
    public static final String TAG = "MediaMessageHandler";
    /**
     * Command codes carried in Message.what. Each value selects one case in
     * EventHandler.handleMessage, and that case fixes the count, order and boxed types of the
     * arguments that sendMessage must be given.
     */
    public static final int MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER = 1;
    public static final int MSG_OF_SPEAKER_CHANGE_LISTENER = 2;
    public static final int MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER = 3;
    public static final int MSG_OF_LOCAL_SPEAK_VOL_LISTENER = 4;
    public static final int MSG_OF_RINGTONE_COMPLETION_LISTENER = 5;
    public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART = 6;
    public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP = 7;
    /**
     * The codes are not in numeric order here, and 12 is not used. A new code must differ from
     * every one of these, because the switch in handleMessage cannot hold two equal case labels.
     */
    public  static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE = 14;
    public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPROGRESS = 15;
    public static final int MSG_OF_STAT_EVENT_LISTENER = 8;
    public static final int MSG_OF_VOICE_DETECT_LISTENER = 9;
    public static final int MSG_OF_CALLER_FEE_USEOUT_LISTENER = 10;
    public static final int MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER = 11;
    public static final int MSG_OF_GAME_DATA_RECV_LISTERNER = 13;
    public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART = 16;
    public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE = 17;
    public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPROGRESS = 18;
    public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP = 19;
    public static final int MSG_OF_RECORD_AUDIO_FRAME = 20;
    public static final int MSG_OF_PLAYBACK_AUDIO_FRAME = 21;
    public static final int MSG_OF_EFFECT_FILE_AUDIO_FRAME = 22;
    public static final int MSG_OF_AUDIO_VOLUME_INDICATION = 23;
    public static final int MSG_OF_AUDIO_ACTIVE_SPEAKER = 24;
    public static final int MSG_OF_ON_RECV_MEDIA_SIDE_INFO = 25;
    /**
     * Gates logd only; the Logger calls elsewhere in this class log whatever this flag holds.
     */
    public static final boolean Debug = false;
    /**
     * Wraps mEventHandler, so every message sent through it is handled on mEventHandlerThread.
     */
    public Messenger mMessager = null;
    public HandlerThread mEventHandlerThread = null;
    public Handler mEventHandler = null;
    /**
     * Volatile so that sendMessage, running on another thread, sees a shutdown as soon as it
     * happens.
     */
    public volatile boolean mShuteddown = false;
	/**
	 * Each listener field is volatile because setters may run on any thread while the handler
	 * thread reads the field. A null field means events of that kind are still unpacked, but then
	 * dropped.
	 */
	public volatile YYMedia.OnMediaConnectionStatusListener  mMediaConnectionStatusListener = null;
    public volatile YYMedia.OnSpeakerChangeListener mOnSpeakerChangeListener = null;
    public volatile YYMedia.OnRecvTransmissionDataListener mRecvTransmissionDataListener = null;
    public volatile YYMedia.OnGameDataRecvListener			mRecvGameDataLister = null;
    public volatile YYMedia.LocalSpeakChangeListener		mLocalSpeakChangeListener = null;
    public volatile YYMedia.LocalSpeakVolListener			mLocalSpeakVolListener = null;
    public volatile YYMedia.onRingtoneCompletionListener	mRingtoneCompletingListener = null;
    public volatile YYMedia.onKaraokePlayerStatusListener	mKaraokePlayerStatusListener = null;
    
    /**
     * Receives side-info payloads wrapped as a ByteBuffer rather than as a raw array.
     */
    public volatile YYMedia.IMediaSideCallback mMediaSideCallback = null;
    /**
     * One listener serves three frame commands: record, playback and effect-file.
     */
    public volatile YYMedia.onAudioFrameListener mOnAudioFrameListener = null;
    public volatile YYMedia.onAudioEffectFilePlayerStatusListener mAudioEffectFilePlayerStatusListener = null;
    /**
     * Serves both the volume-indication and the active-speaker commands.
     */
    public volatile YYMedia.onAudioVolumeInfoListener mOnAudioVolumeInfoListener = null;
    
	public volatile YYMedia.StatEventListener mStatEventListener = null;
    public volatile YYMedia.VoiceDetectListener mVoiceDetectListener = null;
    public volatile YYMedia.CallerFeeUseoutListener mCallerFeeUseoutListener = null;

    /**
     * start must come before getLooper. getLooper returns null for a thread that is not alive, and
     * otherwise waits until the thread's looper exists.
     */
    public MediaMessageHandler() {
        mShuteddown = false;

        mEventHandlerThread = new HandlerThread("YYMedia Handler Thread");
        mEventHandlerThread.start();

        mEventHandler = new EventHandler(mEventHandlerThread.getLooper());

        mMessager = new Messenger(mEventHandler);
    }

    /**
     * Returns at once while Debug is false. Otherwise it appends the instance hash in hex and the
     * current thread id, so "shutdown +" becomes something like "shutdown + instance@1b2c3d
     * messageThread=57", which tells instances and threads apart.
     */
    private void logd(String s) {
        if (!Debug) {
            return ;
        }

        String msg = s;
        msg = msg + " instance@" + Integer.toHexString(hashCode());
        msg = msg + " messageThread=" + Thread.currentThread().getId();
        android.util.Log.d(TAG, msg);
    }

    /**
     * An inner, non-static class, so handleMessage reads the outer instance's listener fields
     * directly.
     */
    public class EventHandler extends Handler {
        public EventHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // sendMessage always stores its varargs array as obj, so obj is an Object[]. With no
            // arguments the array is empty, not null. A message with any other obj type would
            // throw ClassCastException here.
            int cmd = msg.what;
            Object[] obj = (Object[]) msg.obj;
            switch (cmd) {
                case MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER: {
                    // The unboxed status selects how many further elements the array must hold and
                    // what their types are.
                    int status = (Integer)obj[0];
                    logd("MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER connStatus:" + status);
                    // Read once into a local, so the null check and the call below see the same
                    // reference even if a setter runs meanwhile.
                    YYMedia.OnMediaConnectionStatusListener listener = mMediaConnectionStatusListener;
                    if (listener != null) {
                        // statuses whose arguments have the same count and types share one case
                        switch (status) {
                        case 1010: {
                                // The element count is checked before casting. A status posted
                                // with the wrong count is dropped without a callback, but wrong
                                // element types with the right count still throw
                                // ClassCastException.
                                if ( 4 == obj.length )
                                {
                                    listener.onMediaConnectionStatusChange(status, 
                                         (String)obj[1]/*conn_params*/,
                                        (HashMap<String, String>)obj[2]/*seq_map*/, 
                                        (HashMap<String, Long>)obj[3]/*audio_servers*/);
                                }
                                break;
                            }
                        // Two Long timestamps followed by a boxed Short, four elements including
                        // the status.
                        case 930: {
                                if ( 4 == obj.length )
                                {
                                    listener.onMediaConnectionStatusChange(status, 
                                            (Long)obj[1]/*join_begin_net_res_timestamp*/,
                                            (Long)obj[2]/*join_apply_begin_timestamp*/,
                                            (Short)obj[3]/*join_apply_result_code*/);
                                }
                                break;
                            }
                        // Needs exactly ten elements: the status plus nine typed values, among
                        // them two int arrays, two short matrices and a byte array.
                        case 929: {
                                if ( 10 == obj.length )
                                {
                                    listener.onMediaConnectionStatusChange(status, 
                                            (Integer)obj[1]/*host_retry*/,
                                            (int[])obj[2]/*host_ips*/,
                                            (short[][])obj[3]/*api_info*/,
                                            (short[][])obj[4]/*media_info*/,
                                            (Long)obj[5]/*rquest_timestamp*/,
                                            (Long)obj[6]/*resopnse_timestamp*/,
                                            (byte[])obj[7]/*uinfo*/,
                                            (Integer)obj[8]/*BusinessFlag*/,
                                            (Integer)obj[9]/*uri*/);
                                }
                                break;
                            }
                        case 1004:
                        case 1005:
                        case 1006:
                        case 1007:
                        case 1008: {
                            // The five statuses share the long[] form, and any other count drops
                            // the event.
                            if (2 == obj.length) {
                                listener.onMediaConnectionStatusChange(status,
                                    (long[])obj[1]);
                            }
                            break;
                        }
                        default: {
                                // Any other status sends a sequence value that defaults to 0. For
                                // example, posting (MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER, 5)
                                // calls onMediaConnectionStatusChange(5, 0), and posting (…, 5,
                                // 7L) calls it with (5, 7). obj[1] must be a boxed Long, because
                                // an Integer would throw here.
                                long tmpSeq = 0;
                                if (obj.length >= 2) {
                                    tmpSeq = (Long)obj[1];
                                }
                                listener.onMediaConnectionStatusChange(
                                        status, tmpSeq);
                                break;
                            }
                        }
                    }
                    break;
                }
                case MSG_OF_SPEAKER_CHANGE_LISTENER: {
                    // The length is passed separately and reaches the listener unchanged.
                    // longArr2Str clamps it only for the log text.
                    long [] speaker = (long[])obj[0];
                    int length = (Integer)obj[1];
                    logd("MSG_OF_SPEAKER_CHANGE_LISTENER uids:" + longArr2Str(speaker, length));
                    YYMedia.OnSpeakerChangeListener listener = mOnSpeakerChangeListener;
                    if (listener != null) {
                        listener.onSpeakerChange(speaker, length);
                    }
                    break;
                }
                case MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER: {
                    int isSpeaking = (Integer)obj[0];
                    logd("MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER  speaking:" + isSpeaking);
                    YYMedia.LocalSpeakChangeListener listener = mLocalSpeakChangeListener;
                    if (listener != null) {
                        listener.onLocalSpeakChange(isSpeaking);
                    }
                    break;
                }
                case MSG_OF_LOCAL_SPEAK_VOL_LISTENER: {
                    int vol = (Integer)obj[0];
                    logd("MSG_OF_LOCAL_SPEAK_VOL_LISTENER  vol:" + vol);
                    YYMedia.LocalSpeakVolListener listener = mLocalSpeakVolListener;
                    if (listener != null) {
                        listener.onLocalSpeakVol(vol);
                    }
                    break;
                }
                case MSG_OF_RINGTONE_COMPLETION_LISTENER: {
                    logd("MSG_OF_RINGTONE_COMPLETION_LISTENER");
                    YYMedia.onRingtoneCompletionListener listener = mRingtoneCompletingListener;
                    if (listener != null) {
                        listener.onCompletion();
                    }
                    break;
                }
                case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART: {
                    // Reported to the listener under the fixed state code 710, together with the
                    // file duration.
                    int fileDuration = (Integer)obj[0];
                    logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART fileLengthInMs:" + fileDuration);
                    YYMedia.onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
                    if (listener != null) {
                        listener.onAudioMixingStateChanged(
                        		710, fileDuration);
                    }
                    break;
                }
                case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP: {
                    int error = (Integer)obj[0];
                    logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP reason:" + error);
                    YYMedia.onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
                    if (listener != null) {
                        // Maps the stop reason to a pair of fixed codes: -1 gives (714, 701), 0
                        // gives (713, 704) and 1 gives (713, 705). Any other reason produces no
                        // callback at all.
                        if (error == -1) {
                            listener.onAudioMixingStateChanged(
                                            714, 
                                            701);
                        }
                        else if (error == 0) {
                            listener.onAudioMixingStateChanged(
                                            713, 
                                            704);
                        }
                        else if (error == 1) {
                            listener.onAudioMixingStateChanged(
                                            713, 
                                            705);
                        }
                    }
                    break;
                }
                case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE: {
                    // Pause and progress follow the same pattern as start, with codes 711 and 715
                    // and the position in milliseconds.
                    int currentPauseMs = (Integer)obj[0];
                    logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE currentPauseMs:" + currentPauseMs);
                    YYMedia.onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
                    if (listener != null) {
                        listener.onAudioMixingStateChanged(
                        		711, currentPauseMs);
                    }
                    break;
                }
                case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPROGRESS: {
                    int currentMs = (Integer)obj[0];
                    logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_PROGRESS currentMs:" + currentMs);
                    YYMedia.onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
                    if (listener != null) {
                        listener.onAudioMixingStateChanged(
                        		715, currentMs);
                    }
                    break;
                }
                case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART: {
                    // Uses the same state codes as the karaoke cases, with the file id inserted as
                    // the middle argument. This case writes no logd line.
                    int file_id = (Integer)obj[0];
                    int duration = (Integer)obj[1];
                    YYMedia.onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
                    if (listener != null)
                    {
                        listener.onAudioEffectStateChange(
                    		710, file_id, duration);
                    }
                    break;
                }
                case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP: {
                    int file_id = (Integer)obj[0];
                    int error = (Integer)obj[1];
                    logd("MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP file:" + file_id );
                    YYMedia.onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
                    if (listener != null)
                    {
                           // Same reason mapping as the karaoke stop case, with the file id passed
                           // through. Reasons other than -1, 0 and 1 are dropped.
                           if (error == -1) {
                            listener.onAudioEffectStateChange(
                                            714, 
                                            file_id,
                                            701);
                        }
                        else if (error == 0) {
                            listener.onAudioEffectStateChange(
                                            713, 
                                            file_id,
                                            704);
                        }
                        else if (error == 1) {
                            listener.onAudioEffectStateChange(
                                            713, 
                                            file_id,
                                            705);
                        }
                    }
                    break;
                }
                case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE: {
                    // Two slots: the file id, then the pause position.
                    int file_id = (Integer)obj[0];
                    int currentPauseMs = (Integer)obj[1];
                    YYMedia.onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
                    if (listener != null)
                    {
                        listener.onAudioEffectStateChange(
                		711, file_id, currentPauseMs);
                    }
                    break;
                }
                case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPROGRESS: {
                    // Two slots: the file id, then the progress position.
                    int file_id = (Integer)obj[0];
                    int currentMs = (Integer)obj[1];
                    YYMedia.onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
                    if (listener != null)
                    {
                        listener.onAudioEffectStateChange(
                		715, file_id, currentMs);
                    }
                    break;
                }
                case MSG_OF_STAT_EVENT_LISTENER: {
                    YYMedia.StatEvent evt = new YYMedia.StatEvent();
                    // The time is taken when the handler thread processes the event, not when
                    // sendMessage was called, so any queue delay shows up in it.
                    evt.time = System.currentTimeMillis();
                    evt.type = (Integer)obj[0];
                    // obj[1] must be a boxed Float; a Double would throw ClassCastException on the
                    // handler thread.
                    evt.value = (Float)obj[1];
                    logd("MSG_OF_STAT_EVENT_LISTENER time:" + evt.time + " type:" + evt.type + " value:" + evt.value);
                    YYMedia.StatEventListener listener = mStatEventListener;
                    if (listener != null) {
                        listener.onStatEvent(evt);
                    }
                    break;
                }
                case MSG_OF_VOICE_DETECT_LISTENER: {
                    // The int array plus its count. In the log, intArr2Str prints each entry as
                    // unsigned and clamps the count to the array size.
                    int[] result = (int[])obj[0];
                    int length = (Integer)obj[1];
                    YYMedia.VoiceDetectListener mListener = mVoiceDetectListener;
                    logd("MSG_OF_VOICE_DETECT_LISTENER:"+ intArr2Str(result, length));
                    if (mListener != null) {
                        mListener.onVoiceDetect(result, length);
                    }
                    break;
                }
                case MSG_OF_CALLER_FEE_USEOUT_LISTENER: {
                    // Both values must be boxed Longs. This line logs through Logger whether or
                    // not Debug is set.
                    long uid = ((Long)obj[0]).longValue();
                    long sid = (Long)obj[1];
                    Logger.logDebug(TAG, "MSG_OF_CALLER_FEE_USEOUT_LISTENER,uid:" + uid + ",sid:" + sid);
                    YYMedia.CallerFeeUseoutListener listener = mCallerFeeUseoutListener;
                    if (listener != null) {
                        listener.onCallerFeeUseout(uid, sid);
                    }
                    break;
                }
                case MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER: {
                    // len may be smaller than data.length and is forwarded as given. The third
                    // slot, uri, is required for unpacking even though only the log line reads it.
                    byte[] data = (byte[])obj[0];
                    int len = (Integer)obj[1];
                    int uri = (Integer)obj[2];
                    logd("MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER size:" + len + ",uri:" + uri);
                    YYMedia.OnRecvTransmissionDataListener listener = mRecvTransmissionDataListener;
                    if (listener != null) {
                        listener.onRecvTransmissionData(data,len);
                    }
                    break;
                }
                case MSG_OF_GAME_DATA_RECV_LISTERNER: {
                    // Two slots: the payload array and its length.
                    byte[] data = (byte[])obj[0];
                    int len = (Integer)obj[1];
                    logd("MSG_OF_GAME_DATA_RECV_LISTERNER size:" + len);
                    // The volatile field is read once into a local, like the other cases.
                    YYMedia.OnGameDataRecvListener listener = mRecvGameDataLister;
                    if (listener != null) {
                    	listener.OnGameDataRecv(data,len);
                    }
                    break;
                }
                
                // All three frame commands share one five-slot layout: buffer, length, sample
                // rate, channel count and bytes per sample. They differ only in which listener
                // method they call.
                case MSG_OF_RECORD_AUDIO_FRAME: {
                    logd( " MSG_OF_RECORD_AUDIO_FRAME " );
                    // buf reaches the listener as the same array object the sender posted, with no
                    // copy in between.
                    byte[] buf = (byte[])obj[0];
                    int buflen = (Integer)obj[1];
                    int sampleRate = (Integer)obj[2];
                    int nChannels = (Integer)obj[3];
                    int bytesPerSample = (Integer)obj[4];
                    YYMedia.onAudioFrameListener listener = mOnAudioFrameListener;
                    if (listener != null) {
                    	listener.onRecordFrame(buf, buflen, sampleRate, nChannels, bytesPerSample);
                    }
                    break;
                }
                case MSG_OF_PLAYBACK_AUDIO_FRAME: {
                    // Same five-slot layout as the record case, delivered to onPlaybackFrame.
                    logd( " MSG_OF_PLAYBACK_AUDIO_FRAME " );
                    byte[] buf = (byte[])obj[0];
                    int buflen = (Integer)obj[1];
                    int sampleRate = (Integer)obj[2];
                    int nChannels = (Integer)obj[3];
                    int bytesPerSample = (Integer)obj[4];
                    YYMedia.onAudioFrameListener listener = mOnAudioFrameListener;
                    if (listener != null) {
                    	listener.onPlaybackFrame(buf, buflen, sampleRate, nChannels, bytesPerSample);
                    }
                    break;
                }
                case MSG_OF_EFFECT_FILE_AUDIO_FRAME: {
                    // Same five-slot layout again, delivered to onEffectFileFrame.
                    logd( "MSG_OF_EFFECT_FILE_AUDIO_FRAME file " );
                    byte[] buf = (byte[])obj[0];
                    int buflen = (Integer)obj[1];
                    int sampleRate = (Integer)obj[2];
                    int nChannels = (Integer)obj[3];
                    int bytesPerSample = (Integer)obj[4];
                    YYMedia.onAudioFrameListener listener = mOnAudioFrameListener;
                    if (listener != null) {
                    	listener.onEffectFileFrame(buf, buflen, sampleRate, nChannels, bytesPerSample);
                    }
                    break;
                }
                
                case MSG_OF_AUDIO_VOLUME_INDICATION: {
                    // Six slots: three parallel arrays and a name array, then the count of valid
                    // entries and a hint value, all passed through unchanged.
                    long[] uids = (long[])obj[0];
                    int[] volSpk = (int[])obj[1];
                    int[] noise = (int[])obj[2];
                    String[] tName = (String[])obj[3];
                    int count = (Integer)obj[4];
                    int vadHint = (Integer)obj[5];
                    YYMedia.onAudioVolumeInfoListener listener = mOnAudioVolumeInfoListener;
                    if (listener != null) {
                    	listener.onAudioVolumeIndication(uids, volSpk, noise, tName, count, vadHint);
                    }
                    break;
                }
                case MSG_OF_AUDIO_ACTIVE_SPEAKER: {
                    // A single boxed Long, delivered to the same listener that receives volume
                    // indications.
                    long uid =(Long)obj[0];
                    YYMedia.onAudioVolumeInfoListener listener = mOnAudioVolumeInfoListener;
                    if (listener != null) {
                    	listener.onActiveSpeaker(uid);
                    }
                    break;
                }
                case MSG_OF_ON_RECV_MEDIA_SIDE_INFO: {
                	// Three slots: a boxed Long uid, the payload bytes, and the length that is
                	// forwarded beside the wrapped buffer.
                	long uid = (Long)obj[0];
                    byte[] data = (byte[])obj[1];
                    int len = (Integer)obj[2];
                    logd("MSG_OF_ON_RECV_MEDIA_SIDE_INFO dataLen:" + len);
                    // Same single read of a volatile field as the game-data case; wrap shares data
                    // with the buffer rather than copying it.
                    YYMedia.IMediaSideCallback callback = mMediaSideCallback;
                    if (callback != null) {
                        callback.onRecvMediaSideInfo(uid, ByteBuffer.wrap(data), len);
                    }
                    break;
                }
                // An unknown code is only logged. The message still reaches super.handleMessage
                // below.
                default: {
                    Logger.logError(TAG, "unrecognized cmd=" + cmd);
                    break;
                }
            }

            // Runs after every case, including unknown codes. The base Handler version does
            // nothing.
            super.handleMessage(msg);
        }
    }

    /**
     * Reads an int's bits as an unsigned 32-bit value. For example, -1 becomes 4294967295 and 5
     * stays 5.
     */
    static public long toUnsigned(int value) {
        return ((long)value) & 0xffffffffL;
    }
    /**
     * Prints at most min(len, Arr.length) entries, each as unsigned and followed by a comma. For
     * example, ([1, -1], 5) gives "1,4294967295,". A zero or negative len gives "", and a null
     * array throws NullPointerException.
     */
    public static String intArr2Str(int[] Arr, int len)
    {
        String str = "";
        len = (Arr.length > len? len : Arr.length);
        for ( int i = 0; i < len; i++ )
        {
            str += toUnsigned(Arr[i]) + ",";
        }
        return str;
    }

    /**
     * The same clamping and trailing commas as intArr2Str, but values are printed signed, with no
     * conversion.
     */
    public static String longArr2Str(long[] Arr, int len)
    {
        String str = "";
        len = (Arr.length > len? len : Arr.length);
        for ( int i = 0; i < len; i++ )
        {
            str += Arr[i] + ",";
        }
        return str;
    }
    /**
     * Returns false only when the handler is already shut down; otherwise it returns true once the
     * message is handed off. Delivery is asynchronous, so the listener runs later on the handler
     * thread, in posting order. Primitive arguments are boxed by the varargs call, so their boxed
     * types must match the casts in handleMessage.
     */
    public boolean sendMessage(int cmd, Object... args) {
        if (mShuteddown) {
            Logger.logError(TAG, "already shuted down");
            return false;
        }

        // Takes a Message from the shared pool. The target handler is left null here because the
        // Messenger supplies mEventHandler when sending.
        Message msg = Message.obtain(null, cmd, args);
        try {
            mMessager.send(msg);
        } catch (RemoteException e) {
            Logger.logError(TAG, String.format("send event failed, cmd=%u, args=%s", cmd, args));
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Idempotent: the flag check makes every call after the first return at once.
     */
    public void shutdown() {
        if (mShuteddown) {
            return ;
        }

        logd("shutdown +");
        // The flag is set before the thread is stopped, so from this point new sendMessage calls
        // are refused.
        mShuteddown = true;

        // stop the event loop and wait for its thread to end
        mEventHandlerThread.quit();
        // Looper quit discards messages still queued, so events posted but not yet handled never
        // reach their listeners. If join is interrupted, the stack trace is printed and shutdown
        // continues without waiting further.
        try {
            mEventHandlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Clearing happens after join, when no handleMessage can still be running, so no callback
        // overlaps with these writes.
        setMediaReadyListener(null);
        setOnSpeakerChangeListener(null);
        setRecvTransmissionDataListener(null);
        setLocalSpeakChangeListener(null);
        setLocalSpeakVolListener(null);
        setRingtoneCompletingListener(null);
        setKaraokePlayerStatusListener(null);
        setStatEventListener(null);
        setVoiceDetectListener(null);
        setCallerFeeUseoutListener(null);

        logd("shutdown -");

        return ;
    }

    /**
     * Despite its name, this sets the connection-status listener. Like every setter here, it takes
     * effect from the next message handled, while a dispatch already in progress keeps the
     * reference it read.
     */
    public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener listener) {
        mMediaConnectionStatusListener = listener;
    }

    public void setOnSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
        mOnSpeakerChangeListener = listener;
    }

    public void setRecvTransmissionDataListener(YYMedia.OnRecvTransmissionDataListener listener) {
        mRecvTransmissionDataListener = listener;
    }
    
    /**
     * Read by the game-data case. Passing null makes that case drop its events.
     */
    public void setOnGameDataRecvListener(YYMedia.OnGameDataRecvListener listener) {
    	mRecvGameDataLister = listener;
    }
    
    public void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener) {
        mLocalSpeakChangeListener = listener;
    }
    
    public void setLocalSpeakVolListener(YYMedia.LocalSpeakVolListener listener) {
        mLocalSpeakVolListener = listener;
    }

    public void setRingtoneCompletingListener(YYMedia.onRingtoneCompletionListener listener) {
    	mRingtoneCompletingListener = listener;
    }
    
    /**
     * One listener receives start, pause, progress and stop for every effect file, told apart by
     * file id.
     */
    public void setAudioEffectFilePlayerStatusListener(YYMedia.onAudioEffectFilePlayerStatusListener listener) {
        mAudioEffectFilePlayerStatusListener = listener;
    }
    
    public void setAudioVolumeInfoListener(YYMedia.onAudioVolumeInfoListener listener) {
        mOnAudioVolumeInfoListener = listener;
    }
    
    /**
     * Replacing this listener affects all three frame commands at once.
     */
    public void setAudioFrameListener(YYMedia.onAudioFrameListener listener) {
        mOnAudioFrameListener = listener;
    }
    
    public void setKaraokePlayerStatusListener(YYMedia.onKaraokePlayerStatusListener listener) {
        mKaraokePlayerStatusListener = listener;
    }
    
    /**
     * Read by the media-side-info case, which wraps each payload before calling it.
     */
    public void setMediaSideCallback(YYMedia.IMediaSideCallback callback) {
        mMediaSideCallback = callback;
    }
    
    public void setStatEventListener(YYMedia.StatEventListener listener){
        mStatEventListener = listener;
    }
    public void setVoiceDetectListener(YYMedia.VoiceDetectListener listener){
        mVoiceDetectListener = listener;
    }
    /**
     * Receives both uid and sid for the fee event. Passing null drops those events after they are
     * logged.
     */
    public void setCallerFeeUseoutListener(YYMedia.CallerFeeUseoutListener listener) {
        mCallerFeeUseoutListener = listener;
    }
}
