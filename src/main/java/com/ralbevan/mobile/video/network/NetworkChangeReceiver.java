/*
 * Relays connectivity broadcasts to registered state listeners. On each broadcast it works out
 * whether the network is reachable and passes that flag to every listener that has not yet been
 * collected. Listeners are held weakly in a public list that callers fill directly.
 */
package com.ralbevan.mobile.video.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.log2.Logger;
import media.callback.StateListener;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public List<WeakReference<StateListener>> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to false, so a broadcast that lacks it counts as available.
        final boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Logger.logWarn("sdk-audio", "[network-change-receiver]set notifyChanged available="+available);
        // Collected references are skipped but never removed; code that adds listeners from other
        // threads has to lock this same list, or iteration can hit a concurrent modification.
        synchronized (listeners){
            for (WeakReference<StateListener> ref : listeners) {
                StateListener listener = ref.get();
                if (listener != null){
                    listener.onStateChanged(available);
                }
            }
        }
    }
}
