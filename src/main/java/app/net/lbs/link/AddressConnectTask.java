/*
 * Opens one LBS link per given socket address for a link state, but only if that state is still
 * enabled when the task runs. The enabled flag is read under the state's lock. Each address then
 * gets its own stat tag and a new LbsLink that carries the shared resolve cost. Only links whose
 * connect call returns true are added to the state's link list, under that list's lock.
 */
package app.net.lbs.link;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;

public class AddressConnectTask implements Runnable {
    public final ArrayList addresses;
    public final BaseLbsLinkManager.LinkState target;
    public final long resolveCost;

    public AddressConnectTask(BaseLbsLinkManager.LinkState linkState, ArrayList addresses, long resolveCost) {
        this.target = linkState;
        this.addresses = addresses;
        this.resolveCost = resolveCost;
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
                InetSocketAddress address = (InetSocketAddress) it.next();
                // Every address is marked as a separate stat start of type 9 with no hostname, so
                // each connect attempt has its own tag.
                String newTag = this.target.manager.statManager.markLbsStart(this.target.manager.groupId, (byte) 9, null);
                BaseLbsLinkManager manager = this.target.manager;
                LbsLink lbsLink = new LbsLink(manager.context, manager, manager.connector, manager.netFactory, (byte) 9, newTag, manager.statManager, this.resolveCost);
                if (lbsLink.connect(address, null)) {
                    synchronized (this.target.links) {
                        this.target.links.add(lbsLink);
                    }
                }
            }
        }
    }
}
