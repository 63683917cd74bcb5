/*
 * Holds the playback settings for an audio output stream, defaulting to 44.1 kHz, stereo, 16-bit
 * PCM on the media stream with no device chosen. applyConfig copies route, stream, rate, channels
 * and a latency value from an AudioSettings under lock. configChanged lets a caller check whether
 * two AudioSettings differ before applying one. The static name helpers and describe turn the
 * numeric settings into log text, and the size helpers derive frame and 20 ms buffer sizes from
 * encoding, channels and rate. The looping and paused flags are volatile, so they are shared
 * between threads without the lock.
 */
package app.audio.play;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.SdkEnvironment;

import app.log2.Logger;
import app.audio2.AudioSettings;
import app.audio2.AudioDeviceManager;

public class AudioPlayConfig {
    public AudioManager audioManager;
    public Context context;
    /**
     * -1 means no device; deviceName maps 0 to 5 to route names.
     */
    public int device = -1;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 44100;
    public int channels = AudioFormat.CHANNEL_OUT_STEREO;
    public int encoding = AudioFormat.ENCODING_PCM_16BIT;
    public boolean echoCancel = false;
    public int latency = 3;

    /**
     * Volatile so a write by one thread is visible to others without taking lock.
     */
    public volatile boolean looping = false;
    public volatile boolean paused = false;
    public Object lock = null;
    public YYMedia.onAudioRouteChangeListener routeListener = null;
    /**
     * Set by setDefaultAudioRoutetoSpeakerphone; while set, routing always picks the speaker.
     */
    public boolean forceSpeaker = false;
    public int routeChanges = 0;

    public AudioPlayConfig(Context context) {
        Logger.logError("StartSeq", "AudioPlayConfig constructor");

        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // applyConfig synchronizes on this object, so it must exist before any settings are
        // applied.
        lock = new Object();
    }

    public static String deviceName(int device) {
        switch (device) {
            case 0:
                return "Speakerphone";
            case 1:
                return "Earphone";
            case 2:
                return "Wired Headset";
            case 3:
                return "Wired Earpiece";
            case 4:
                return "Bluetooth Sco";
            case 5:
                return "Bluetooth A2dp";
        }

        // Checked after the switch because -1 is not one of its cases; any other unmatched value
        // gives Unknown Device.
        if (device == -1) {
            return "None";
        }
        return "Unknown Device";
    }

    public static String streamName(int streamType) {
        switch (streamType) {
            case AudioManager.STREAM_MUSIC:
                return "Media";
            case AudioManager.STREAM_VOICE_CALL:
                return "Voice";
        }

        return "Unknown Stream";
    }

    public static String channelName(int channel) {
        switch (channel) {
            case AudioFormat.CHANNEL_OUT_MONO:
                return "Mono";
            case AudioFormat.CHANNEL_OUT_STEREO:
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

    public int channelCount() {
        int CHANNELS = 0;                   // 1: mono or 2: stereo
        // Any value other than CHANNEL_OUT_MONO counts as two channels, not only
        // CHANNEL_OUT_STEREO.
        if (channels == AudioFormat.CHANNEL_OUT_MONO) {
            CHANNELS = 1;
        } else {
            CHANNELS = 2;
        }

        return CHANNELS;
    }

    public String describe() {
        String descr = "Play Device: ";
        AudioParams audioParams = AudioParams.inst();
        // OpenSL text is added only when AudioParams exists and reports OpenSL playback, and its
        // numbers only when openslPlayParam0 is non-zero.
        if (audioParams!=null && audioParams.isUsingOpenslPlay()) {
            descr += "OpenSL ";
            if (SdkEnvironment.CONFIG.openslPlayParam0 != 0) {
                descr += "conf: " + SdkEnvironment.CONFIG.openslPlayParam1 + "kHz," +
                        SdkEnvironment.CONFIG.openslPlayChannels + "," +
                        SdkEnvironment.CONFIG.openslPlayParam2 + "0ms," +
                        SdkEnvironment.CONFIG.openslPlayParam3 + "0ms. ";
            }
        }
        // With the defaults and no OpenSL, the result is "Play Device: None, Media, Stereo,
        // 44.1KHz".
        descr += deviceName(device);
        descr += ", " + streamName(streamType);
        descr += ", " + channelName(channels);
        descr += ", " + sampleRateName(sampleRate);
        return descr;
    }

    // Size in bytes of one frame: one sample for every channel
    public int bytesPerFrame() {
        // Any encoding other than PCM_8BIT is sized as 2 bytes per sample.
        return ((encoding == AudioFormat.ENCODING_PCM_8BIT) ? 1 : 2) * channelCount();
    }

    // Size in bytes of 20 ms of audio
    public int bufferBytes() {
        // Example: 44100 Hz, 16-bit stereo gives 44100*20*2*2/1000 = 3528 bytes. Dividing last
        // keeps 44.1 kHz exact, since dividing 44100 by 1000 first would truncate it to 44.
        return ((sampleRate * 20) * ((encoding == AudioFormat.ENCODING_PCM_8BIT) ? 1 : 2) * channelCount()) / 1000;
    }

    public void applyConfig(AudioSettings configInfo) {
        // Holding lock makes the five writes one step for any other code that synchronizes on the
        // same lock.
        synchronized (lock) {
            device = configInfo.route;
            streamType = configInfo.streamType;
            sampleRate = configInfo.sampleRate;
            channels = configInfo.channels;
            latency = configInfo.baseStreamType;
        }
    }

    public boolean configChanged(AudioSettings configInfo1, AudioSettings configInfo2) {
        // Neither argument may be null. Only route, stream type, sample rate and channels are
        // compared, so settings that differ only in baseStreamType return false.
        return configInfo1.route != configInfo2.route
                || configInfo1.streamType != configInfo2.streamType
                || configInfo1.sampleRate != configInfo2.sampleRate
                || configInfo1.channels != configInfo2.channels;
    }

    public void setLooping(boolean looping) {
        Logger.traceIfEnabled("AudioPlayConfig", "Player looping = " + looping);
        this.looping = looping;
        // Runs only when the device manager exists, its speakerAutoSwitch is off and its play
        // device controller reports looping. Because speakerAutoSwitch is set first, later calls
        // skip this block while it stays true.
        if ((AudioDeviceManager.getInstance() != null)
                && (! AudioDeviceManager.getInstance().speakerAutoSwitch)
                && AudioDeviceManager.playDeviceController.looping) {
            AudioDeviceManager.getInstance().speakerAutoSwitch = true;
            // changeSpeakerType runs when this side is not the caller, or when it is the caller
            // and a karaoke host or audience flag is set. A caller outside karaoke only gets the
            // flag set.
            if (! AudioDeviceManager.getInstance().caller) {
                Logger.logWarn("AudioDeviceManager", "As an answerer, launch delayed changeSpeakerType() when call accepted");
                AudioDeviceManager.getInstance().changeSpeakerType();
            } else if (AudioDeviceManager.getInstance().karaokeAudience || AudioDeviceManager.getInstance().karaokeHost) {
                Logger.logWarn("AudioDeviceManager", "Karaoking, launch delayed changeSpeakerType() when call accepted");
                AudioDeviceManager.getInstance().changeSpeakerType();
            }
        }
    }
}
