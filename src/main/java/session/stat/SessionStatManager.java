/*
 * Tracks connection sessions and the app's foreground time, and turns both into reports for a
 * StatReporter. markSessionStart opens a session and returns its key, and markLbsStart adds LBS
 * steps under that key. Each step gets a key made of the session key, '#', 'LBS-' and a number,
 * and the other mark methods find the session again by splitting that key on '#'. markSessionEnd
 * removes the session, fixes its final items and reports it. markForeground records background and
 * return times that it shares with sessionEndTask; after SESSION_END_DELAY in the background with
 * no open session, that task reports the foreground time.
 */
package session.stat;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.opensdk.utils.Log;

import app.device.NetworkUtils;
import app.device.SdkHandlers;
import app.protocol.ProxyConfig;

public class SessionStatManager {
    public Context context;
    public StatReporter reporter;
    /**
     * Open sessions by key; because this is a ConcurrentHashMap, keys passed to get and remove
     * must not be null.
     */
    public Map<String, SessionStat> sessions = new ConcurrentHashMap();
    /**
     * sessionIdSeq and lbsIdSeq only grow, which keeps session and step keys unique for the life
     * of this manager.
     */
    public AtomicInteger sessionIdSeq = new AtomicInteger(0);
    public AtomicInteger lbsIdSeq = new AtomicInteger(0);
    /**
     * Numbers the sessions of one foreground period; sessionEndTask resets it to 0, and
     * markSessionEnd gives a number back for an empty session.
     */
    public AtomicInteger autoIncId = new AtomicInteger(0);
    public boolean foreground = true;
    /**
     * elapsedRealtime of the last move to the background; set back to 0 once a return after it has
     * been accounted for.
     */
    public long backgroundSinceMs = 0;
    /**
     * elapsedRealtime of the return to the foreground that followed backgroundSinceMs; 0 once a
     * session start or the end report has used it.
     */
    public long foregroundResumeMs = 0;
    /**
     * elapsedRealtime at which the current foreground period began; it is kept across short
     * background trips and cleared by sessionEndTask.
     */
    public long foregroundStartMs = 0;

    /**
     * markForeground(false) posts this on the request handler, and the next markForeground call
     * cancels it.
     */
    public Runnable sessionEndTask = new Runnable() {
        @Override
        public void run() {
            // Nothing is reported when no foreground period has begun since the last run.
            if (SessionStatManager.this.foregroundStartMs <= 0L) {
                Log.w("SessionStatManager", "since last session end, has not ever enter foreground again");
            } else {
                // While sessions are still open the report is skipped, but the counters below are
                // still reset.
                if (SessionStatManager.this.sessions.size() > 0) {
                    Log.i("SessionStatManager", "SessionEndRunnable execute, but mSessionStat is not null, wait");
                } else {
                    SessionStat leaveFgStat = new SessionStat();
                    leaveFgStat.sessionType = 6;
                    leaveFgStat.netName = SessionStatManager.this.networkDesc(SessionStatManager.this.context);
                    leaveFgStat.ts = (int)(System.currentTimeMillis() / 1000L);
                    // A return after the background move gives the offline gap; background at
                    // 10000 ms, return at 70000 ms and foreground start at 5000 ms give (70000 -
                    // 10000) / 1000 = 60 s.
                    if (SessionStatManager.this.backgroundSinceMs > 0L && SessionStatManager.this.foregroundResumeMs > SessionStatManager.this.backgroundSinceMs) {
                        // The gap is not measured when the foreground start is later than the
                        // return.
                        if (SessionStatManager.this.foregroundResumeMs >= SessionStatManager.this.foregroundStartMs) {
                            leaveFgStat.timeLastOnline = (int)((SessionStatManager.this.foregroundResumeMs - Math.max(SessionStatManager.this.backgroundSinceMs, SessionStatManager.this.foregroundStartMs)) / 1000L);
                        }

                        SessionStatManager.this.backgroundSinceMs = 0L;
                    } else if (SessionStatManager.this.backgroundSinceMs > 0L) {
                        long t = SystemClock.elapsedRealtime();
                        leaveFgStat.timeLastOnline = (int)((t - Math.max(SessionStatManager.this.backgroundSinceMs, SessionStatManager.this.foregroundStartMs)) / 1000L);
                        SessionStatManager.this.backgroundSinceMs = t;
                    }

                    // Any recorded return is consumed here, whether or not a gap was measured.
                    SessionStatManager.this.foregroundResumeMs = 0L;
                    if(SessionStatManager.this.reporter!=null){
                        Log.i("SessionStatManager", "send stat as leave foreground" + leaveFgStat);
                        SessionStatManager.this.reporter.report("1", leaveFgStat.toMap());
                    }

                }

                // Starts over: numbering restarts, and markSessionStart refuses sessions until
                // markForeground(true) runs again.
                SessionStatManager.this.autoIncId.set(0);
                SessionStatManager.this.foregroundStartMs = 0L;
            }
        }
    };

