/*
 * Keeps the app's audio routing in step with the devices that are attached. The constructor builds
 * the play, record, volume, focus, Bluetooth-config and headset controllers into static fields,
 * and publishes itself as the shared instance. A DeviceMonitorThread then wakes every two seconds.
 * On each pass it calls computeRoute to fill a target AudioSettings and compares that with the
 * settings it last applied. When they differ, it applies the change through applyRouteChange,
 * starting or stopping Bluetooth SCO on the way. computeRoute reads getInstance() without a null
 * check, so a manager must be constructed before the thread or computeRoute runs, and
 * changeSpeakerType can wake the sleeping thread early.
 */
package app.audio2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.audio.play.AudioPlayConfig;
import app.media.sdk.audio.record.AudioRecordConfig;
import app.log2.Logger;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.mediasdk.YYMediaInterface;
import com.ralbevan.mobile.util.AppType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The audio device manager (ADM): keeps the play, record, volume, focus, Bluetooth and headset
 * controllers, and a monitor thread that routes audio to the right device and mode.
 */
public class AudioDeviceManager {
    /**
     * Only written through setRoutingApplied; the delayed error task in notifyRecorderStatus
     * clears it.
     */
    public boolean routingApplied;
    public Context context;
    /**
     * Set as the last step of the constructor, so the most recently constructed manager is the one
     * getInstance returns.
     */
    public static AudioDeviceManager instance;
    public AudioManager audioManager;
    public Handler mainHandler = null;
    public boolean started = false;
    public boolean isChanging = false;
    public boolean karaokeHost = false;
    public boolean karaokeAudience = false;
    public boolean isCommunicationMode = false;
    /**
     * Read by isUseCommunicationMode. Zero defers to the voice-call and karaoke flags, a positive
     * count turns communication mode on, and a negative one turns it off.
     */
    public int modeChangesCount = 0;
    public boolean voiceCallOn = false;
    public boolean inSystemCall = false;
    /**
     * Starts muted; muteMe flips it only when the requested state differs.
     */
    public boolean micMuted = true;
    public DeviceMonitorThread monitorThread;
    /**
     * When true, every computeRoute result in the monitor thread and applyRouteState has its route
     * replaced by -1.
     */
    public boolean isRouteLocked = false;
    public BluetoothController bluetoothController = null;
    /**
     * When true, each monitor pass forwards changes in the system stream volume to AudioParams.
     */
    public boolean enableStreamVolumeSync = false;
    public boolean needEnableBluetooth = false;
    public boolean disableSpeakerWhenHeadsetOn = false;
    /**
     * Master switch for needsCommunicationMode: when false, the monitor thread never asks
     * computeRoute for communication-mode routes.
     */
    public boolean canUseCommunicationMode = true;
    /**
     * Serves both as the flag and as the lock in notifyRecorderStatus. It starts TRUE, so the
     * first 912 status is reported as 919, and the delayed task sets it false so a later 912 is
     * passed through unchanged.
     */
    public Boolean audioRouteError = Boolean.TRUE;
    /**
     * Together with a looping recorder, this makes needsCommunicationMode true.
     */
    public boolean isOnMic = false;
    public boolean caller = false;
    public boolean groupCall = false;
    public boolean interactive = false;
    public boolean speakerAutoSwitch = false;
    public boolean initialized = false;
    public boolean deviceReady = false;
    /**
     * While set, the monitor thread skips all route changes but still forces the audio mode it
     * computed.
     */
    public boolean isPausedByHost = false;
    /**
     * Used by computeRoute to pick route 1 instead of 0 when the speakerphone is off.
     */
    public boolean isHeadsetOn = false;
    /**
     * Volatile because isUseCommunicationMode reads it from the monitor thread; GroupBroadcast
     * plus karaokeHost enables communication mode when modeChangesCount is 0.
     */
    public volatile AppType appType_ = AppType.Unknown;

    /**
     * These controllers are static and are replaced by every constructor call; computeRoute, the
     * monitor thread and applyRouteChange all reach them statically rather than through an
     * instance.
     */
    public static AudioVolumeController volumeController;
    public static AudioRecordConfig recordDeviceController;
    public static AudioPlayConfig playDeviceController;
    public static AudioFocusManager micStateTracker;
    public static BluetoothConfig sessionState;
    public static AudioHeadsetDetector headsetDetector;

    // Models that never use communication mode.
    public static final HashSet<String> excludedModels = new HashSet<>();
    static {
        excludedModels.add("Pixel 3");
    }

