/*
 * Records the response to a tracked request in the current session. The pending entry is removed
 * so that a later timeout or cancel for the same seq does nothing. The elapsed time since SendTask
 * stored the send timestamp is then added to the uri's stats. If statistics have been disabled
 * since the send, the request is cancelled instead.
 */
package app.bradato.stat;

import android.os.SystemClock;
import android.util.Pair;

import sg.bigo.opensdk.utils.Log;

import app.net.lbs.link.LinkConfig;
import app.protocol.TimeoutPolicy;

public class RecvTask implements Runnable {

    private final int seq;
    private final ProtoStatistic manager;

    public RecvTask(ProtoStatistic manager, int seq) {
        this.manager = manager;
        this.seq = seq;
    }

    @Override
    public void run() {
        ProtoStatSession statSession = manager.session;
        if (statSession != null) {
            if (!((LinkConfig) this.manager.host).statConfig.enabled) {
                statSession.cancel(seq);
            } else {
                int seq = this.seq;
                Log.i("BradaToMapBradaToMap", "markRecv  seq = [" + seq + "] ");
                Pair<Integer, Integer> reqItem = statSession.pendingRequests.get(seq);
                if (reqItem != null) {
                    int uri = reqItem.first;
                    statSession.pendingRequests.remove(seq);
                    // Both timestamps are truncated to int the same way, so their difference is
                    // the elapsed milliseconds.
                    int time = (int) SystemClock.uptimeMillis() - reqItem.second;
                    ProtoStatSession.UriStat stat = statSession.uriStats.get(uri);
                    if (stat == null) {
                        stat = new ProtoStatSession.UriStat();
                        statSession.uriStats.put(uri, stat);
                    }
                    // Ignored uris have no timeout entry, so every response time for them is
                    // sampled directly.
                    if (!statSession.ignoredUris.get(uri, false)) {
                        // If no timeout was stored for this seq, the default from TimeoutPolicy is
                        // used. A response that took longer than that raises count only, and it
                        // never joins the time buckets.
                        int timeout = statSession.timeouts.get(seq, TimeoutPolicy.getDefaultTimeout());
                        statSession.timeouts.delete(seq);
                        // 超过超时时间的响应只计数，不记录耗时
                        if (time > timeout) {
                            if (stat.count < 255) {
                                stat.count++;
                            }
                        } else {
                            stat.addSample(time);
                        }
                    } else {
                        stat.addSample(time);
                    }
                    Log.i("BradaToMapBradaToMap",
                        "#recv:(uri: " + reqItem.first + "),seq:" + (seq & 0xffffffffL) + ",resp time:" + time + "ms");
                }
            }
        }
    }
}