    /**
     * How long the app stays in the background before the end of its foreground time is reported.
     */
    public static final long SESSION_END_DELAY = TimeUnit.MINUTES.toMillis(1);

    public SessionStatManager(Context context, StatReporter reporter) {
        Log.d("SessionStatManager", "init");
        this.context = context;
        this.reporter = reporter;
    }

    public String markSessionStart(byte sessionType) {
        // Sessions also start in the background, until sessionEndTask has cleared
        // foregroundStartMs.
        if (this.foreground || this.foregroundStartMs > 0L) {
            Log.d("SessionStatManager", "markSessionStart " + sessionType);
            SessionStat stat = new SessionStat();
            // Keys look like SESSION-1, SESSION-2 and so on.
            String key = "SESSION-" + this.sessionIdSeq.incrementAndGet();
            this.sessions.put(key, stat);
            stat.sessionType = sessionType;
            stat.startRealtime = SystemClock.elapsedRealtime();
            stat.startSec = (int)(System.currentTimeMillis() / 1000L);
            stat.autoIncId = (short)this.autoIncId.incrementAndGet();
            stat.netName = this.networkDesc(this.context);
            stat.ts = stat.startSec;
            // Uses the same gap rule as sessionEndTask, so the first session after a return
            // carries the offline time and clears the background mark.
            if (this.backgroundSinceMs > 0L && this.foregroundResumeMs > this.backgroundSinceMs) {
                if (this.foregroundResumeMs >= this.foregroundStartMs) {
                    stat.timeLastOnline = (int)((this.foregroundResumeMs - Math.max(this.backgroundSinceMs, this.foregroundStartMs)) / 1000L);
                }

                this.backgroundSinceMs = 0L;
            }

            this.foregroundResumeMs = 0L;
            return key;
        } else {
            Log.d("SessionStatManager", "markSessionStart but not foreground");
            // The empty key matches no session, so later calls made with it only log.
            return "";
        }
    }

