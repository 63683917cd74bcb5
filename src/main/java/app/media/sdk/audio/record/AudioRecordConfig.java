/*
 * Holds the capture settings for an audio input stream, defaulting to the default source, mono,
 * 16-bit PCM at 44.1 kHz with no device chosen. applyConfig copies the record fields of an
 * AudioSettings under lock, and configChanged compares two AudioSettings on those same four
 * fields. The name helpers and describe render the settings as log text. getModeValue picks an
 * audio mode number for a device from the Bluetooth session routes or the device manager's
 * communication-mode setting, together with the SDK level, and describe includes that number. The
 * looping and resetting flags are volatile for use across threads.
 */
package app.media.sdk.audio.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.util.SdkEnvironment;

import app.log2.Logger;
import app.audio2.AudioSettings;
import app.audio2.BluetoothConfig;
import app.audio2.AudioDeviceManager;

public class AudioRecordConfig {
    public Context context;
    public AudioManager audioManager;

    public boolean useStereo = false;

    /**
     * -1 means no device; 4 is the Bluetooth mic and gets special handling in getModeValue.
     */
    public int device = -1;
    public int source = MediaRecorder.AudioSource.DEFAULT;
    public int sampleRate = 44100;
    public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public int encoding = AudioFormat.ENCODING_PCM_16BIT;

    public boolean started = false;
    public volatile boolean looping = false;
    public volatile boolean resetting = false;
    public Object lock = null;

    public AudioRecordConfig(Context context) {
        Logger.logError("StartSeq", "AudioRecordConfig constructor");

        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        lock = new Object();
    }

    public static String deviceName(int device) {
        switch (device) {
            case 0:
                return "Speaker Mic";
            case 1:
                return "Earphone Mic";
            case 2:
                return "Wired HeadMic";
            case 3:
                return "Wired Earpiece";
            case 4:
                return "Bluetooth Mic";
            case 5:
                return "Builtin";
        }

        // Checked after the switch because -1 is not a case; here 5 maps to Builtin, unlike the
        // playback names.
        if (device == -1) {
            return "None";
        }
        return "Unknown Device";
    }


    public static String sourceName(int source) {
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                return "Source Default";
            case MediaRecorder.AudioSource.MIC:
                return "Source Mic";
            case MediaRecorder.AudioSource.VOICE_CALL:
                return "Source Voice Call";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "Source Voice Comm";
        }
        return "Unknown Source";
    }

    public static String channelName(int channelConfig) {
        switch (channelConfig) {
            case AudioFormat.CHANNEL_IN_MONO:
                return "Mono";
            case AudioFormat.CHANNEL_IN_STEREO:
                return "Stereo";
        }
        return "Unknown Channel";
    }

    public static String sampleRateName(int sampleRate) {
        switch (sampleRate) {
            case 8000:
                return "8KHz";
            case 16000:
                return "16KHz";
            case 44100:
                return "44.1KHz";
            case 48000:
                return "48KHz";
        }
        return "?? Hz";
    }

    public String describe() {
        String descr = "Record Device:";
        AudioParams audioParams = AudioParams.inst();
        if (audioParams != null && audioParams.isUsingOpenslRecord()) {
            descr += "OpenSL ";
            // Numbers are appended only when AudioParams reports OpenSL recording and
            // openslRecordParam0 is non-zero.
            if (SdkEnvironment.CONFIG.openslRecordParam0 != 0) {
                descr += "conf: " + SdkEnvironment.CONFIG.openslRecordParam1 + "kHz," +
                        SdkEnvironment.CONFIG.openslRecordChannels + "," +
                        SdkEnvironment.CONFIG.openslRecordParam2 + "0byte," +
                        SdkEnvironment.CONFIG.openslRecordParam3 + "0ms. ";
            }
        }

        descr += deviceName(device);
        descr += ", " + sourceName(source);
        descr += ", " + channelName(channelConfig);
        descr += ", " + sampleRateName(sampleRate);
        // The mode is computed from AudioDeviceManager state at call time, so the same settings
        // can be described differently. For example, a non-Bluetooth device with communication
        // mode in use ends in "mode 3".
        descr += ", mode " + getModeValue(device);
        return descr;
    }

    public void applyConfig(AudioSettings configInfo) {
        // Synchronizing on lock groups the four writes for code that holds the same lock; the
        // playback-side fields of AudioSettings are not read.
        synchronized (lock) {
            device = configInfo.recordDevice;
            source = configInfo.recordSource;
            sampleRate = configInfo.recordSampleRate;
            channelConfig = configInfo.recordChannelConfig;
        }
    }

    public boolean configChanged(AudioSettings configInfo1, AudioSettings configInfo2) {
        // Compares exactly the four fields applyConfig copies; neither argument may be null.
        return configInfo1.recordDevice != configInfo2.recordDevice
                || configInfo1.recordSource != configInfo2.recordSource
                || configInfo1.recordSampleRate != configInfo2.recordSampleRate
                || configInfo1.recordChannelConfig != configInfo2.recordChannelConfig;
    }

    public void setLooping(boolean looping) {
        Logger.traceIfEnabled("AudioRecordConfig", "Recorder looping = " + looping);
        // Only sets the flag; unlike the playback side, nothing else is triggered.
        this.looping = looping;
    }

    public void reset() {
        Logger.traceIfEnabled("AudioRecordConfig", "Recorder reset done");
        // Clears only resetting; started and looping keep their values.
        this.resetting = false;
    }

    // Audio mode used while recording: 2 is MODE_IN_CALL, 3 is MODE_IN_COMMUNICATION
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final int getModeValue(int device) {
        int mode = 0;
        // Device 4 uses the Bluetooth session's stored routes when a session exists, and returns
        // from here without reaching the communication-mode check below.
        if (4 == device) {
            BluetoothConfig session = AudioDeviceManager.sessionState;
            if (null != session) {
                // Record routes apply when communication mode is needed and play routes otherwise.
                // Each set has one value per SDK band: below 21, 21 to 22, and 23 up. Example: SDK
                // 22 that needs communication mode gives intercomRecordRoute.
                if (AudioDeviceManager.getInstance().needsCommunicationMode()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        mode = session.primaryRecordRoute;
                    } else if (Build.VERSION.SDK_INT <= 22) {
                        mode = session.intercomRecordRoute;
                    } else {
                        mode = session.speakerRecordRoute;
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 21) {
                        mode = session.primaryPlayRoute;
                    } else if (Build.VERSION.SDK_INT <= 22) {
                        mode = session.intercomPlayRoute;
                    } else {
                        mode = session.speakerPlayRoute;
                    }
                }
                return mode;
            }
        }
        // Non-Bluetooth devices, and device 4 with no session, get 3 on Honeycomb or later when
        // communication mode is in use, 2 on older releases, and 0 otherwise.
        if (AudioDeviceManager.getInstance().isUseCommunicationMode()) {
            mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 3 :  2;
        }
        return mode;
    }
}
