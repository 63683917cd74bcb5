package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import app.log2.Logger;

/**
 * Bluetooth configuration values.
 */
public class BluetoothConfig {
    public boolean enabled;

    public int scoMode;

    public int headsetMode;

    public int maxRetries;

    public int retryDelay;

    public int timeout;

    public int state;

    public int lastState;

    public int streamType;

    public Context context;

    /**
     * Fills fixed defaults; the context must be non-null because it is used here.
     */
    public BluetoothConfig(Context cntx) {
        enabled = true;
        scoMode = 2;
        headsetMode = 2;
        maxRetries = 3;
        retryDelay = 3;
        timeout = 3;
        state = 3;
        lastState = 0;
        streamType = 7;
        context = cntx;
        Logger.logError("StartSeq",
                "BluetoothConfig constructor");
        // The audio manager is fetched but not kept, so this only needs a usable context.
        AudioManager am =
                (AudioManager)context.getSystemService
                    (Context.AUDIO_SERVICE);
    }
}