    public void markSessionEnd(String key, int errCode) {
        SessionStat stat = this.sessions.remove(key);
        // An unknown or already ended key only logs, so a session ended twice is reported once.
        if (stat == null) {
            Log.i("SessionStatManager", "markSessionEnd got null sessionStat, key is " + key + ", fg is " + this.foreground);
        } else {
            Log.d("SessionStatManager", "markSessionEnd " + key + ", " + errCode);
            SessionStat.StatItem lbsItem = stat.lbsKey == null ? null : stat.lbsItems.get(stat.lbsKey);
            SessionStat.StatItem connItem = stat.connKey == null ? null : stat.connItems.get(stat.connKey);
            // The connection item wins when both kinds have a final item; with neither, nothing is
            // stamped.
            SessionStat.StatItem finalItem = null;
            if (lbsItem != null && connItem == null) {
                finalItem = lbsItem;
            } else if (lbsItem == null && connItem != null) {
                finalItem = connItem;
            } else if (lbsItem != null) {
                finalItem = connItem;
            }

            if (finalItem != null) {
                // Elapsed time in units of 10 ms: 1530 ms since the step began gives 153.
                finalItem.timeCost = (short)((int)((SystemClock.elapsedRealtime() - finalItem.startRealtime) / 10L));
                if (errCode > 0) {
                    // An error already on the item is kept; otherwise the session's code is stored
                    // plus 200, so 3 becomes 203.
                    if (finalItem.errCode <= 0) {
                        finalItem.errCode = (short)(errCode + 200);
                    } else {
                        Log.e("SessionStatManager", "markSessionEnd with final errCode " + errCode + " but already with errCode " + finalItem.errCode);
                    }
                }
            }

            // Total time in units of 100 ms: 4250 ms gives 42.
            stat.timeTotal = (int)(SystemClock.elapsedRealtime() - stat.startRealtime) / 100;
            ArrayList flow = new ArrayList(stat.lbsItems.size() + stat.connItems.size());
            stat.flow = flow;
            ((List)stat.flow).addAll(stat.lbsItems.values());
            ((List)stat.flow).addAll(stat.connItems.values());
            // -1 marks that items of this kind exist; the search below replaces it with the final
            // item's index.
            if (stat.lbsItems.size() > 0) {
                stat.lbsFinalIdx = -1;
            }

            if (stat.connItems.size() > 0) {
                stat.linkdFinalIdx = -1;
            }

            if (lbsItem != null || connItem != null) {
                // StatItem does not override equals, so this matches the very same objects; two
                // LBS items with the second one final, plus one final connection item, give
                // lbsFinalIdx 1 and linkdFinalIdx 2.
                for(int i = 0; i < ((List)stat.flow).size(); ++i) {
                    SessionStat.StatItem item = (SessionStat.StatItem)((List)stat.flow).get(i);
                    if (item != null && item.equals(lbsItem)) {
                        stat.lbsFinalIdx = (short)i;
                        // The search stops at the LBS match only when there is no connection item
                        // still to find.
                        if (connItem == null) {
                            break;
                        }
                    } else if (item != null && item.equals(connItem)) {
                        stat.linkdFinalIdx = (short)i;
                        break;
                    }
                }
            }

            // Reports only while a foreground period is open.
            if (this.reporter != null && this.foregroundStartMs > 0L) {
                if (stat.flow.size() == 0) {
                    Log.i("SessionStatManager", "empty session, should be triggered while connection is still connected. NOT SENDING: " + stat);
                    // Gives back the number taken at start, so the next session reuses it.
                    this.autoIncId.decrementAndGet();
                } else {
                    Log.i("SessionStatManager", "send stat " + stat);
                    this.reporter.report("1", stat.toMap());
                }
            }

        }
    }

    public String markLbsStart(String sessionKey, byte step, String host) {
        SessionStat stat = this.sessions.get(sessionKey);
        if (stat == null) {
            Log.i("SessionStatManager", "markLbsStart got null sessionStat, key is " + sessionKey + ", fg is " + this.foreground);
            return "";
        } else {
            // When the current final LBS item has step 101 or 102, it stops being final, so
            // markSessionEnd skips it unless markConnProc marks an item again.
            if (!TextUtils.isEmpty(stat.lbsKey)) {
                SessionStat.StatItem lastLbsItem = stat.lbsItems.get(stat.lbsKey);
                if (lastLbsItem != null && (lastLbsItem.step == 101 || lastLbsItem.step == 102)) {
                    stat.lbsKey = null;
                }
            }

            Log.d("SessionStatManager", "markLbsStart " + step + ", " + host);
            // For example SESSION-3#LBS-7; extractSessionKey relies on the '#' and getStatItem
            // relies on the LBS- marker.
            String lbsKey = sessionKey + "#" + "LBS-" + this.lbsIdSeq.incrementAndGet();
            SessionStat.StatItem item = new SessionStat.StatItem();
            item.step = step;
            if (host != null) {
                item.host = host;
            }

            item.ts = (int)(System.currentTimeMillis() / 1000L);
            item.startRealtime = SystemClock.elapsedRealtime();
            // The insertion is made while holding the session's lock.
            synchronized(stat.lock) {
                stat.lbsItems.put(lbsKey, item);
                return lbsKey;
            }
        }
    }

