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

    public LbsAddressResolver(BaseLbsLinkManager baseLbsLinkManager, String str, byte b, String str2, BaseLbsLinkManager.ResolveCallback resolveCallback, int i) {
        super();
        this.manager = baseLbsLinkManager;
        this.hostname = str;
        this.type = b;
        this.group = str2;
        this.callback = resolveCallback;
        this.port = i;
    }

    @Override
    public void run() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        XlogFacade.info("tobsdk-net-lbs", "BaseLbsLinkManager.getLbsAddresses hostname=" + this.hostname);
        String newTag = this.manager.statManager.markLbsStart(this.manager.groupId, this.type, this.hostname);
        ArrayList resolvedAddresses = this.manager.cache.getResolvedAddresses(this.group, this.hostname);
        int i = 0;
        if (resolvedAddresses != null) {
            i = resolvedAddresses.size();
        }
        if (i >= 1) {
            final String str = newTag;
            final long j = elapsedRealtime;
            final ArrayList arrayList = resolvedAddresses;
            Runnable r0 = new Runnable() {
                @Override
                public void run() {
                    LbsAddressResolver.this.manager.statManager.markLbsDnsDetail(str, (byte) 1);
                    LbsAddressResolver.this.callback.onResolved(str, LbsAddressResolver.this.type, LbsAddressResolver.this.hostname, arrayList, LbsAddressResolver.this.port, SystemClock.elapsedRealtime() - j);
                }
            };
            this.manager.handler.post(r0);
        }
        ArrayList arrayList2 = new ArrayList();
        InetAddress[] inetAddressArr = null;
        try {
            inetAddressArr = InetAddress.getAllByName(this.hostname);
        } catch (Exception e) {
            Log.w("tobsdk-net-lbs", "resolve " + this.hostname + " failed", e);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("getLbsAddresses DNS ");
        sb.append(this.hostname);
        sb.append(" result count ");
        sb.append(inetAddressArr != null ? inetAddressArr.length : 0);
        XlogFacade.info("tobsdk-net-lbs", sb.toString());
        if (inetAddressArr != null && inetAddressArr.length > 0) {
            this.manager.statManager.markLbsDnsDetail(newTag, (byte) 2);
        }
        if (inetAddressArr == null) {
            this.manager.connector.reset();
            try {
                inetAddressArr = InetAddress.getAllByName(this.manager.getBackupHost(3));
            } catch (Exception e2) {
                Log.w("tobsdk-net-lbs", "resolve backup " + this.manager.getBackupHost(3) + " failed", e2);
            }
            if (inetAddressArr != null && inetAddressArr.length > 0) {
                this.manager.statManager.markLbsDnsDetail(newTag, (byte) 3);
            }
        }
        if (inetAddressArr != null) {
            arrayList2.addAll(Arrays.asList(inetAddressArr));
        }
        ArrayList arrayList3 = inetAddressArr != null ? new ArrayList(arrayList2) : null;
        if (i < 1) {
            final String str2 = newTag;
            final long j2 = elapsedRealtime;
            final ArrayList arrayList4 = arrayList2;
            Runnable r02 = new Runnable() {
                @Override
                public void run() {
                    LbsAddressResolver.this.callback.onResolved(str2, LbsAddressResolver.this.type, LbsAddressResolver.this.hostname, arrayList4, LbsAddressResolver.this.port, SystemClock.elapsedRealtime() - j2);
                }
            };
            this.manager.handler.post(r02);
        }
        if (arrayList3 != null && arrayList3.size() >= 1) {
            this.manager.cache.saveResolvedAddresses(this.group, this.hostname, arrayList3);
        }
    }
}
