/*
 * Wraps the Bluetooth adapter's headset and A2DP profiles and drives SCO audio through
 * AudioManager. The constructor asks the adapter for both profile proxies. These arrive later in
 * listeners that store or clear headsetProfile and a2dpProfile. It also registers a receiver that
 * updates scoState and interrupts the given thread when SCO connects. startSco blocks its caller
 * with fixed sleeps while waiting for that receiver. Its waits end early only when the caller is
 * the thread passed to the constructor. Once failed is set, the connection checks, startSco and
 * stopSco return false and registerScoReceiver returns UNKNOWN.
 */
package app.audio2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class BluetoothController {
    /**
     * Set when setup or a connection query throws, and never reset here, so it disables the
     * controller for good.
     */
    public boolean failed;
    public boolean receiverRegistered;
    public Context context;
    public BluetoothAdapter adapter;
    public BluetoothProfile headsetProfile;
    public BluetoothProfile a2dpProfile;
    public AudioManager audioManager;
    /**
     * startSco checks it after each wait and gives up with false when it is true.
     */
    public boolean scoStopped;
    /**
     * Compared directly with AudioManager SCO state constants in startSco, which works because
     * CONNECTED, CONNECTING, DISCONNECTED and ERROR match their values 1, 2, 0 and -1.
     */
    public int scoState;
    public BluetoothController.BluetoothScoReceiver scoReceiver;
    public Thread thread;
    /**
     * UNKNOWN is -3, so it matches no AudioManager state and means no broadcast has been handled
     * yet.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 1;
    private static final int UNKNOWN = -3;
    private static final int ERROR = -1;
    private static final String TAG = "BluetoothController";
    /**
     * When true, a reconnect skips the wait after starting SCO, and a CONNECTING result fails at
     * once instead of waiting 4 seconds.
     */
    public boolean scoReady;

    public class BluetoothScoReceiver extends BroadcastReceiver {
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onReceive(final Context cnx, final Intent intent) {
            // A missing extra reads as -1, which is handled the same as ERROR.
            final int state = intent.getIntExtra
                    (AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            Log.v(TAG, "BluetoothSco broadcast received" +
                    ", state = " + (
                    state == UNKNOWN ?
                            "Unregistered" :
                    state == ERROR ?
                            "ERROR" :
                    state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ?
                            "DISCONNECTED" :
                    state == AudioManager.SCO_AUDIO_STATE_CONNECTED ?
                            "CONNECTED" :
                    state == AudioManager.SCO_AUDIO_STATE_CONNECTING ?
                            "CONNECTING" :
                    "Unknown"));

            // The interrupt wakes a thread sleeping in startSco so it can read CONNECTED at once;
            // the thread passed to the constructor must be non-null, or this throws
            // NullPointerException.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                BluetoothController.this.scoState = CONNECTED;
                BluetoothController.this.thread.interrupt();
            } else if (android.os.Build.VERSION.SDK_INT >= 14 && state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                scoState = CONNECTING;
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                scoState = DISCONNECTED;
            } else {
                scoState = ERROR;
            }
        }
    }

    /**
     * Class constructor.
     */
    public BluetoothController(Context cnx, Thread thrd) {
        failed = false;
        receiverRegistered = false;
        adapter = null;
        headsetProfile = null;
        a2dpProfile = null;
        audioManager = null;
        scoStopped = false;
        failed = false;
        scoReady = false;
        // Stays UNKNOWN until the receiver handles its first broadcast; the state returned by
        // registerScoReceiver below is not stored here.
        scoState = UNKNOWN;
        scoReceiver = new BluetoothScoReceiver();
        context = cnx;
        thread = thrd;
        // With a null context, audioManager stays null, so startSco and stopSco return false, and
        // registerScoReceiver returns UNKNOWN.
        if (context != null) {
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }

        // An exception from the adapter or proxy requests, such as a missing permission, lands in
        // the catch and sets failed.
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter, both profiles stay null but the SCO receiver is still
            // registered.
            if (adapter != null) {
                adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // A null proxy leaves any earlier headsetProfile in place.
                        if(proxy == null) {
                            Log.w("BluetoothController","HEADSET proxy is null");
                            return;
                        }

                        Log.d("BluetoothController","HEADSET service connected");
                        // Other profiles on this listener are ignored.
                        if (profile == BluetoothProfile.HEADSET) {
                            headsetProfile = proxy;
                            List devices = proxy.getConnectedDevices();
                            // An empty device list is only logged; the proxy is still kept, so
                            // startSco may go ahead with no device connected.
                            if (devices.isEmpty()) {
                                Log.e("BluetoothController", "btDevList is empty!");
                            }

                            Iterator iterator = devices.iterator();
                            while(iterator.hasNext()) {
                                BluetoothDevice device = (BluetoothDevice)iterator.next();
                                Log.d("BluetoothController", "connected dev name:" + device.getName());
                            }
                        }

                    }
                    // Clearing the proxy makes startSco and stopSco return false until the service
                    // connects again.
                    public void onServiceDisconnected(int profile) {
                        Log.d("BluetoothController", "HEADSET service disconnected:" + profile);
                        if (profile == BluetoothProfile.HEADSET) {
                            headsetProfile = null;
                        }

                    }
                }, BluetoothProfile.HEADSET);
                // The A2DP proxy is only stored and logged; isA2dpConnected asks the adapter
                // rather than this proxy.
                adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (proxy == null) {
                            Log.w("BluetoothController", "A2DP proxy is null");
                        } else if (profile == BluetoothProfile.A2DP) {
                            Log.d("BluetoothController", "A2DP service connected");
                            a2dpProfile = proxy;
                            List devices = proxy.getConnectedDevices();
                            if (devices.isEmpty()) {
                                Log.e("BluetoothController", "btDevList is empty!");
                            }

                            Iterator iterator = devices.iterator();

                            while(iterator.hasNext()) {
                                BluetoothDevice device = (BluetoothDevice)iterator.next();
                                Log.d("BluetoothController", "connected dev name:" + device.getName());
                            }
                        }

                    }

                    public void onServiceDisconnected(int profile) {
                        Log.d("BluetoothController", "A2DP service disconnected:" + profile);
                        if (profile == BluetoothProfile.A2DP) {
                            a2dpProfile = null;
                        }

                    }
                }, BluetoothProfile.A2DP);
            }

            registerScoReceiver();
        } catch (Exception e) {
            Log.wtf("BluetoothController", "Unexcepted error, may be bluetooth permission problem.");
            failed = true;
        }
    }

    /**
     * Is bluetooth headset connected?
     */
    public boolean isHeadsetConnected() {
        // Asks the adapter for the headset profile's connection state; any exception sets failed
        // and so disables every later operation too.
        if (failed) {
            return false;
        } else {
            try {
                // No adapter means not connected.
                return adapter != null ?
                        BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET) : false;
            } catch (Exception e) {
                failed = true;
                return false;
            }
        }
    }

    /**
     * Is bluetooth a2dp profile connected?
     */
    public boolean isA2dpConnected() {
        // Same as isHeadsetConnected, for the A2DP profile; an exception here also sets failed for
        // the whole controller.
        if (failed) {
            return false;
        } else {
            try {
                return adapter != null ?
                        BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.A2DP) : false;
            } catch (Exception e) {
                failed = true;
                return false;
            }
        }
    }

    /**
     * Start bluetooth sco
     * @return true on success false on failure
     */
    public boolean startSco() {
        // Worst case this blocks for 6 seconds on a fresh start (2 then 4) and 8 seconds on a
        // reconnect (2, 2, then 4). For example, on a fresh start the receiver reports CONNECTING
        // by 2 seconds, then CONNECTED within the next 4. The method then turns SCO on and returns
        // true; if still CONNECTING at 6 seconds, it returns false.
        if (failed) {
            return false;
        }

        // The headset proxy arrives asynchronously after construction, so a call made before then
        // returns false.
        if (headsetProfile == null ||
                audioManager == null) {
            Log.d(TAG, "sco proxy is null or mAM is null");
            return false;
        }

        // If SCO is already up, it is stopped and given 2 seconds to settle before starting again.
        boolean reconnect = scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        if (reconnect) {
            Log.d(TAG, "sco already connected, shutdown and reconnect");
            try {
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                Log.wtf(TAG, "stopBluetoothSco caught an unexcepted error");
            }
            try {
                // An interrupt from the receiver ends the sleep early; the exception is swallowed,
                // so the thread's interrupt flag ends up cleared.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {

            }

            if (scoStopped) {
                return false;
            }
        }

        try {
            // A failure here is only logged; the method still waits and then judges success by the
            // state the receiver reports.
            audioManager.startBluetoothSco();

        } catch (Exception e) {
            Log.wtf(TAG, "stopBluetoothSco caught an unexcepted error");
        }

        Log.d(TAG, "startBluetoothSco");

        // on reconnect the wait is skipped once sco is marked ready
        if (!reconnect || !scoReady) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {

            }
        }

        if (scoStopped) {
            return false;
        }

        // Takes one snapshot for the checks below; the later CONNECTING branch reads the field
        // again after its wait.
        int state = scoState;
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            Log.d(TAG, "sco started");
            audioManager.setBluetoothScoOn(true);
            return true;
        }

        // Only CONNECTING gets the extra 4-second wait; DISCONNECTED, ERROR and UNKNOWN fail at
        // once.
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING && !scoReady) {
            try {
                Thread.sleep(4000L);
            } catch (InterruptedException e) {
                Log.e(TAG, reconnect
                        ? "mBluetoothScoLastState equal AudioManager.SCO_AUDIO_STATE_CONNECTED"
                        : "mBluetoothScoLastState equal AudioManager.SCO_AUDIO_STATE_CONNECTED1");
            }

            if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                audioManager.setBluetoothScoOn(true);
                return true;
            } else {
                return false;
            }
        } else {
            Log.d(TAG, "start sco failed");
            return false;
        }
    }

    /**
     * Stop bluetooth sco
     * @return true on success, false on error.
     */
    public boolean stopSco() {
        // Turns SCO off whatever scoState holds; true means only that a headset proxy and
        // AudioManager were present.
        if (failed) {
            return false;
        }

        Log.d(TAG, "disconnect sco");
        if (headsetProfile == null ||
                audioManager == null) {
            return false;
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            return true;
        }
    }

    /**
     * Register broadcast receiver.
     * @return the sticky SCO audio state, or UNKNOWN if none was received.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final int registerScoReceiver() {
        Log.v(TAG, "registerBluetoothReceiver()");

        if (failed) {
            return UNKNOWN;
        }

        // A null context cannot register a receiver, so UNKNOWN is returned and receiverRegistered
        // stays false.
        if (context == null)
            return UNKNOWN;

        int state = UNKNOWN;
        try {
            Intent intent = context.registerReceiver(scoReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

            if (intent != null) {
                // A sticky intent without the state extra gives -1 rather than UNKNOWN.
                state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            }

            // Set only when registerReceiver did not throw; errors are logged and UNKNOWN is
            // returned.
            receiverRegistered = true;

        } catch (Exception e) {
            Log.e(TAG, "registerBluetoothReceiver error");
        }

        return state;
    }
}