    public void markLbsDnsDetail(String lbsKey, byte dnsCode) {
        String sessionKey = this.extractSessionKey(lbsKey);
        SessionStat stat = this.sessions.get(sessionKey);
        if (stat == null) {
            Log.i("SessionStatManager", "markLbsDnsDetail got null sessionStat, key is " + lbsKey + ", fg is " + this.foreground);
        } else {
            Log.d("SessionStatManager", "markLbsDnsDetail " + lbsKey + ", " + dnsCode);
            // Looks only in lbsItems, so a connection key finds nothing and is only logged.
            SessionStat.StatItem item = stat.lbsItems.get(lbsKey);
            if (item == null) {
                Log.e("SessionStatManager", "markLbsDnsDetail got null lbsStatItem for " + lbsKey);
            } else {
                item.dnsCode = dnsCode;
            }
        }
    }

    public void markConnProc(String linkKey, byte proc) {
        String sessionKey = this.extractSessionKey(linkKey);
        SessionStat stat = this.sessions.get(sessionKey);
        if (stat == null) {
            Log.i("SessionStatManager", "markConnProc got null sessionStat, key is " + linkKey + ", fg is " + this.foreground);
        } else {
            Log.d("SessionStatManager", "markConnProc " + linkKey + ", " + proc);
            SessionStat.StatItem item = this.getStatItem(stat, linkKey);
            boolean isLbs = linkKey != null && linkKey.contains("LBS-");
            if (item == null) {
                Log.e("SessionStatManager", "markConnProc got null statItem for " + linkKey);
            } else {
                item.proc = (short)proc;
                // proc 5 makes this item the session's final item of its kind, the one
                // markSessionEnd stamps and indexes; a later call with 5 replaces it.
                if (proc == 5) {
                    if (isLbs) {
                        stat.lbsKey = linkKey;
                    } else {
                        stat.connKey = linkKey;
                    }
                }

            }
        }
    }

    public void markConnError(String linkKey, byte errCode) {
        String sessionKey = this.extractSessionKey(linkKey);
        SessionStat stat = this.sessions.get(sessionKey);
        if (stat == null) {
            Log.i("SessionStatManager", "markConnError got null sessionStat, key is " + linkKey + ", fg is " + this.foreground);
        } else {
            Log.d("SessionStatManager", "markConnError " + linkKey + ", " + errCode);
            SessionStat.StatItem item = this.getStatItem(stat, linkKey);
            if (item == null) {
                Log.e("SessionStatManager", "markConnError got null statItem for " + linkKey);
            } else {
                // Stamps the cost at the time of the error and replaces any earlier code, unlike
                // markConnCancel.
                item.timeCost = (short)((int)((SystemClock.elapsedRealtime() - item.startRealtime) / 10L));
                item.errCode = (short)errCode;
            }
        }
    }

    public void markConnCancel(String linkKey) {
        String sessionKey = this.extractSessionKey(linkKey);
        SessionStat stat = this.sessions.get(sessionKey);
        if (stat == null) {
            Log.w("SessionStatManager", "markConnCancel got null sessionStat, key is " + linkKey + ", fg is " + this.foreground);
        } else {
            Log.d("SessionStatManager", "markConnCancel " + linkKey);
            SessionStat.StatItem item = this.getStatItem(stat, linkKey);
            if (item == null) {
                Log.e("SessionStatManager", "markConnCancel got null lbsStatItem for " + linkKey);
            } else if (item.errCode == 0) {
                item.errCode = 102;
                item.timeCost = (short)((int)((SystemClock.elapsedRealtime() - item.startRealtime) / 10L));
            } else {
                Log.d("SessionStatManager", "markConnCancel for " + linkKey + " while errCode is already not 0, it is " + item.errCode);
            }

        }
    }

