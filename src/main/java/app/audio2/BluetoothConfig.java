/*
 * Holds the Bluetooth on/off flag, record and play route numbers for three cases, a stream type
 * and an audio source. The constructor fills every field with a fixed default and stores the
 * context.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import app.log2.Logger;

/**
 * Bluetooth configuration values.
 */
public class BluetoothConfig {
    public boolean enabled;

    public int primaryRecordRoute;

    public int primaryPlayRoute;

    public int intercomRecordRoute;

    public int intercomPlayRoute;

    public int speakerRecordRoute;

    public int speakerPlayRoute;

    public int streamType;

    public int audioSource;

    public Context context;

    /**
     * Every field gets a fixed value here; nothing is read from the device or the system.
     */
    public BluetoothConfig(Context cntx) {
        enabled = true;
        primaryRecordRoute = 2;
        primaryPlayRoute = 2;
        intercomRecordRoute = 3;
        intercomPlayRoute = 3;
        speakerRecordRoute = 3;
        speakerPlayRoute = 3;
        streamType = 0;
        audioSource = 7;
        context = cntx;
        Logger.logError("StartSeq",
                "BluetoothConfig constructor");
        AudioManager am =
                (AudioManager)context.getSystemService
                    (Context.AUDIO_SERVICE);
    }
}
