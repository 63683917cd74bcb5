package app.audio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.ralbevan.mobile.audio.AudioParams;

import app.log2.Logger;

/**
 * Tracks wired headset plug state from HEADSET_PLUG broadcasts and pushes it to AudioParams.
 */
public class AudioHeadsetDetector {
    public Context context;
    /**
     * -1 until the first broadcast, 0 unplugged, 1 plugged.
     */
    public int headsetState;
    public int headsetHasMic;
    public boolean initialized;
    public String headsetName;
    public BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                // Broadcasts without a state extra leave every field unchanged.
                if (intent.hasExtra("state")) {
                    AudioHeadsetDetector.this.headsetState = intent.getIntExtra("state", -1);
                    AudioParams audioParams = AudioParams.inst();
                    if (AudioHeadsetDetector.this.headsetState == 1) {
                        AudioHeadsetDetector.this.headsetHasMic = intent.getIntExtra("microphone", -1);
                        AudioHeadsetDetector.this.headsetName = intent.getStringExtra("name");
                        if (AudioHeadsetDetector.this.headsetHasMic == 1) {
                            // Status 2 means headset with mic, 1 without mic, 0 none.
                            audioParams.setHeadsetStatus(2);
                        } else {
                            audioParams.setHeadsetStatus(1);
                        }

                        Logger.logWarn("AudioHeadsetDetector", "Headset \"" + AudioHeadsetDetector.this.headsetName + "\" with" + (AudioHeadsetDetector.this.headsetHasMic == 1 ? "" : "out") + " mic has just been pluged in");
                    } else {
                        // Logs the name and mic flag from the plug-in event before they are reset.
                        Logger.logWarn("AudioHeadsetDetector", "Headset \"" + AudioHeadsetDetector.this.headsetName + "\" with" + (AudioHeadsetDetector.this.headsetHasMic == 1 ? "" : "out") + " mic has just been unpluged");
                        AudioHeadsetDetector.this.headsetState = 0;
                        AudioHeadsetDetector.this.headsetHasMic = 0;
                        AudioHeadsetDetector.this.headsetName = "";
                        audioParams.setHeadsetStatus(0);
                    }

                    Logger.logDebug("AudioHeadsetDetector", "mHeadsetState=" + AudioHeadsetDetector.this.headsetState + ", mHeadsetHasMic=" + AudioHeadsetDetector.this.headsetHasMic + ", mHeadsetName=" + AudioHeadsetDetector.this.headsetName);
                    if (AudioDeviceManager.getInstance() != null) {
                        // Lets the device manager re-route output after every plug change.
                        AudioDeviceManager.getInstance().changeSpeakerType();
                    }

                }
            }
        }
    };

    public AudioHeadsetDetector(Context cxt) {
        this.headsetState = -1;
        this.headsetHasMic = -1;
        this.initialized = false;
        this.headsetName = "";
        Logger.logError("StartSeq", "AudioHeadsetDetector constructor");
        this.context = cxt;
        AudioManager am = (AudioManager)this.context.getSystemService("audio");
    }

    /**
     * Returns whether a headset is plugged in, despite the name.
     */
    public boolean hasMic() {
        return this.headsetState > 0;
    }

    /**
     * Returns whether the headset has a mic, despite the name.
     */
    public boolean hasHeadset() {
        return this.headsetHasMic > 0;
    }
}
