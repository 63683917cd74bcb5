/*
 * Holds one set of audio mode, routing, stream and format values. Defaults are normal mode, the
 * music stream for both stream fields, mono output and 16000 Hz sample rates. copyFrom overwrites
 * every field from another instance.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioManager;

public class AudioSettings {
    public int mode = AudioManager.MODE_NORMAL;
    public int recordDevice = -1;
    public int route = -1;
    public int recordSource = 0;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 16000;
    public int recordSampleRate = 16000;
    public int recordChannelConfig = 4;
    public int channels = AudioFormat.CHANNEL_OUT_MONO;
    public int baseStreamType = AudioManager.STREAM_MUSIC;

    public AudioSettings() {
    }

    /**
     * Copies all ten fields; other must be non-null, or a NullPointerException is thrown on the
     * first read.
     */
    public void copyFrom(AudioSettings other) {
        mode = other.mode;
        recordDevice = other.recordDevice;
        route = other.route;
        recordSource = other.recordSource;
        streamType = other.streamType;
        sampleRate = other.sampleRate;
        recordSampleRate = other.recordSampleRate;
        recordChannelConfig = other.recordChannelConfig;
        channels = other.channels;
        baseStreamType = other.baseStreamType;
    }
}
