/*
 * Sets the system volume of one stream from a level index and records the volume actually applied.
 * The stream value is taken from AudioDeviceManager's play device config, and the level count
 * comes from SdkConfig.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import app.log2.Logger;
import app.media.util.SdkConfig;

public class AudioVolumeController {
    public Context context;
    public AudioManager audioManager;
    public boolean silenced = false;
    public int volume = 0;

    public AudioVolumeController(Context cxt) {
        Logger.logError("StartSeq",
                "AudioVolumeController constructor");
        context = cxt;
        audioManager = (AudioManager) context.getSystemService
                (Context.AUDIO_SERVICE);
    }

    /**
     * Returns the play device config's latency field, which every AudioManager call in this class
     * uses as the stream type. Throws NullPointerException when AudioDeviceManager has no
     * instance.
     */
    public int getStreamType() {
        if (AudioDeviceManager.getInstance() != null) {
            return AudioDeviceManager.playDeviceController.latency;
        }
        throw new NullPointerException();
    }
    /**
     * Maps a level index 0..levels-1 (SdkConfig.mode levels) onto the stream range; with max 15 and
     * 10 levels, index 4 gives 15*5/10 = 7.
     */
    public void setVolume(int index) {
        // The level count must be non-zero, or the division below throws ArithmeticException.
        int maxVolumeLimit = SdkConfig.getInstance().mode;
        int maxValue = audioManager.getStreamMaxVolume(getStreamType());
        int inputVolume = maxValue * (index + 1) / maxVolumeLimit;

        // Reached when index+1 is more than the level count; the volume is then clamped to the
        // stream maximum.
        if (inputVolume > maxValue) {
            audioManager.setStreamVolume(getStreamType(), maxValue, 0);
        } else {
            // Index 0 always sets volume 0 and marks silenced, which this method never clears on
            // later calls.
            if (index == 0) {
                silenced = true;
                audioManager.setStreamVolume(getStreamType(), 0, 0);
            } else {
                audioManager.setStreamVolume(getStreamType(), inputVolume, 0);
            }
        }
        // Reads back the applied level, which may differ from the computed value after the system
        // applies its own limits.
        volume = audioManager.getStreamVolume(getStreamType());
    }
}
