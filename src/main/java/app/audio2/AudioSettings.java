package app.audio2;

import android.media.AudioFormat;
import android.media.AudioManager;

/**
 * Plain value holder for audio route and format settings; copyFrom copies every field.
 */
public class AudioSettings {
    public int mode = AudioManager.MODE_NORMAL;
    public int inputDevice = -1;
    public int outputDevice = -1;
    public int flags = 0;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 16000;
    public int recordRate = 16000;
    public int inChannels = 4;
    public int outChannels = AudioFormat.CHANNEL_OUT_MONO;
    public int format = AudioFormat.ENCODING_PCM_8BIT;

    public AudioSettings() {
    }

    /**
     * Copies field by field, so other must be non-null and the two objects share no state
     * afterward.
     */
    public void copyFrom(AudioSettings other) {
        mode = other.mode;
        inputDevice = other.inputDevice;
        outputDevice = other.outputDevice;
        flags = other.flags;
        streamType = other.streamType;
        sampleRate = other.sampleRate;
        recordRate = other.recordRate;
        inChannels = other.inChannels;
        outChannels = other.outChannels;
        format = other.format;
    }
}
