/*
 * Counts a request that timed out as one more response for its uri, without a time sample. If the
 * response was already received or the request cancelled, the pending entry is gone and nothing is
 * counted. When statistics are disabled, the request is only cancelled.
 */
package app.bradato.stat;

import android.util.Pair;

import sg.bigo.opensdk.utils.Log;

import app.net.lbs.link.LinkConfig;

public class TimeoutTask implements Runnable {

    private final int seq;
    private final ProtoStatistic manager;

    public TimeoutTask(ProtoStatistic protoStatManager, int seq) {
        this.manager = protoStatManager;
        this.seq = seq;
    }

    @Override
    public void run() {
        ProtoStatSession statInfo = this.manager.session;
        if (statInfo != null) {
            if (!((LinkConfig) this.manager.host).statConfig.enabled) {
                statInfo.cancel(this.seq);
            } else {
                int seq = this.seq;
                Log.e("BradaToMapBradaToMap", "markTimeout  seq = [" + seq + "] ");
                Pair<Integer, Integer> reqItem = statInfo.pendingRequests.get(seq);
                // The timeout entry is removed even when no pending request exists, so the map
                // does not keep stale sequence numbers.
                statInfo.timeouts.delete(seq);
                if (reqItem != null) {
                    statInfo.pendingRequests.remove(seq);
                    ProtoStatSession.UriStat stat = statInfo.uriStats.get(reqItem.first);
                    if (stat == null) {
                        stat = new ProtoStatSession.UriStat();
                        statInfo.uriStats.put(reqItem.first, stat);
                    }
                    // 超时只计数，不记录耗时
                    if (stat.count < 255) {
                        stat.count++;
                    }
                    Log.w("BradaToMapBradaToMap",
                        "#timeout:(uri: " + reqItem.first + "),seq:" + (seq & 0xffffffffL));
                }
            }
        }
    }
}