    /**
     * Told to switch its player between stereo and mono when applyRouteChange changes the channel
     * layout.
     */
    public volatile YYMediaInterface mediaInterface_ = null;
    /**
     * Receives every status passed through notifyRecorderStatus, after any 912-to-919
     * substitution.
     */
    public YYMedia.OnMediaConnectionStatusListener connectionListener = null;

    public HashMap<Integer, Integer> streamVolumes = new HashMap<>();

    /**
     * Logs a warning and returns null when no manager has been constructed yet; computeRoute
     * dereferences the result directly.
     */
    public static AudioDeviceManager getInstance() {
        if (instance == null) {
            Logger.logWarn("AudioDeviceManager", "Warning! AudioDeviceManager has no instance!");
        } else {
            return instance;
        }
        return null;
    }

    /**
     * Builds all shared controllers from the given context, then takes the system AudioManager and
     * a Handler on the context's main looper for delayed tasks.
     */
    public AudioDeviceManager(Context appContext) {
        Logger.logError("StartSeq","AudioDeviceManager constructor");
        Logger.traceIfEnabled("AudioDeviceManager", "ADM constructing. 160725 allinone lianmai");
        context = appContext;
        recordDeviceController = new AudioRecordConfig(context);
        playDeviceController = new AudioPlayConfig(context);
        volumeController = new AudioVolumeController(context);
        micStateTracker = new AudioFocusManager(context);
        sessionState = new BluetoothConfig(context);
        headsetDetector = new AudioHeadsetDetector(context);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mainHandler = new Handler(context.getMainLooper());
        instance = this;
    }

