package app.net.lbs.link;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import app.bradato.stat.ProtoStatistic;
import app.device.NetworkUtils;
import app.device.SdkHandlers;
import app.net.tcp.TcpLink;
import app.protocol.HostProvider;
import app.protocol.LbsStorage;
import app.protocol.Listener;
import app.protocol.PushCallback;
import app.protocol.TimeoutPolicy;
import ensure.send.EnsureSender;
import session.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.Log;
import y.y.y.a.z.proxy.ProxyManager;

/**
 * Keeps the link to the LBS server: opens links to the HostProvider's hosts and ports, keeps the
 * first one that connects as the current link, sends packets on it, and owns the resend loop
 * (EnsureSender) and the proto statistics that go with the link.
 * <p>
 * A connect runs in rounds. Each round resolves one host, taken in turn from getHosts() with a
 * port from getPorts2(), and opens a link to each of the two addresses ResolveResultHandler picks
 * for it; the first link to connect becomes the current link (LbsLink), a link that fails drops
 * out (LinkErrorTask). When every link of a round has failed, or the round runs out of time, the
 * next round starts; after one round per host the waiting requests are failed.
 */
public class BaseLbsLinkManager extends LinkConfig implements Listener {
    public static final String TAG = "tobsdk-net-lbs";

    public final Context context;
    public final HostProvider connector;
    public final LbsLinkListener listener;
    public final LbsStorage cache;
    public final ProxyManager netFactory;
    public final SessionStatManager statManager;
    /**
     * Rounds, round timeouts and state notifications are posted to this handler.
     */
    public final Handler handler = SdkHandlers.getReqHandler();

    /**
     * Guards currentLink.
     */
    public final Object lock = new Object();
    /**
     * Read and written only under lock. Readers copy it out and use the copy after the lock is
     * released.
     */
    public LbsLink currentLink;

    public final LinkState linkState = new LinkState(this);
    public final RetryPolicy retryPolicy = new RetryPolicy(this);
    public final SeqGenerator seqGenerator = new SeqGenerator();
    public final SparseArray<LinkedList<PushCallback>> pushListeners = new SparseArray<>();
    public final ProtoStatistic protoStatistic;
    public final EnsureSender ensureSender;

    /**
     * The stat session of the request that started the current connect.
     */
    public String groupId = "";
    /**
     * Rounds since the last link was chosen; picks the host and port of the next round.
     */
    public int reconnectCount = 0;
    public int failCount = 0;

    /**
     * Ends a round that has not chosen a link in time.
     */
    public final Runnable roundTimeout = new Runnable() {
        @Override
        public void run() {
            // A connect that chose a link or was dropped clears enabled, so a timeout posted
            // before that does nothing.
            synchronized (linkState) {
                if (!linkState.enabled) {
                    return;
                }
            }
            Log.w(TAG, "BaseLbsLinkManager round timeout, round=" + linkState.rounds);
            // Passing null keeps nothing: every link of the timed-out round closes before the next
            // round starts.
            closeLinks(null);
            startRound();
        }
    };

    public BaseLbsLinkManager(Context context, HostProvider connector, LbsLinkListener listener,
                              LbsStorage cache, ProxyManager netFactory, SessionStatManager statManager) {
        this.context = context;
        this.connector = connector;
        this.listener = listener;
        this.cache = cache;
        this.netFactory = netFactory;
        this.statManager = statManager;
        this.protoStatistic = new ProtoStatistic(context, this, statManager.getReporter(), handler);
        this.ensureSender = new EnsureSender(this, protoStatistic);
    }

    @Override
    public boolean isReady() {
        synchronized (lock) {
            return currentLink != null;
        }
    }

