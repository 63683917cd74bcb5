package app.net.lbs.link;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;

public class AddressConnectTask implements Runnable {
    public final ArrayList addresses;
    public final BaseLbsLinkManager.LinkState target;
    public final long startTime;

    public AddressConnectTask(BaseLbsLinkManager.LinkState linkState, ArrayList arrayList, long j) {
        this.target = linkState;
        this.addresses = arrayList;
        this.startTime = j;
    }

    @Override
    public void run() {
        boolean enabled;
        synchronized (this.target) {
            enabled = this.target.enabled;
        }
        if (enabled) {
            Iterator it = this.addresses.iterator();
            while (it.hasNext()) {
                InetSocketAddress inetSocketAddress = (InetSocketAddress) it.next();
                String newTag = this.target.manager.statManager.markLbsStart(this.target.manager.groupId, (byte) 9, null);
                BaseLbsLinkManager baseLbsLinkManager = this.target.manager;
                LbsLink lbsLink = new LbsLink(baseLbsLinkManager.context, baseLbsLinkManager, baseLbsLinkManager.connector, baseLbsLinkManager.netFactory, (byte) 9, newTag, baseLbsLinkManager.statManager, this.startTime);
                if (lbsLink.connect(inetSocketAddress, null)) {
                    synchronized (this.target.links) {
                        this.target.links.add(lbsLink);
                    }
                }
            }
        }
    }
}
