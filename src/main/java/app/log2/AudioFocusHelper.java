/*
 * Wraps the system AudioManager's focus calls in one shared helper. getInstance builds it once
 * from the application context, and setAudioFocus requests or abandons focus. Every focus change
 * the system reports is passed to each registered FocusListener, together with the stream last
 * granted. hasFocus and streamType change only when the system answers AUDIOFOCUS_REQUEST_GRANTED.
 */
package app.log2;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

public class AudioFocusHelper {

    public static AudioFocusHelper instance;
    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    public Set<FocusListener> listeners = new HashSet<>();
    public AudioManager audioManager;
    public boolean hasFocus = false;
    public int streamType;

    /**
     * The same object is passed to requestAudioFocus and to abandonAudioFocus, which is how the
     * system matches an abandon to the earlier request.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    for (FocusListener listener : listeners) {
                        listener.onAudioFocusCahanged(streamType, focusChange);
                    }
                }

            };
    
    /**
     * Stores the application context rather than the caller's, so the shared instance does not
     * hold on to a shorter-lived context.
     */
    public static synchronized AudioFocusHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AudioFocusHelper(context.getApplicationContext());
        }
        return instance;
    }

    public AudioFocusHelper(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns true only when the system grants the request or the abandon. A null AudioManager or
     * a thrown exception gives false and leaves hasFocus and streamType unchanged.
     */
    public boolean setAudioFocus(final int stream, boolean enable) {
        boolean ret = false;
        if (audioManager != null) {
            try {
                if (enable) {
                    int result = audioManager.requestAudioFocus(focusListener, stream, AudioManager.AUDIOFOCUS_GAIN);
                    if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        ret = true;
                        hasFocus = true;
                        streamType = stream;
                    }
                } else {
                    int result = audioManager.abandonAudioFocus(focusListener);
                    if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        ret = true;
                        hasFocus = false;
                        // After an abandon, the stream passed to listeners falls back to the
                        // voice-call stream.
                        streamType = AudioManager.STREAM_VOICE_CALL;
                    }
                }
            } catch (Exception e) {
                Logger.logWarnWithThrowable("AudioFocusHelper", "enableAudioFocusManagement throws exception", e);
            }
            Logger.logInfo("AudioFocusHelper", "Abandon AudioFocus for steam " + stream + " ret " + ret + ", hasFocus:"+hasFocus);
        }
        return ret;
    }

    public void addListener(FocusListener listener) {
        listeners.add(listener);
    }

    public interface FocusListener {
        void onAudioFocusCahanged(int stream, int focuschange);
    }
}
