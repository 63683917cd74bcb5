/*
 * Decides whether one held player should be muted, based on audio focus, call, background and
 * user-mute state. The constructor registers the manager as a listener on the AudioFocusHelper
 * singleton. setPlayer requests focus for the play device's stream type and keeps the player only
 * when bg is true. Each focus callback is logged, and while a player is held, loss and gain events
 * update the focus flag and usually call updateMute. updateMute turns the four flags into one
 * internalMutePlayer call.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.mediasdk.YYMedia;

import app.audio.play.AudioPlayConfig;
import app.log2.AudioFocusHelper;
import app.log2.Logger;

public class AudioFocusManager implements AudioFocusHelper.FocusListener {
    public boolean background;
    public boolean focus;
    public boolean inCall;
    public YYMedia player;
    public boolean muted;

    /**
     * Reads the static play device config after checking that AudioDeviceManager has an instance,
     * and throws NullPointerException when it has none. If the config is null, it returns false
     * and leaves focus and player untouched. Otherwise it returns whatever setAudioFocus reports.
     */
    public boolean setPlayer(YYMedia plyr, boolean bg) {
        if(AudioDeviceManager.getInstance() != null) {
            AudioPlayConfig playConfig = AudioDeviceManager.playDeviceController;

            if(playConfig == null) {
                return false;
            }

            boolean val = AudioFocusHelper.instance
                    .setAudioFocus(playConfig.streamType, bg);

            // With bg false the held player is cleared even after focus was requested, so later
            // focus changes only log and never touch mute state.
            player = bg? plyr : null;
            return val;
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public void onAudioFocusCahanged(int msg, int focusChange) {
        // The description is logged for every change, even with no player held; values matched by
        // no case are logged as their plain number.
        String tag = "AudioFocusManager";
        StringBuilder builder = new StringBuilder("AudioFocus changed:");
        String description;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                description = "Focus Gain";
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                description = "Focus Gain Transient";
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                description = "Focus Gain Transient May Duck";
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                description = "Focus Gain Transient Exclusive";
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                description = "Focus Loss Transient";
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                description = "Focus Loss Transient Can Duck";
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                description = "Focus Loss";
                break;

            default:
                description = Integer.toString(focusChange);
                break;
        }

        builder.append(description);
        Logger.logDebug(tag, builder.toString());
        // Only full and transient loss, and full and transient gain, change state here; may-duck,
        // exclusive and can-duck values are only logged.
        if (player != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focus = false;
                    updateMute();
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN:
                    focus = true;
                    // A gain in background sets focus but skips updateMute, so the player keeps
                    // its current mute state until the next updateMute call.
                    if (!background) {
                        updateMute();
                    } else {
                        Logger.logDebug(tag, "togglePlayerMute: Call:" + inCall + ", BG:" + background + ", Focus:" + focus + ", Muted:");
                    }
            }
        }
    }

    /**
     * Flags are checked in priority order: inCall mutes, then muted mutes, then foreground unmutes
     * whatever the focus, then background without focus mutes. Background with focus leaves the
     * player as it is. For example, inCall false, muted false, background true and focus false
     * gives internalMutePlayer(true). The log line is written even when no player is held.
     */
    public final void updateMute() {
        String mute = "";
        mute = mute + "togglePlayerMute: Call:" + inCall + ", BG:" + background + ", Focus:" + focus + ", Muted:" + muted;
        if (player != null) {
            if (inCall) {
                mute = mute + "->true";
                player.internalMutePlayer(true);
            } else if (muted) {
                mute = mute + "->true";
                player.internalMutePlayer(true);
            } else if (!background) {
                mute = mute + "->false";
                player.internalMutePlayer(false);
            } else if (!focus) {
                mute = mute + "->true";
                player.internalMutePlayer(true);
            } else {
                mute = mute + " keep";
            }
        }

        Logger.logDebug("AudioFocusManager", mute);
    }

    /**
     * All flags start false and player null, so nothing is muted or unmuted until setPlayer stores
     * a player.
     */
    public AudioFocusManager(Context cnx) {
        this.background = false;
        this.focus = false;
        this.inCall = false;
        this.player = null;
        this.muted = false;
        Logger.logError("StartSeq", "AudioFocusManager constructor");
        AudioFocusHelper.getInstance(cnx).addListener(this);
    }
}
