/*
 * Watches connectivity broadcasts and tells registered listeners, on the main thread, when the
 * connected state or network type changes. init stores the context, registers the receiver and
 * seeds both fields from NetworkUtils; the receiver compares each broadcast with them and updates
 * them. A loss of connectivity is reported at once, as is a gain that the network already shows as
 * connected; otherwise the report goes out through notifyRunnable after 500 ms. Listeners are held
 * weakly, and cleared ones are dropped while notifying.
 */
package net.ixrino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sg.bigo.opensdk.utils.Log;

import app.device.NetworkUtils;

public class NetworkMonitorImpl implements ConnectivityMonitor {

    public static NetworkMonitorImpl instance;
    public Context context;
    public boolean connected;
    public int networkType;
    public final List<WeakReference<ConnectivityListener>> listeners = new ArrayList();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Stays true if reading the intent or querying the network throws.
            boolean connected = true;
            try {
                // The noConnectivity extra, when present, decides the state directly; otherwise
                // the network is queried.
                if (intent.hasExtra("noConnectivity")) {
                    connected = !intent.getBooleanExtra("noConnectivity", false);
                } else {
                    connected = NetworkUtils.hasConnectedNetwork(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int nt = NetworkUtils.getNetworkType(NetworkMonitorImpl.this.context);
            // Either field changing counts, so moving between two connected networks of different
            // types still leads to a report of true.
            if (NetworkMonitorImpl.this.connected != connected || NetworkMonitorImpl.this.networkType != nt) {
                NetworkMonitorImpl.this.connected = connected;
                NetworkMonitorImpl.this.networkType = nt;
                Log.d("NetworkReceiver", "network change, has connectivity ->" + connected);
                // Cancels any pending delayed report so only the newest change is delivered late.
                NetworkMonitorImpl.this.mainHandler.removeCallbacks(NetworkMonitorImpl.this.notifyRunnable);
                if (!connected) {
                    notifyListeners(NetworkMonitorImpl.this, NetworkMonitorImpl.this.connected);
                } else if (NetworkUtils.isNetworkConnected(NetworkMonitorImpl.this.context)) {
                    notifyListeners(NetworkMonitorImpl.this, NetworkMonitorImpl.this.connected);
                } else {
                    // Retry shortly until the new network is usable
                    Log.d("NetworkReceiver", "network is not stabled yet");
                    // notifyRunnable reads the connected field when it runs, so it reports the
                    // state at that moment, not the one seen here.
                    NetworkMonitorImpl.this.mainHandler.postDelayed(NetworkMonitorImpl.this.notifyRunnable, 500L);
                }
            }
        }
    };
    public final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyListeners(NetworkMonitorImpl.this, NetworkMonitorImpl.this.connected);
        }
    };

    public static ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitorImpl();
        }
        return instance;
    }

    public void init(Context context) {
        // Only the first call registers the receiver; later calls do nothing.
        if (this.context == null) {
            this.context = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this.receiver, filter);
            // With the fields seeded, a later broadcast with the same state and type is ignored by
            // the receiver's comparison.
            this.connected = NetworkUtils.hasConnectedNetwork(this.context);
            this.networkType = NetworkUtils.getNetworkType(this.context);
        }
    }

    public void addListener(ConnectivityListener listener) {
        synchronized (this.listeners) {
            for (WeakReference<ConnectivityListener> listenerWeakReference : this.listeners) {
                if (listener.equals(listenerWeakReference.get())) {
                    return;
                }
            }
            this.listeners.add(new WeakReference(listener));
        }
    }

    /**
     * Holds the monitor's listeners lock while posting one ConnectivityTask per live listener and
     * removing cleared references.
     */
    public static void notifyListeners(NetworkMonitorImpl monitor, boolean connected) {
        synchronized (monitor.listeners) {
            Iterator it = monitor.listeners.iterator();
            while (it.hasNext()) {
                ConnectivityListener listener = (ConnectivityListener) ((WeakReference) it.next()).get();
                if (listener != null) {
                    monitor.mainHandler.post(new ConnectivityTask(monitor, listener, connected));
                } else {
                    it.remove();
                }
            }
        }
    }
}
