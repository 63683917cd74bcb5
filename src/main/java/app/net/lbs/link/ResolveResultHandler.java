package app.net.lbs.link;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ResolveResultHandler implements BaseLbsLinkManager.ResolveCallback {
    public final ArrayList addresses;
    public final BaseLbsLinkManager.LinkState.ResolveListener listener;

    public ResolveResultHandler(BaseLbsLinkManager.LinkState.ResolveListener resolveListener, ArrayList arrayList) {
        this.listener = resolveListener;
        this.addresses = arrayList;
    }

    @Override
    public void onResolved(String str, byte b, String str2, ArrayList<InetAddress> arrayList, int i, long j) {
        this.addresses.add(new InetSocketAddress(this.listener.state.pickAddress(arrayList, BaseLbsLinkManager.LinkState.takeAddresses(this.listener.state, this.addresses)), i));
        this.addresses.add(new InetSocketAddress(this.listener.state.pickAddress(arrayList, BaseLbsLinkManager.LinkState.takeAddresses(this.listener.state, this.addresses)), i));
        this.listener.onAddresses(str, this.addresses, j);
    }
}
