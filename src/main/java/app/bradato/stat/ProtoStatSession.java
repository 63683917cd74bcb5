/*
 * Collects the request/response statistics for one connection period. pendingRequests maps a
 * sequence number to its uri and send time, and the send, receive, timeout and cancel tasks add
 * and remove entries there. Completed requests are folded into per-uri UriStat entries, which
 * ProtoStatistic later exports. None of the maps are synchronized, so all callers are expected to
 * run on one thread.
 */
package app.bradato.stat;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Random;

import sg.bigo.opensdk.utils.Log;

public class ProtoStatSession {
    public final byte netType;
    public final int flags;
    public SparseBooleanArray ignoredUris;
    /**
     * 已经发出的请求
     */
    public SparseArray<Pair<Integer, Integer>> pendingRequests;
    /**
     * 以请求uri为key的键值对
     */
    public SparseArray<UriStat> uriStats;
    /**
     * 每个请求序列号对应的超时时间
     */
    public SparseIntArray timeouts;

    public ProtoStatSession(byte netType, int flags, SparseBooleanArray ignoredUris) {
        this.netType = netType;
        this.flags = flags;
        this.pendingRequests = new SparseArray<>();
        this.uriStats = new SparseArray<>();
        this.ignoredUris = ignoredUris;
        this.timeouts = new SparseIntArray();
    }

    /**
     * 结束任务
     *
     * @param seq 序列号
     */
    public void cancel(int seq) {
        // Clears both the timeout entry and the pending entry, so a later receive or timeout for
        // this seq finds nothing and records nothing.
        Log.i("BradaToMap"+"BradaToMap", "markCanceled  seq = [" + seq + "] ");
        // key=seq
        Pair<Integer, Integer> reqItem;
        reqItem = pendingRequests.get(seq);
        timeouts.delete(seq);
        if (reqItem != null) {
            // 从挂起的请求队列中移除响应的任务
            pendingRequests.remove(seq);
            // The seq is logged as unsigned: -1 prints as 4294967295.
            Log.i(
                "BradaToMap"+"BradaToMap",
                "#canceled:(uri: " + reqItem.first + "),seq:" + (((long) seq) & 0xffffffffL));
        }
    }

    /**
     * Counter and bounded sample list for one uri. count can also be raised without a sample, for
     * timeouts and for late responses.
     */
    public static class UriStat {
        public int count;
        public ArrayList<Integer> samples;
        public Random random;

        public UriStat() {
            this.random = new Random();
            this.samples = new ArrayList<>();
        }

        /**
         * The first 128 positive samples are all kept. From count 128 to 254, each one is kept
         * with probability one half. At 255 new samples are dropped. A skipped or non-positive
         * time does not raise count.
         */
        public void addSample(int time) {
            if (this.count >= 255) {
                return;
            }
            boolean skip = this.count > 127 && this.random.nextBoolean();
            if (skip) {
                return;
            }
            if (time > 0) {
                this.count++;
                this.samples.add(time);
            }
        }
    }
}
