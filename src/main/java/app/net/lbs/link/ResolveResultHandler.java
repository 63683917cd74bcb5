/*
 * Turns a resolve result into two socket addresses for a resolve listener. Each of the two picks
 * consults the addresses already in the shared list through takeAddresses, and the chosen address
 * is added with the callback's port. The grown list is then passed to the listener together with
 * the tag and the cost.
 */
package app.net.lbs.link;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ResolveResultHandler implements BaseLbsLinkManager.ResolveCallback {
    public final ArrayList addresses;
    public final BaseLbsLinkManager.LinkState.ResolveListener listener;

    public ResolveResultHandler(BaseLbsLinkManager.LinkState.ResolveListener listener, ArrayList addresses) {
        this.listener = listener;
        this.addresses = addresses;
    }

    @Override
    public void onResolved(String tag, byte type, String host, ArrayList<InetAddress> resolved, int port, long cost) {
        this.addresses.add(new InetSocketAddress(this.listener.state.pickAddress(resolved, BaseLbsLinkManager.LinkState.takeAddresses(this.listener.state, this.addresses)), port));
        // The second pick runs after the first address has been added, so takeAddresses also sees
        // that first address.
        this.addresses.add(new InetSocketAddress(this.listener.state.pickAddress(resolved, BaseLbsLinkManager.LinkState.takeAddresses(this.listener.state, this.addresses)), port));
        this.listener.onAddresses(tag, this.addresses, cost);
    }
}
