/*
 * Collects per-uri protocol timing statistics and reports them every three minutes. Request events
 * update the current session; connection changes go through ConnStatTask and onConnStat.
 * archiveSession moves a finished session into the sessions queue. reportTask archives the current
 * session and opens a fresh one if the host is ready and enabled. It then converts each queued
 * session into a ProtoStatReport, sends it through the StatReporter, clears the queue and
 * reschedules itself. runOrPost keeps that work on the handler's looper thread.
 */
package app.bradato.stat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.device.NetworkUtils;
import app.bradato.stat.ProtoStatReport.ProtoStatItem;
import app.bradato.stat.ProtoStatSession.UriStat;
import app.net.lbs.link.LinkConfig;
import session.stat.SendStatListener;
import session.stat.StatReporter;

public class ProtoStatistic implements SendStatListener {

    public Looper looper;
    public Handler handler;
    public Context context;
    public ProtoStatListener host;
    public StatReporter sender;

    /**
     * The session that currently collects events; null while statistics are off or between
     * connections.
     */
    public ProtoStatSession session;
    // 发送的任务队列
    public CopyOnWriteArrayList<ProtoStatSession> sessions = new CopyOnWriteArrayList<>();

    // 黑名单
    public SparseBooleanArray blockedUris = new SparseBooleanArray();;
    // 忽略名单 这些uri不记录超时
    public SparseBooleanArray ignoredUris = new SparseBooleanArray();

    /**
     * The constructor starts the three-minute report cycle, which then keeps rescheduling itself.
     * host must actually be a LinkConfig, because it is cast to one here and in every task.
     */
    public ProtoStatistic(Context context, ProtoStatListener host , StatReporter protoStatSender, Handler handler) {
        this.context = context;
        this.host = host;
        this.sender = protoStatSender;
        this.handler = handler;
        this.looper = handler.getLooper();

        LinkConfig config = (LinkConfig) host;
        runOrPost(this.reportTask, TimeUnit.MINUTES.toMillis(3));
    }

    public Runnable reportTask = new Runnable() {
        @Override public void run() {
            archiveSession();

            // The old session is archived before a new one is opened, so events after this point
            // count toward the next report.
            if (((LinkConfig) host).isReady() && ((LinkConfig) host).statConfig.enabled) {
                int flags = 0;
                session = new ProtoStatSession((byte) NetworkUtils.getNetworkType(context),
                    flags, ignoredUris);
            }

            Log.e("ProtoStatistic2", "run: mSendingTask");
            // 判断任务队列是否为空
            if (!sessions.isEmpty()) {
                // 遍历任务队列发送
                for (ProtoStatSession session : sessions) {
                    if (session != null) {
                        sg.bigo.opensdk.utils.Log.i("BradaToMapBradaToMap", "export   ");
                        int totalCount = 0;
                        int totalBrief = 0;

                        ProtoStatReport report = new ProtoStatReport();
                        report.netType = session.netType;
                        // clientIp is taken from the session's flags field.
                        report.clientIp = session.flags;

                        for (int i = 0; i < session.uriStats.size(); i++) {
                            UriStat stat = session.uriStats.valueAt(i);
                            if (stat == null) {
                                continue;
                            }

                            totalCount += stat.count;
                            totalBrief += stat.samples.size();

                            int uri = session.uriStats.keyAt(i);
                            ProtoStatItem c = new ProtoStatItem(uri);
                            c.reqCount = stat.count;
                            int timeAvgA = 0, timeAvgB = 0, timeAvgC = 0, timeAvgD = 0;
                            int countA = 0, countB = 0, countC = 0, countD = 0;
                            // Times are milliseconds split into four buckets: A is 1 to 200 ms, B
                            // is 201 to 500 ms, C is 501 to 2000 ms, and D is above 2000 ms. For
                            // samples 150, 250 and 300, the average for A is 150 with count 1, and
                            // the average for B is 275 with count 2.
                            for (int time : stat.samples) {
                                if (time > 0 && time <= 200) {
                                    timeAvgA += time;
                                    countA++;
                                } else if (time > 200 && time <= 500) {
                                    timeAvgB += time;
                                    countB++;
                                } else if (time > 500 && time <= 2000) {
                                    timeAvgC += time;
                                    countC++;
                                } else if (time > 2000) {
                                    timeAvgD += time;
                                    countD++;
                                }
                            }

                            // An empty bucket leaves both its average and its count at zero. A uri
                            // whose count came only from timeouts is still reported, with reqCount
                            // set and every bucket zero.
                            if (timeAvgA > 0 && countA > 0) {
                                c.timeDistA = (short) (timeAvgA / countA);
                                c.resDistA = countA;
                            }
                            if (timeAvgB > 0 && countB > 0) {
                                c.timeDistB = (short) (timeAvgB / countB);
                                c.resDistB = countB;
                            }
                            if (timeAvgC > 0 && countC > 0) {
                                c.timeDistC = (short) (timeAvgC / countC);
                                c.resDistC = countC;
                            }
                            if (timeAvgD > 0 && countD > 0) {
                                c.timeDistD = (short) (timeAvgD / countD);
                                c.resDistD = countD;
                            }

                            report.items.add(c);
                        }
                        sg.bigo.opensdk.utils.Log.i("BradaToMapBradaToMap",
                            "export proto stat, reqCount=" + totalCount + ", resCount=" + totalBrief);

                        report.uid = 0L;
                        report.clientVersion = 1669;
                        sg.bigo.opensdk.utils.Log.d("ProtoStatistic2", "PProtoStatReport --> " + report.toParams().toString());
                        HashMap<String, String> params = report.toParams();
                        ((StatReporter) sender).report("2", params);
                    }
                }
                sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "sending report, size:"+sessions.size());
                sessions.clear();
            } else {
                // 任务队列为空
                sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "run mSendingTask empty, size:"+sessions.size());
            }
            // Rescheduling at the end keeps a single report cycle running at a three-minute
            // period.
            runOrPost(reportTask, TimeUnit.MINUTES.toMillis(3));
        }
    };

    /**
     * The state is handed to ConnStatTask, which runs on the handler thread; when no host is set,
     * the event is ignored.
     */
    public void onConnStat(int stat) {
        sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "#proto stat, onLinkdConnStat:" + stat);
        if (host == null) {
            return;
        }
        this.runOrPost(new ConnStatTask(this, stat), 0L);
    }

    /**
     * A task runs inline only when the caller is already on the handler's looper and no delay is
     * asked for. In every other case it is posted, so session state is only touched on that
     * thread.
     */
    public final void runOrPost(Runnable task, long delay) {
        boolean isInSameThread = this.looper == Looper.myLooper();
        if (isInSameThread && delay <= 0) {
            task.run();
        } else {
            handler.postDelayed(task, delay);
        }
    }

    /**
     * A session with no uri statistics is dropped instead of queued. Its pending requests are
     * discarded as well.
     */
    public final void archiveSession() {
        if (session != null && session.uriStats.size() != 0) {
            sessions.add(session);
        }
        session = null;
    }
}
