/*
 * Resolves an LBS hostname on its own thread and hands the resulting addresses to a callback
 * posted on the manager's handler. Cached addresses for the group and hostname, if any, are
 * reported straight away. A fresh DNS lookup then runs, falling back to backup host 3 if the
 * primary lookup throws. The fresh result is reported only when nothing was cached, so the
 * callback fires exactly once per run. Non-empty fresh results are written back to the cache, so
 * later runs can answer from it.
 */
package app.net.lbs.link;

import android.os.SystemClock;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import sg.bigo.opensdk.utils.Log;

import app.log.XlogFacade;

public class LbsAddressResolver extends Thread {
    public final BaseLbsLinkManager manager;
    public final BaseLbsLinkManager.ResolveCallback callback;
    public final String group;
    public final String hostname;
    public final int port;
    public final byte type;

    public LbsAddressResolver(BaseLbsLinkManager manager, String hostname, byte type, String group, BaseLbsLinkManager.ResolveCallback callback, int port) {
        super();
        this.manager = manager;
        this.hostname = hostname;
        this.type = type;
        this.group = group;
        this.callback = callback;
        this.port = port;
    }

    @Override
    public void run() {
        long startTime = SystemClock.elapsedRealtime();
        XlogFacade.info("tobsdk-net-lbs", "BaseLbsLinkManager.getLbsAddresses hostname=" + this.hostname);
        String newTag = this.manager.statManager.markLbsStart(this.manager.groupId, this.type, this.hostname);
        ArrayList resolvedAddresses = this.manager.cache.getResolvedAddresses(this.group, this.hostname);
        int cachedCount = 0;
        if (resolvedAddresses != null) {
            cachedCount = resolvedAddresses.size();
        }
        // With at least one cached address the callback gets the cached list and DNS detail 1. The
        // lookup below then only refreshes the cache.
        if (cachedCount >= 1) {
            Runnable notifyCached = new Runnable() {
                @Override
                public void run() {
                    LbsAddressResolver.this.manager.statManager.markLbsDnsDetail(newTag, (byte) 1);
                    LbsAddressResolver.this.callback.onResolved(newTag, LbsAddressResolver.this.type, LbsAddressResolver.this.hostname, resolvedAddresses, LbsAddressResolver.this.port, SystemClock.elapsedRealtime() - startTime);
                }
            };
            this.manager.handler.post(notifyCached);
        }
        ArrayList addresses = new ArrayList();
        InetAddress[] dnsResult = null;
        try {
            // A failed lookup is only logged and leaves dnsResult null, and a null result is what
            // sends control to the backup host below.
            dnsResult = InetAddress.getAllByName(this.hostname);
        } catch (Exception e) {
            Log.w("tobsdk-net-lbs", "resolve " + this.hostname + " failed", e);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("getLbsAddresses DNS ");
        sb.append(this.hostname);
        sb.append(" result count ");
        sb.append(dnsResult != null ? dnsResult.length : 0);
        XlogFacade.info("tobsdk-net-lbs", sb.toString());
        if (dnsResult != null && dnsResult.length > 0) {
            this.manager.statManager.markLbsDnsDetail(newTag, (byte) 2);
        }
        // Before retrying against backup host 3, the connector is reset. Detail 3 is marked only
        // if the backup lookup returns addresses.
        if (dnsResult == null) {
            this.manager.connector.reset();
            try {
                dnsResult = InetAddress.getAllByName(this.manager.getBackupHost(3));
            } catch (Exception e) {
                Log.w("tobsdk-net-lbs", "resolve backup " + this.manager.getBackupHost(3) + " failed", e);
            }
            if (dnsResult != null && dnsResult.length > 0) {
                this.manager.statManager.markLbsDnsDetail(newTag, (byte) 3);
            }
        }
        if (dnsResult != null) {
            addresses.addAll(Arrays.asList(dnsResult));
        }
        // A separate copy goes to the cache, so the list posted to the callback and the cached
        // list are different objects. If both lookups failed, toCache is null and addresses is
        // empty: an uncached run still calls back, with an empty list, and nothing is saved.
        ArrayList toCache = dnsResult != null ? new ArrayList(addresses) : null;
        if (cachedCount < 1) {
            Runnable notifyResolved = new Runnable() {
                @Override
                public void run() {
                    // The cost is measured when the posted runnable runs, so it includes the time
                    // spent waiting in the handler queue.
                    LbsAddressResolver.this.callback.onResolved(newTag, LbsAddressResolver.this.type, LbsAddressResolver.this.hostname, addresses, LbsAddressResolver.this.port, SystemClock.elapsedRealtime() - startTime);
                }
            };
            this.manager.handler.post(notifyResolved);
        }
        if (toCache != null && toCache.size() >= 1) {
            this.manager.cache.saveResolvedAddresses(this.group, this.hostname, toCache);
        }
    }
}
