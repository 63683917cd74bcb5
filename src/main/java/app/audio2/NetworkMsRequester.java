/*
 * Asks a listener for a new media server after the network comes back. Each state report after the
 * first cancels any pending request, and a connected report schedules a new one 3 seconds later on
 * the handler.
 */
package app.audio2;

import android.content.Context;
import android.os.Handler;

import com.ralbevan.mobile.video.network.NetworkChangeReceiver;

import app.audio.listener.MsRequestListener;
import media.callback.StateListener;

public class NetworkMsRequester implements StateListener {

    public NetworkChangeReceiver networkReceiver;
    public boolean msRequested;
    /**
     * The first onStateChanged call is dropped whatever its value, and it does not cancel any
     * pending request.
     */
    public boolean ignoreFirst = true;
    public Context context;
    public Handler handler;
    public MsRequestListener listener;
    public boolean receiverRegistered;
    public boolean started;

    public Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener is read when the task runs, so setting or clearing it during the
            // 3-second delay takes effect; with no listener, nothing happens.
            MsRequestListener requestListener = listener;
            if (requestListener != null){
                requestListener.requestNewMS();
            }
        }
    };

    public NetworkMsRequester(Context context) {
        msRequested = false;

        initialize(context);
    }

    /**
     * The handler must be non-null before onStateChanged runs, since every later state report uses
     * it.
     */
    public final void initialize(Context ctx) {
        context = ctx;
        networkReceiver = new NetworkChangeReceiver();
        handler = MediaUtil.getDaemonHandler();
    }

    /**
     * When network state changed request ms.
     *
     * @param connected The connected state.
     */
    @Override
    public void onStateChanged(boolean connected) {
        if (ignoreFirst) {
            ignoreFirst = false;
            return;
        }
        // Removing first collapses rapid reports. For example, connected at 0 s and again at 1 s
        // gives one request at 4 s, and a disconnected report cancels the pending request
        // outright.
        handler.removeCallbacks(requestRunnable);
        if (connected) {
            handler.postDelayed(requestRunnable, 3000L);
        }
    }

}