    /**
     * Every call first puts the system audio mode back to normal, whatever the status. A 912 that
     * arrives while audioRouteError is still true is sent on as 919, and a task is scheduled to
     * call this method again with 912 ten seconds later. For example, 912 at time 0 reaches the
     * listener as 919; at 10 s the flag is false and routingApplied is cleared, so the repeated
     * 912 reaches the listener unchanged. Each 912 that arrives before the flag is cleared
     * schedules its own delayed task.
     */
    public void notifyRecorderStatus(int status) {
        Logger.logError("AudioDeviceManager", "notifyAudioRecorderStatus state=" + status);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        synchronized (audioRouteError) {
            // The first error is reported as 919; the real 912 follows after 10 seconds.
            if (audioRouteError && status == 912) {
                status = 919;
                Handler handler = mainHandler;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        audioRouteError = false;
                        setRoutingApplied(AudioDeviceManager.this, false);
                        Logger.logError("AudioDeviceManager", "10s timeout after error notified.");
                        notifyRecorderStatus(912);
                    }
                };
                handler.postDelayed(runnable, 10000);
            }
        }
        if (connectionListener != null) {
            connectionListener.onMediaConnectionStatusChange(status);
        }
    }

    /**
     * Only a real change of mute state in karaoke host or audience mode asks the monitor thread to
     * re-evaluate routing.
     */
    public void muteMe(boolean toMute) {
        if (this.micMuted != toMute) {
            micMuted = !micMuted;
            if (karaokeHost || karaokeAudience) {
                changeSpeakerType();
            }
        }
        Logger.logError("AudioDeviceManager", "muteMe: " + toMute);
    }

    /**
     * Does nothing unless started is set. It interrupts the thread only while the thread sits in
     * its two-second sleep, so the next routing pass runs at once instead of waiting.
     */
    public void changeSpeakerType() {
        Logger.traceIfEnabled("AudioDeviceManager", "Change speaker type");
        if (!started) {
            Logger.logWarn("AudioDeviceManager", "AudioDeviceManager not started.");
            return;
        }
        if (monitorThread != null && monitorThread.inSleep) {
            monitorThread.interrupt();
        }
    }

    /**
     * The result is true only when the device model is not in excludedModels and either
     * modeChangesCount is positive, or it is zero with voiceCallOn or a GroupBroadcast karaoke
     * host. For example, a count of 0 with voiceCallOn true on a "Pixel 3" gives false, and a
     * count of -1 always gives false.
     */
    public boolean isUseCommunicationMode() {
        boolean useCommunication;

        useCommunication = !excludedModels.contains(Build.MODEL);

        if (modeChangesCount == 0) {
            if (voiceCallOn || (appType_ == AppType.GroupBroadcast && karaokeHost)) {
                if (useCommunication) {
                    return true;
                }
            }
            useCommunication = false;
        } else {
            if (modeChangesCount > 0) {
                if (useCommunication) {
                    return true;
                }
            }
            useCommunication = false;
        }
        return useCommunication;
    }

    /**
     * Marks SCO as stopped, requests the stop, interrupts any sleep and waits at most one second.
     * The reference is dropped even if the thread has not finished within that time.
     */
    public void stopMonitorThread() {
        if (monitorThread != null) {
            {
                if (!monitorThread.stopRequested) {
                    if (monitorThread.owner.bluetoothController != null) {
                        monitorThread.owner.bluetoothController.scoStopped = true;
                    }
                    monitorThread.stopRequested = true;
                    monitorThread.interrupt();
                    try {
                        monitorThread.join(1000);
                    } catch (Exception e) {
                    }
                }
            }
            monitorThread = null;
        }
    }

    /**
     * Polling loop that owns the last-applied settings (currentSettings_) and the target settings
     * (setAsCurrent_). Only this loop copies the target into the applied settings, once the target
     * has been applied.
     */
    public class DeviceMonitorThread extends Thread {
        public boolean stopRequested = false;
        /**
         * True only around the two-second sleep; changeSpeakerType checks it so that it interrupts
         * nothing else.
         */
        public boolean inSleep = false;
        public final AudioDeviceManager owner;

        public DeviceMonitorThread() {
            super();
            owner = AudioDeviceManager.this;
            stopRequested = false;
            inSleep = false;
        }

        @Override
        public void run() {
            // Count of SCO start attempts for the current Bluetooth headset name; the limit is
            // one.
            int switchScoTries = 0;
            String lastDeviceInfoStr = "";
            AudioSettings currentSettings_= new AudioSettings();
            AudioSettings setAsCurrent_ = new AudioSettings();
            // The applied settings start at -1 for record device and route, and these are the
            // values the first pass compares against.
            currentSettings_.recordDevice = -1;
            currentSettings_.route = -1;
            // Baseline for the volume sync at the end of each pass.
            int currentVolume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
            computeRoute(setAsCurrent_, owner.needsCommunicationMode());
            if (isRouteLocked) {
                setAsCurrent_.route = -1;
            }
            // Before the loop, and only when the mode is already non-normal, the speakerphone is
            // set to match whether the first computed route is the speaker.
            if (owner.audioManager.getMode() != AudioManager.MODE_NORMAL) {
                if (!owner.isPausedByHost) {
                    owner.audioManager.setSpeakerphoneOn(setAsCurrent_.route == 0);
                }
            }

            while (!stopRequested) {
                // The target is rebuilt on every pass, so device changes are picked up within one
                // sleep interval.
                computeRoute(setAsCurrent_, owner.needsCommunicationMode());
                if (isRouteLocked) {
                    setAsCurrent_.route = -1;
                }
                if (!owner.isPausedByHost) {
                    // Leaving an external route for speaker or earpiece turns the speakerphone on first.
                    int lastRoute = currentSettings_.route;
                    // After the speakerphone is turned on, applyRouteState recomputes the target
                    // with communication mode off. computeRoute then sees the speakerphone on,
                    // which pushes both route and record device towards the speaker.
                    if (lastRoute == 3 || lastRoute == 2 || lastRoute == 5 || lastRoute == 4) {
                        int newRoute = setAsCurrent_.route;
                        if (newRoute == 1 || newRoute == 0) {
                            owner.audioManager.setSpeakerphoneOn(true);
                            applyRouteState(owner, setAsCurrent_, false);
                        }
                    }

                    // Routing is re-applied if the play or record config would change, if the mode
                    // differs from the last applied mode or from the system mode, or if the
                    // speakerphone state disagrees with whether the target route is 0.
                    if (playDeviceController.configChanged(currentSettings_, setAsCurrent_)
                            || recordDeviceController.configChanged(currentSettings_, setAsCurrent_)
                            || currentSettings_.mode != setAsCurrent_.mode
                            || setAsCurrent_.mode != owner.audioManager.getMode()
                            || (setAsCurrent_.route == 0) != owner.audioManager.isSpeakerphoneOn()) {

                        // This branch is taken when the target needs SCO, either for recording
                        // (device 4) or for playback (route 4).
                        if (owner.bluetoothController != null && (
                                setAsCurrent_.recordDevice == 4 ||
                                        setAsCurrent_.route == 4)) {
                            // The SCO state is read before any change, so it tells whether SCO was
                            // already on.
                            boolean bIsUsingSco = owner.audioManager.isBluetoothScoOn();
                            String sBTHeadsetName = "";
                            // The name kept is that of the last connected headset listed; a null
                            // name or any exception leaves an empty string.
                            if (!owner.bluetoothController.failed) {
                                if (owner.bluetoothController.headsetProfile != null) {
                                    try {
                                        List<BluetoothDevice> devInfo = owner.bluetoothController.headsetProfile.getConnectedDevices();
                                        for (BluetoothDevice sDevice : devInfo) {
                                            Log.d("BluetoothController", "headset device:" + sDevice.getName());
                                            sBTHeadsetName = sDevice.getName();
                                        }
                                        if (sBTHeadsetName == null) {
                                            sBTHeadsetName = "";
                                        }
                                    } catch (Exception e) {
                                        sBTHeadsetName = "";
                                    }
                                }
                            }
                            Logger.logError("AudioDeviceManager", "bIsUsingSco:" + owner.audioManager.isBluetoothScoOn()
                                    + ", devname:" + sBTHeadsetName);

                                // A different headset name, including a change to or from an empty
                                // name, gives that headset a fresh attempt.
                                if (!lastDeviceInfoStr.equals(sBTHeadsetName)) {
                                    switchScoTries = 0;
                                }
                                lastDeviceInfoStr = sBTHeadsetName;
                                // One SCO attempt per headset; a different headset name resets the count.
                                if (switchScoTries < 1 && !bIsUsingSco) {
                                    Logger.logDebug("AudioDeviceManager", "switching to bluetooth sco");
                                    // The route change is applied before SCO is started, so the
                                    // play and record configs already target SCO when startSco
                                    // runs.
                                    applyRouteChange(owner, currentSettings_, setAsCurrent_);
                                    boolean ok = owner.bluetoothController.startSco();
                                    // A stop requested during startSco leaves the loop without
                                    // recording the new settings.
                                    if (stopRequested) {
                                        break;
                                    }
                                    // On failure SCO is stopped, and the target is recomputed with
                                    // communication mode off. computeRoute never picks route 4 or
                                    // record device 4 in that case, so the applied fallback is a
                                    // non-SCO route.
                                    if (!ok) {
                                        owner.bluetoothController.stopSco();
                                        int tries = switchScoTries + 1;
                                        switchScoTries = tries;
                                        Logger.logError("AudioDeviceManager", "Switch to bluetooth sco failed, tried "
                                                + tries + "/1");
                                        applyRouteState(owner, setAsCurrent_, false);
                                        applyRouteChange(owner, currentSettings_, setAsCurrent_);
                                    }
                                    // Reached after success and after failure alike; the applied
                                    // settings become whatever target was last applied.
                                    currentSettings_.copyFrom(setAsCurrent_);
                                } else if (bIsUsingSco) {
                                    applyRouteChange(owner, currentSettings_, setAsCurrent_);
                                    currentSettings_.copyFrom(setAsCurrent_);
                                }

                        } else if (owner.bluetoothController != null && (
                                currentSettings_.recordDevice == 4 ||
                                        currentSettings_.route == 4)) {
                            // When leaving an SCO target, SCO is stopped before the new route is
                            // applied.
                            owner.bluetoothController.stopSco();
                            applyRouteChange(owner, currentSettings_, setAsCurrent_);
                            currentSettings_.copyFrom(setAsCurrent_);
                        } else {
                            applyRouteChange(owner, currentSettings_, setAsCurrent_);
                            currentSettings_.copyFrom(setAsCurrent_);
                        }
                        Logger.logDebug("AudioDeviceManager", "" + playDeviceController.describe() + "\n" +
                                recordDeviceController.describe() + "\n" +
                                "mode:" + owner.audioManager.getMode());
                    }
                }
                // This runs even while paused by the host, so the system mode is forced to the
                // computed mode on every pass.
                if(setAsCurrent_.mode != owner.audioManager.getMode()){
                    Logger.logDebug("AudioDeviceManager", "not match mode setMode:"+setAsCurrent_.mode);
                    owner.audioManager.setMode(setAsCurrent_.mode);
                }
                // An interrupt from changeSpeakerType or stopMonitorThread ends the sleep early;
                // the exception is swallowed and the loop carries on to its checks.
                inSleep = true;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                inSleep = false;
                // With zero play latency, a system volume above 1 is stored and clears silenced. A
                // volume of 1 or less, while the stored volume is above 1, calls setVolume(0). For
                // example, a stored 5 and a system volume of 1 give setVolume(0).
                if (playDeviceController.latency == 0) {
                    int volume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
                    if (volume > 1) {
                        volumeController.silenced = false;
                        volumeController.volume = volume;
                    } else if (volumeController.volume > 1) {
                        volumeController.setVolume(0);
                    }
                }

                // Forward system volume changes to the audio engine.
                if (owner.enableStreamVolumeSync) {
                    int volume = volumeController.audioManager.getStreamVolume(volumeController.getStreamType());
                    // Only a changed value is sent, together with the stream maximum; for example,
                    // going from 7 to 8 on a stream with a maximum of 15 sends (8, 15).
                    if (volume != currentVolume) {
                        AudioParams.inst().changeSystemVol(volume,
                                volumeController.audioManager.getStreamMaxVolume(volumeController.getStreamType()));
                    }
                    currentVolume = volume;
                }
            }
            // Final state dump once the loop has ended.
            Logger.logDebug("AudioDeviceManager", "LastDeviceInfo " + playDeviceController.describe() + "\n" +
                    recordDeviceController.describe() + "\n" +
                    "mode:" + owner.audioManager.getMode() + " isSpeakerphoneOn " + owner.audioManager.isSpeakerphoneOn());
            Logger.logDebug("AudioDeviceManager",
                    "LastDeviceInfo mIsOnMic " + owner.isOnMic +
                            " isUseCommunicationMode " + owner.isUseCommunicationMode() +
                            " isRecorderLooping " + recordDeviceController.looping +
                            " isPlayerLooping " + playDeviceController.looping);

            // Bluetooth teardown: SCO is stopped if its state is 1, the SCO receiver is
            // unregistered at most once, and the controller is marked failed before the owner
            // drops it.
            if (owner.bluetoothController != null) {
                if (owner.bluetoothController.scoState == 1) {
                    owner.bluetoothController.stopSco();
                }
                if (!owner.bluetoothController.failed) {
                    Log.d("BluetoothController", "Unregister bluetooth receiver");
                    if (!owner.bluetoothController.failed && owner.bluetoothController.context != null
                            && owner.bluetoothController.receiverRegistered) {
                        owner.bluetoothController.context.unregisterReceiver(owner.bluetoothController.scoReceiver);
                        owner.bluetoothController.receiverRegistered = false;
                    }
                }
                owner.bluetoothController.failed = true;
            }
            owner.bluetoothController = null;
            stopRequested = true;
        }
    }

    /**
     * Communication mode is requested only while it is allowed and the recorder is looping or the
     * user is on mic.
     */
    public boolean needsCommunicationMode() {
        return canUseCommunicationMode && (recordDeviceController.looping || isOnMic);
    }

    // Route codes: 0 speaker, 4 Bluetooth SCO, 5 Bluetooth A2DP, -1 unchanged.
    // Record device codes: 4 Bluetooth SCO, 6 USB audio device.
    public final AudioSettings computeRoute(AudioSettings currentSettings_, boolean isUseCommunicationMode_) {
        // Fills and returns the same AudioSettings it is given. It decides the play route first,
        // then the record device, mode and record format, and applies each part to its controller
        // along the way. The play route is checked in this order: wired headset with mic (2),
        // Bluetooth headset in communication mode (4), A2DP with Bluetooth enabled (5), mic
        // without headset (3), and otherwise 0 or 1. forceSpeaker then overrides the result. For
        // example, with no wired device, communication mode on and a Bluetooth headset connected,
        // the route is 4, the stream type is 6 and the sample rate is 8000.
        AudioPlayConfig playDeviceController_ = AudioDeviceManager.playDeviceController;
        AudioDeviceManager owner_ = AudioDeviceManager.getInstance();

        BluetoothConfig sessionState_ = AudioDeviceManager.sessionState;
        BluetoothController bluetoothController_ = owner_.bluetoothController;
        AudioHeadsetDetector headsetDetector_ = AudioDeviceManager.headsetDetector;

        if (headsetDetector_.hasMic() && headsetDetector_.hasHeadset()) {
            currentSettings_.route = 2;
        } else if (!isUseCommunicationMode_ || bluetoothController_ == null || !bluetoothController_.isHeadsetConnected()) {
            if (!sessionState_.enabled || bluetoothController_ == null || !bluetoothController_.isA2dpConnected()) {
                if (headsetDetector_.hasMic() && !headsetDetector_.hasHeadset()) {
                    currentSettings_.route = 3;
                } else {
                    // Both branches give route 0 unless isHeadsetOn is true and the speakerphone
                    // is off, which gives route 1.
                    if (playDeviceController_.audioManager.isSpeakerphoneOn() && !owner_.isHeadsetOn) {
                        currentSettings_.route = 0;
                    } else {
                        if (!owner_.isHeadsetOn || playDeviceController_.audioManager.isSpeakerphoneOn()) {
                            currentSettings_.route = 0;
                        } else {
                            currentSettings_.route = 1;
                        }
                    }
                }
            } else {
                currentSettings_.route = 5;
            }
        } else {
            currentSettings_.route = 4;
        }
        // forceSpeaker wins over every detected device, but the record device is still chosen
        // independently below.
        if (playDeviceController_.forceSpeaker) {
            currentSettings_.route = 0;
        }
        // Routes 0 to 3 use the voice-call stream in communication mode and the music stream
        // otherwise. Route 4 takes the stream from the Bluetooth config, and any other route,
        // including 5, uses music.
        switch (currentSettings_.route) {
            case 0:
            case 1:
            case 2:
            case 3:
                currentSettings_.baseStreamType = AudioDeviceManager.getInstance().isUseCommunicationMode()
                        ? AudioManager.STREAM_VOICE_CALL
                        : AudioManager.STREAM_MUSIC;
                break;
            case 4:
                currentSettings_.baseStreamType = AudioDeviceManager.sessionState.streamType;
                break;
            default:
                currentSettings_.baseStreamType = AudioManager.STREAM_MUSIC;
                break;
        }
        // Only route 4 uses stream 6; every other route plays on its base stream.
        currentSettings_.streamType = currentSettings_.route == 4
                ? 6
                : currentSettings_.baseStreamType;

        // Communication mode forces mono output; otherwise the play controller's current channel
        // setting is kept.
        currentSettings_.channels = AudioDeviceManager.getInstance().isUseCommunicationMode()
                ? AudioFormat.CHANNEL_OUT_MONO
                : playDeviceController_.channels;

        currentSettings_.sampleRate = currentSettings_.route == 4
                ? 8000
                : playDeviceController_.sampleRate;
        // The play side is applied here, before the record side is computed.
        playDeviceController_.applyConfig(currentSettings_);

        AudioDeviceManager sessionManager = AudioDeviceManager.getInstance();
        BluetoothConfig state = AudioDeviceManager.sessionState;
        BluetoothController bluetoothController = sessionManager.bluetoothController;
        AudioHeadsetDetector headsetDetector = AudioDeviceManager.headsetDetector;
        // Set when the mode is fixed here and must not be derived from the record device.
        boolean mode = false;

        // An active speakerphone makes the built-in device (0) the record device before any
        // headset or Bluetooth check.
        if (recordDeviceController.audioManager.isSpeakerphoneOn()) {
            currentSettings_.recordDevice = 0;
        } else if (headsetDetector.hasMic() && headsetDetector.hasHeadset()) {
            currentSettings_.recordDevice = 2;
        } else if (!isUseCommunicationMode_ || bluetoothController == null || (!bluetoothController.isHeadsetConnected())) {
            // In the A2DP case the mode is fixed to normal and recordDevice is not assigned, so it
            // keeps whatever value the passed settings already held.
            if (state.enabled && bluetoothController != null && bluetoothController.isA2dpConnected()) {
                mode = true;
                currentSettings_.mode = AudioManager.MODE_NORMAL;
            } else {
                mode = false;
                if (headsetDetector.hasMic() && (!headsetDetector.hasHeadset())) {
                    currentSettings_.recordDevice = 1;
                } else {
                    currentSettings_.recordDevice = 0;
                }
            }
        } else {
            currentSettings_.recordDevice = 4;
            mode = false;
        }

        // The USB scan runs only when the recorder has useStereo set, and it stops at the first
        // audio-streaming interface found.
        boolean foundUsb = false;
        UsbManager usbManager = (UsbManager) recordDeviceController.context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap devices = usbManager.getDeviceList();
            if (devices != null) {
                Iterator iterator = devices.values().iterator();
                search:
                while (recordDeviceController.useStereo && iterator.hasNext()) {
                    UsbDevice device = (UsbDevice) iterator.next();
                    for (int i = 0; i < device.getInterfaceCount(); ++i) {
                        UsbInterface intface = device.getInterface(i);
                        // USB audio class, audio streaming subclass
                        if (intface.getInterfaceClass() == 1 && intface.getInterfaceSubclass() == 2) {
                            foundUsb = true;
                            break search;
                        }
                    }
                }
            }
        }
        // The recorder's started flag reflects only whether a USB audio device was found on this
        // call.
        recordDeviceController.started = foundUsb;
        if (foundUsb) {
            // A USB audio device overrides any earlier choice, including SCO (4).
            currentSettings_.recordDevice = 6;
        }

        // Unless the A2DP branch fixed the mode, it comes from the recorder's mapping of the
        // chosen record device.
        if (!mode) {
            currentSettings_.mode = recordDeviceController.getModeValue(currentSettings_.recordDevice);
        }
        // SCO records at 8000 Hz; other devices use 44100 Hz outside communication mode, or with
        // no instance, and 16000 Hz in it.
        currentSettings_.recordSampleRate = currentSettings_.recordDevice == 4
                ? 8000
                : (AudioDeviceManager.getInstance() == null || !AudioDeviceManager.getInstance().isUseCommunicationMode()
                ? 44100
                : 16000);

        // Stereo input is used only for a USB device (6); every other device records mono.
        currentSettings_.recordChannelConfig = currentSettings_.recordDevice == 4
                ? AudioFormat.CHANNEL_IN_MONO
                : (currentSettings_.recordDevice == 6
                ? AudioFormat.CHANNEL_IN_STEREO
                : AudioFormat.CHANNEL_IN_MONO);

        AudioDeviceManager session = AudioDeviceManager.getInstance();
        // SCO takes its audio source from the Bluetooth config, or 0 if there is none. Other
        // devices use source 7 in communication mode and 0 otherwise.
        currentSettings_.recordSource = currentSettings_.recordDevice == 4 && session != null
                ? (AudioDeviceManager.sessionState != null ? AudioDeviceManager.sessionState.audioSource : 0)
                : (session == null || !session.isUseCommunicationMode() ? 0 : 7);
        recordDeviceController.applyConfig(currentSettings_);

        return currentSettings_;
    }

    /**
     * Returns the value it stores, so a caller can set the flag and use it in one expression.
     */
    public static boolean setRoutingApplied(AudioDeviceManager session, boolean b) {
        session.routingApplied = b;
        return b;
    }

    /**
     * Recomputes the given settings with an explicit communication-mode flag and reapplies the
     * route lock, as the monitor thread's own computeRoute calls do.
     */
    public static void applyRouteState(AudioDeviceManager session, AudioSettings currentSettings_, boolean b) {
        session.computeRoute(currentSettings_, b);
        if (session.isRouteLocked) {
            currentSettings_.route = -1;
        }
    }

    /**
     * currentSettings is the last applied state and storageOfCurrent is the target. Play-side work
     * runs only when the play config changes or the speakerphone is out of step with the target
     * route. Record config and mode are checked on their own afterwards, so a record-only change
     * still applies.
     */
    public static void applyRouteChange(AudioDeviceManager callSessionRef, AudioSettings currentSettings, AudioSettings storageOfCurrent) {
        if (playDeviceController.configChanged(currentSettings, storageOfCurrent)
                || (storageOfCurrent.route == 0) != callSessionRef.audioManager.isSpeakerphoneOn()) {
            // Carry the relative volume over to the new stream.
            if (currentSettings.route != -1
                    && currentSettings.baseStreamType != storageOfCurrent.baseStreamType) {
                // The old stream's volume is scaled to the new stream's range, with a minimum of
                // 1. For example, 5 of 7 moved to a stream with a maximum of 15 gives 5/7*15 =
                // 10.7, which truncates to 10.
                int volume = Math.max((int) ((float) callSessionRef.audioManager.getStreamVolume(currentSettings.streamType)
                        / (float) callSessionRef.audioManager.getStreamMaxVolume(currentSettings.streamType)
                        * (float) callSessionRef.audioManager.getStreamMaxVolume(storageOfCurrent.streamType)), 1);
                AudioParams.inst().resetExtraVol();
                callSessionRef.audioManager.setStreamVolume(storageOfCurrent.streamType, volume, 0);
            }
            if ((storageOfCurrent.route == 0) != callSessionRef.audioManager.isSpeakerphoneOn()) {
                callSessionRef.audioManager.setSpeakerphoneOn(storageOfCurrent.route == 0);
            }
            // Applying the target here updates playDeviceController.channels and streamType, which
            // the stereo and OpenSL steps below read.
            playDeviceController.applyConfig(storageOfCurrent);
            // The route listener and AudioParams are notified only when the route code itself
            // changed. Routes 2 and 3 report the same values, and routes 4 and 5 report the same
            // listener value but different AudioParams routes.
            if (currentSettings.route != storageOfCurrent.route) {
                AudioPlayConfig deviceManager = playDeviceController;
                AudioParams audioParams = AudioParams.inst();
                if (audioParams != null) {
                    switch (storageOfCurrent.route) {
                        default:
                            break;
                        case 0:
                            audioParams.changeAudioOutRoute(1);
                            if (deviceManager.routeListener != null) {
                                deviceManager.routeListener.onAudioRouteChanged(3);
                            }
                            break;
                        case 1:
                            audioParams.changeAudioOutRoute(0);
                            if (deviceManager.routeListener != null) {
                                deviceManager.routeListener.onAudioRouteChanged(1);
                            }
                            break;
                        case 2:
                        case 3:
                            if (deviceManager.routeListener != null) {
                                deviceManager.routeListener.onAudioRouteChanged(0);
                            }
                            audioParams.changeAudioOutRoute(3);
                            break;
                        case 4:
                            if (deviceManager.routeListener != null) {
                                deviceManager.routeListener.onAudioRouteChanged(5);
                            }
                            audioParams.changeAudioOutRoute(2);
                            break;
                        case 5:
                            if (deviceManager.routeListener != null) {
                                deviceManager.routeListener.onAudioRouteChanged(5);
                            }
                            audioParams.changeAudioOutRoute(4);
                            break;
                    }
                }
            }
            // The stereo flag is read from the play controller after applyConfig, not from the
            // target settings.
            if (currentSettings.channels != storageOfCurrent.channels && callSessionRef.mediaInterface_ != null) {
                callSessionRef.mediaInterface_.setStereoPlayer(playDeviceController.channels == AudioFormat.CHANNEL_OUT_STEREO);
            }
            // Only the music stream is passed as itself; every other stream type is sent to OpenSL
            // as voice call.
            AudioParams.inst().setOpenslStreamType(playDeviceController.streamType == AudioManager.STREAM_MUSIC
                    ? AudioManager.STREAM_MUSIC
                    : AudioManager.STREAM_VOICE_CALL);
            AudioParams audioParams2 = AudioParams.inst();

            // Each diagnostic line writes the current value followed by a fixed comparison value.
            if (audioParams2 != null && callSessionRef.audioManager != null && playDeviceController != null
                    && recordDeviceController != null) {
                YYMedia.writeLog("sdk_check, mode, " + callSessionRef.audioManager.getMode() + ", " + AudioManager.MODE_NORMAL);
                YYMedia.writeLog("sdk_check, Karaoke, "
                        + (callSessionRef.karaokeHost ? "Host" : (callSessionRef.karaokeAudience ? "Audience" : "None"))
                        + ", None");
                YYMedia.writeLog("sdk_check, BluetoothSco, " + (callSessionRef.audioManager.isBluetoothScoOn() ? 1 : 0) + ", 0");
                YYMedia.writeLog("sdk_check, OpenSLPlay, " + audioParams2.isUsingOpenslPlay() + ", False");
                YYMedia.writeLog("sdk_check, PlayDevice, "
                        + AudioPlayConfig.deviceName(playDeviceController.device)
                        + ", "
                        + AudioPlayConfig.deviceName(0));
                YYMedia.writeLog("sdk_check, PlayStream, "
                        + AudioPlayConfig.streamName(playDeviceController.streamType)
                        + ", "
                        + AudioPlayConfig.streamName(AudioManager.STREAM_MUSIC));
                YYMedia.writeLog("sdk_check, PlayChannel, "
                        + AudioPlayConfig.channelName(playDeviceController.channels)
                        + ", "
                        + AudioPlayConfig.channelName(AudioFormat.CHANNEL_OUT_STEREO));
                YYMedia.writeLog("sdk_check, PlaySampleRate, "
                        + AudioPlayConfig.sampleRateName(playDeviceController.sampleRate)
                        + ", "
                        + AudioPlayConfig.sampleRateName(44100));
                YYMedia.writeLog("sdk_check, RecordDevice, "
                        + AudioRecordConfig.deviceName(recordDeviceController.device)
                        + ", "
                        + AudioRecordConfig.deviceName(5));
                YYMedia.writeLog("sdk_check, RecordSource, "
                        + AudioRecordConfig.sourceName(recordDeviceController.source)
                        + ", "
                        + AudioRecordConfig.sourceName(0));
                YYMedia.writeLog("sdk_check, RecordChannel, "
                        + AudioRecordConfig.channelName(recordDeviceController.channelConfig)
                        + ", "
                        + AudioRecordConfig.channelName(AudioFormat.CHANNEL_IN_MONO));
                YYMedia.writeLog("sdk_check, RecordSampleRate, "
                        + AudioRecordConfig.sampleRateName(recordDeviceController.sampleRate)
                        + ", "
                        + AudioRecordConfig.sampleRateName(44100));
            }
        }

        // Record config is applied even when no play-side change occurred.
        if (recordDeviceController.configChanged(currentSettings, storageOfCurrent) == true) {
            recordDeviceController.applyConfig(storageOfCurrent);
        }
        int newMode = storageOfCurrent.mode;
        // The mode is set when it differs from the last applied mode or from the mode the system
        // currently reports.
        if (currentSettings.mode != newMode || newMode != callSessionRef.audioManager.getMode()) {
            callSessionRef.audioManager.setMode(newMode);
            Logger.logDebug("AudioDeviceManager", "set mode:" + newMode + " current mode:" + callSessionRef.audioManager.getMode());
        }
    }

}