    @Override
    public boolean send(ByteBuffer packet) {
        LbsLink link;
        synchronized (lock) {
            link = currentLink;
        }
        if (link == null) {
            Log.w(TAG, "BaseLbsLinkManager.send without a ready link");
            return false;
        }
        // The casts require a TcpLink whose config is the exchange-key implementation; anything
        // else throws ClassCastException.
        TcpLink connection = (TcpLink) link.connection;
        ByteBuffer data = ((TcpNativeExchangeKeyImpl) connection.config).encryptBuffer(packet);
        // null means encryption failed. In that case nothing goes out on the link.
        if (data == null) {
            Log.e(TAG, "BaseLbsLinkManager.send encrypt failed");
            return false;
        }
        // A negative count from the link means the write failed.
        return connection.send(data) >= 0;
    }

    /**
     * Makes sure a link is on its way: with a ready link the listener hears so at once, with a
     * connect already running nothing more happens, otherwise a new connect starts.
     */
    public void connect(String name) {
        // ready is read before linkState is locked, so this method never holds lock and linkState
        // together.
        boolean ready = isReady();
        synchronized (linkState) {
            if (!ready) {
                if (linkState.enabled) {
                    Log.d(TAG, "BaseLbsLinkManager.connect already connecting, " + name);
                    return;
                }
                // enabled marks the connect as running, so a second call returns early. rounds
                // starts again for the new connect.
                linkState.enabled = true;
                linkState.rounds = 0;
            }
        }
        if (ready) {
            // A ready link is reported on the handler thread, like every other state change.
            handler.post(new StateNotifyTask(linkState, true));
            return;
        }
        Log.i(TAG, "BaseLbsLinkManager.connect " + name);
        groupId = name;
        // failures counts the failed links of this connect only. notifyState reports it when the
        // connect fails.
        retryPolicy.failures = 0;
        // startRound runs on the handler, so connect returns before any host is resolved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startRound();
            }
        });
    }

    /**
     * Starts the next round of the running connect, or fails the connect when every host has had
     * its round.
     */
    public void startRound() {
        List<String> hosts = connector.getHosts();
        List<Integer> ports = connector.getPorts2();
        boolean failed;
        synchronized (linkState) {
            if (!linkState.enabled) {
                return;
            }
            // One round per host: with 3 hosts, rounds 1 to 3 run and the fourth call fails the
            // connect. An empty host list fails at once, before any modulo.
            failed = linkState.rounds >= hosts.size();
            if (failed) {
                linkState.enabled = false;
            } else {
                linkState.rounds++;
            }
        }
        // Cancels the pending timeout, whether this call came from that timeout or from the last
        // failed link of the round.
        handler.removeCallbacks(roundTimeout);
        if (failed) {
            Log.e(TAG, "BaseLbsLinkManager connect failed after " + linkState.rounds + " rounds");
            handler.post(new StateNotifyTask(linkState, false));
            return;
        }
        // reconnectCount is reset only when a link is chosen, so a new connect after failures
        // carries on with the next host. With hosts A, B and ports 80, 443, counts 0, 1, 2 give
        // A:80, B:443, A:80.
        int index = reconnectCount++;
        String host = hosts.get(index % hosts.size());
        int port = ports.get(index % ports.size());
        Log.i(TAG, "BaseLbsLinkManager round " + linkState.rounds + ": " + host + ":" + port);
        new LbsAddressResolver(this, host, (byte) 1, NetworkUtils.getNetworkLabel(context),
                new ResolveResultHandler(new LinkState.ResolveListener(linkState), new ArrayList()),
                port).start();
        // A round gets one connect timeout plus one read timeout before roundTimeout moves on.
        handler.postDelayed(roundTimeout, TimeoutPolicy.getConnectTimeout() + TimeoutPolicy.getReadTimeout());
    }

    /**
     * Drops every link: the current one and those still connecting. Called when the network
     * changes, and when the link has idled or a request has timed out; the next request connects
     * again.
     */
    public void setNetworkAvailable(boolean available) {
        Log.i(TAG, "BaseLbsLinkManager.setNetworkAvailable " + available);
        LbsLink link;
        // The current link is taken out first, so send and isReady see no link from here on.
        synchronized (lock) {
            link = currentLink;
            currentLink = null;
        }
        boolean wasConnected;
        synchronized (linkState) {
            wasConnected = linkState.connected;
            linkState.connected = false;
            // Clearing enabled stops a running connect: pending timeouts, resolves and failures
            // check it and return.
            linkState.enabled = false;
        }
        handler.removeCallbacks(roundTimeout);
        if (link != null) {
            link.close();
        }
        // The current link was closed above and is passed as keep, so it is neither closed again
        // nor marked as cancelled.
        closeLinks(link);
        if (wasConnected) {
            // A loss is recorded only when a link had been chosen. onLinkSelected records 0 for a
            // chosen link.
            protoStatistic.onConnStat(1);
        }
    }

    /**
     * Closes and forgets the links still connecting, except keep.
     */
    public void closeLinks(LbsLink keep) {
        ArrayList<LbsLink> links;
        // The list is copied and cleared under its own lock, and the links are closed outside it,
        // so no close runs while the list is locked.
        synchronized (linkState.links) {
            links = new ArrayList<>(linkState.links);
            linkState.links.clear();
        }
        for (LbsLink link : links) {
            // keep is compared by identity; null keeps none.
            if (link != keep) {
                // Closed links are recorded as cancelled, not as failed.
                statManager.markConnCancel(link.sessionKey);
                link.close();
            }
        }
    }

    /**
     * A backup host for when a host does not resolve; index counts from the first backup host.
     */
    public String getBackupHost(int index) {
        List<String> hosts = connector.getBackupHosts();
        // Wraps around: with two backup hosts, index 3 gives the second.
        return hosts.get(index % hosts.size());
    }

    /**
     * Opens links to addresses that came from elsewhere than the round's host, as long as a
     * connect is running.
     */
    public static void connectAddresses(BaseLbsLinkManager manager, List addresses) {
        LinkState state = manager.linkState;
        synchronized (state) {
            if (!state.enabled) {
                return;
            }
        }
        // The list is copied so that later changes by the caller do not reach the task. The cost
        // is 0 because no lookup was timed.
        manager.handler.post(new AddressConnectTask(state, new ArrayList(addresses), 0L));
    }

    /**
     * Called with the addresses a host resolved to: tag is its stat key, type its stat step, cost
     * the time the lookup took.
     */
    public interface ResolveCallback {
        void onResolved(String tag, byte type, String host, ArrayList<InetAddress> addresses, int port, long cost);
    }

    /**
     * The sequence numbers of the requests sent on the link.
     */
    public static class SeqGenerator {
        /**
         * Atomic, so it can be advanced from several threads without a lock.
         */
        public final AtomicInteger seq = new AtomicInteger(0);
    }

    /**
     * Counts the links that failed and moves the connect on when a round has none left.
     */
    public static class RetryPolicy {
        public final BaseLbsLinkManager manager;
        public int failures;

        public RetryPolicy(BaseLbsLinkManager manager) {
            this.manager = manager;
        }

        public void onFailure(int count) {
            // count is the number of links that failed. A resolve with no usable address passes 0,
            // which still checks whether the round is over.
            failures += count;
            LinkState state = manager.linkState;
            boolean ready = manager.isReady();
            boolean connecting;
            boolean lost = false;
            synchronized (state) {
                connecting = state.enabled;
                // No connect running, a link once chosen and no current link means the chosen link
                // was lost. Clearing connected reports the loss only once.
                if (!connecting && state.connected && !ready) {
                    state.connected = false;
                    lost = true;
                }
            }
            if (!connecting) {
                if (lost) {
                    Log.w(TAG, "BaseLbsLinkManager lost the current link");
                    manager.protoStatistic.onConnStat(1);
                }
                return;
            }
            synchronized (state.links) {
                // Links of this round are still connecting, so this waits for them or for the
                // round timeout.
                if (!state.links.isEmpty()) {
                    return;
                }
            }
            // The last link of the round has failed: the next round starts now instead of waiting
            // for the timeout.
            manager.startRound();
        }
    }

    /**
     * The state of the connect: whether one is running (enabled), whether a link was chosen
     * (connected), and the links of the running round.
     */
    public static class LinkState {
        public final BaseLbsLinkManager manager;
        public final List<LbsLink> links = new ArrayList<>();
        public final Random random = new Random();
        public boolean enabled = false;
        public boolean connected = false;
        public int rounds = 0;

        public LinkState(BaseLbsLinkManager manager) {
            this.manager = manager;
        }

        /**
         * The link has become the current link (under the manager's lock): the round ends, the
         * other links close and the listener hears that the link is ready.
         */
        public void onLinkSelected(LbsLink link) {
            synchronized (this) {
                // Clearing enabled makes late resolves, failures and the round timeout of this
                // connect return early.
                enabled = false;
                connected = true;
            }
            manager.handler.removeCallbacks(manager.roundTimeout);
            manager.closeLinks(link);
            // The next connect after a loss starts again from the first host and port.
            manager.reconnectCount = 0;
            manager.protoStatistic.onConnStat(0);
            manager.handler.post(new StateNotifyTask(this, true));
        }

        public void notifyState(boolean connected) {
            LbsLinkListener listener = manager.listener;
            LbsLink link;
            synchronized (manager.lock) {
                link = manager.currentLink;
            }
            listener.onLinkConnect(connected, !connected);
            // Details come from the current link only when it is there. Otherwise, even on
            // success, the round count and the failure count are reported.
            if (connected && link != null) {
                listener.onLinkConnectDetail(true, false, rounds, (int) link.connectCost,
                        (int) link.handshakeCost, (int) link.totalCost, link.proxyInfo != null, link.address);
            } else {
                listener.onLinkConnectDetail(connected, !connected, rounds, manager.retryPolicy.failures,
                        0, 0, false, null);
            }
        }

        /**
         * A random one of the candidates not yet taken; null when there is none.
         */
        public InetAddress pickAddress(ArrayList<InetAddress> candidates, List<InetAddress> taken) {
            // Filtering first and then picking keeps the choice uniform among the addresses not
            // yet taken. InetAddress equality compares the address bytes.
            ArrayList<InetAddress> fresh = new ArrayList<>();
            for (InetAddress candidate : candidates) {
                if (!taken.contains(candidate)) {
                    fresh.add(candidate);
                }
            }
            if (fresh.isEmpty()) {
                return null;
            }
            return fresh.get(random.nextInt(fresh.size()));
        }

        /**
         * The addresses already in the list of socket addresses.
         */
        public static List<InetAddress> takeAddresses(LinkState state, ArrayList addresses) {
            ArrayList<InetAddress> taken = new ArrayList<>();
            for (Object address : addresses) {
                // Every element must be an InetSocketAddress. An unresolved one gives a null
                // address here.
                taken.add(((InetSocketAddress) address).getAddress());
            }
            return taken;
        }

        /**
         * Opens links to the addresses a host of the running round resolved to.
         */
        public static class ResolveListener {
            public final LinkState state;

            public ResolveListener(LinkState state) {
                this.state = state;
            }

            public void onAddresses(String tag, ArrayList addresses, long cost) {
                ArrayList<InetSocketAddress> usable = new ArrayList<>();
                for (Object item : addresses) {
                    InetSocketAddress address = (InetSocketAddress) item;
                    // an address left unpicked stands as the wildcard address
                    if (!address.getAddress().isAnyLocalAddress()) {
                        usable.add(address);
                    }
                }
                // Addresses that arrive after the connect has ended or chosen a link are dropped.
                synchronized (state) {
                    if (!state.enabled) {
                        return;
                    }
                }
                Log.i(TAG, "BaseLbsLinkManager.onAddresses " + usable + ", cost=" + cost);
                if (usable.isEmpty()) {
                    // No usable address counts as a failure of zero links. That starts the next
                    // round if no link of this round is still connecting.
                    state.manager.retryPolicy.onFailure(0);
                    return;
                }
                // Links are opened on the handler thread.
                state.manager.handler.post(new AddressConnectTask(state, usable, cost));
            }
        }
    }
}
