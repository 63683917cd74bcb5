/*
 * Tracks wired headset plug events from HEADSET_PLUG broadcasts and passes them on to AudioParams
 * and AudioDeviceManager. The receiver field records the plug state, microphone flag and name on
 * plug-in and resets them on unplug. It sets headset status 2 for a headset with a mic, 1 without,
 * and 0 when unplugged, then asks AudioDeviceManager, if an instance exists, to change the speaker
 * type.
 */
package app.audio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.ralbevan.mobile.audio.AudioParams;

import app.log2.Logger;

public class AudioHeadsetDetector {
    public Context context;
    /**
     * Holds the last plug state: -1 until a broadcast arrives, 1 while plugged, and 0 after any
     * other reported value.
     */
    public int state;
    public int microphone;
    public boolean registered;
    public String name;
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                if (intent.hasExtra("state")) {
                    AudioHeadsetDetector.this.state = intent.getIntExtra("state", -1);
                    AudioParams audioParams = AudioParams.inst();
                    // Any state other than 1 is handled as an unplug and then forced to 0.
                    if (AudioHeadsetDetector.this.state == 1) {
                        AudioHeadsetDetector.this.microphone = intent.getIntExtra("microphone", -1);
                        AudioHeadsetDetector.this.name = intent.getStringExtra("name");
                        if (AudioHeadsetDetector.this.microphone == 1) {
                            audioParams.setHeadsetStatus(2);
                        } else {
                            audioParams.setHeadsetStatus(1);
                        }

                        Logger.logWarn("AudioHeadsetDetector", "Headset \"" + AudioHeadsetDetector.this.name + "\" with" + (AudioHeadsetDetector.this.microphone == 1 ? "" : "out") + " mic has just been pluged in");
                    } else {
                        // Logged before the reset, so the message still shows the name and mic
                        // flag of the headset just removed.
                        Logger.logWarn("AudioHeadsetDetector", "Headset \"" + AudioHeadsetDetector.this.name + "\" with" + (AudioHeadsetDetector.this.microphone == 1 ? "" : "out") + " mic has just been unpluged");
                        AudioHeadsetDetector.this.state = 0;
                        AudioHeadsetDetector.this.microphone = 0;
                        AudioHeadsetDetector.this.name = "";
                        audioParams.setHeadsetStatus(0);
                    }

                    Logger.logDebug("AudioHeadsetDetector", "mHeadsetState=" + AudioHeadsetDetector.this.state + ", mHeadsetHasMic=" + AudioHeadsetDetector.this.microphone + ", mHeadsetName=" + AudioHeadsetDetector.this.name);
                    if (AudioDeviceManager.getInstance() != null) {
                        AudioDeviceManager.getInstance().changeSpeakerType();
                    }

                }
            }
        }
    };

    /**
     * State and microphone start at -1, meaning no broadcast has been seen yet, so both query
     * methods return false at first.
     */
    public AudioHeadsetDetector(Context cxt) {
        this.state = -1;
        this.microphone = -1;
        this.registered = false;
        this.name = "";
        Logger.logError("StartSeq", "AudioHeadsetDetector constructor");
        this.context = cxt;
        AudioManager am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True only while the last plug state is positive, which is 1 after a plug-in; it is false
     * before any broadcast and after an unplug.
     */
    public boolean hasMic() {
        return this.state > 0;
    }

    /**
     * True only while the last plug-in reported a microphone value above 0; an unplug resets it to
     * 0.
     */
    public boolean hasHeadset() {
        return this.microphone > 0;
    }
}
