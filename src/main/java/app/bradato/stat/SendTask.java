/*
 * Starts tracking a request in the current session by storing its uri and send time under its
 * sequence number. RecvTask, TimeoutTask or a cancel later removes that entry. With no active
 * session nothing is recorded.
 */
package app.bradato.stat;

import android.os.SystemClock;
import android.util.Pair;

import sg.bigo.opensdk.utils.Log;

import app.protocol.TimeoutPolicy;

public class SendTask implements Runnable {

    private final int uri;
    private final int seq;
    private final ProtoStatistic manager;

    public SendTask(ProtoStatistic manager, int uri, int seq) {
        this.manager = manager;
        this.uri = uri;
        this.seq = seq;
    }

    @Override
    public void run() {
        ProtoStatSession statInfo = this.manager.session;
        if (statInfo != null) {
            int uri = this.uri;
            int seq = this.seq;
            statInfo.pendingRequests.put(seq, new Pair<>(uri, (int) SystemClock.uptimeMillis()));
            // Only uris outside the ignored set get a timeout entry; RecvTask reads that entry to
            // decide whether a response came too late.
            if (!statInfo.ignoredUris.get(uri, false)) {
                statInfo.timeouts.put(seq, TimeoutPolicy.getDefaultTimeout());
            }
            Log.i("BradaToMapBradaToMap", "markSend  reqUri = [" + uri + "]+ seq = [" + seq + "] ");
        }
    }
}