    /**
     * Fills in the address, proxy and key exchange of a link's stat item.
     */
    public void markConnStart(String linkKey, InetSocketAddress address, ProxyConfig proxy, int exchangeKeyType, int proc) {
        String sessionKey = this.extractSessionKey(linkKey);
        SessionStat stat = this.sessions.get(sessionKey);
        if (stat == null) {
            Log.i("SessionStatManager", "markConnStart got null sessionStat, key is " + linkKey + ", fg is " + this.foreground);
        } else {
            Log.d("SessionStatManager", "markConnStart " + linkKey + ", " + address + ", " + proxy);
            SessionStat.StatItem item = this.getStatItem(stat, linkKey);
            if (item == null) {
                Log.e("SessionStatManager", "markConnStart got null statItem for " + linkKey);
            } else {
                // address must be resolved, since getAddress() returns null for an unresolved
                // InetSocketAddress.
                item.ip = NetworkUtils.bytesToInt(address.getAddress().getAddress());
                // Stored as a short; toMap and toString mask it with 0xffff to bring back ports
                // above 32767.
                item.port = (short)address.getPort();
                // A missing proxy is recorded as 0.
                item.proxyIp = proxy == null ? 0 : proxy.getProxyIp();
                item.exchangeKeyType = (byte)exchangeKeyType;
                item.proc = (short)proc;
            }
        }
    }

    /**
     * Going to the background starts the timer that reports the end of the foreground time;
     * coming back cancels it and records the return, whose offline gap goes into the next session.
     */
    public void markForeground(boolean foreground) {
        Log.d("SessionStatManager", "markForeground " + foreground);
        Handler handler = SdkHandlers.getReqHandler();
        long now = SystemClock.elapsedRealtime();
        this.foreground = foreground;
        // Any pending end report is cancelled first, so repeated calls never leave two of them
        // queued.
        handler.removeCallbacks(this.sessionEndTask);
        if (foreground) {
            // A return is recorded only when a background move was recorded before it.
            if (this.backgroundSinceMs > 0L) {
                this.foregroundResumeMs = now;
            }
            // The period's start is kept across background trips until sessionEndTask clears it.
            if (this.foregroundStartMs <= 0L) {
                this.foregroundStartMs = now;
            }
        } else {
            // Each background move restarts the delay from now.
            this.backgroundSinceMs = now;
            handler.postDelayed(this.sessionEndTask, SESSION_END_DELAY);
        }
    }

    public StatReporter getReporter() {
        return this.reporter;
    }

    /**
     * Splits on '#': SESSION-3#LBS-7 gives SESSION-3, while null, an empty key, or a key with no
     * '#' or more than one gives the empty string, which matches no session.
     */
    public final String extractSessionKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        } else {
            String[] parts = key.split("#");
            return parts.length == 2 ? parts[0] : "";
        }
    }

    /**
     * Keys containing LBS- are looked up in lbsItems and all others in connItems; a null key is
     * logged and gives null.
     */
    public final SessionStat.StatItem getStatItem(SessionStat stat, String linkKey) {
        if (linkKey != null) {
            return linkKey.contains("LBS-") ? stat.lbsItems.get(linkKey) : stat.connItems.get(linkKey);
        } else {
            Log.e("SessionStatManager", "getStatItem stat null? " + false + ", linkKey null? " + (linkKey == null));
            return null;
        }
    }

    /**
     * Builds wifi(ssid) when NetworkUtils reports type 1 and mobile(operator) otherwise; a failed
     * lookup leaves the SSID null, written as wifi(null), or leaves the operator empty, giving
     * mobile().
     */
    public final String networkDesc(Context context) {
        StringBuilder sb = new StringBuilder();
        if (NetworkUtils.getNetworkType(context) == 1) {
            String ssid = null;
            if (NetworkUtils.getNetworkType(context) == 1) {
                try {
                    WifiInfo info = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    if (info != null) {
                        ssid = info.getSSID();
                    }
                } catch (Throwable e) {
                    ;
                }
            }

            sb.append("wifi(").append(ssid).append(")");
        } else {
            String operator = "";

            try {
                operator = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            } catch (Exception e) {
                Log.w("u", "get network operator failed", e);
            }

            sb.append("mobile(").append(operator).append(")");
        }

        return sb.toString();
    }
}
