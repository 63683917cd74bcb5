/*
 * Makes one connection attempt to a load-balancing server, directly or through a proxy, and
 * competes to become the manager's current link. connect() picks the address, records the attempt
 * with the stat manager and starts a TCP link; a test-mode address replaces the given one and
 * drops the proxy. When the handshake completes, onConnected records timing and posts a task.
 * Under the manager's lock, that task installs this link only if no other link has been selected
 * yet. close() is idempotent and closes the underlying connection at most once.
 */
package app.net.lbs.link;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetSocketAddress;

import app.config2.LibraryConfig;
import app.device.NetworkUtils;
import app.device.SdkHandlers;
import app.log.XlogFacade;
import app.net.tcp.ConnectListener;
import app.net.tcp.ProxyConnection;
import app.net.tcp.TcpLink;
import app.protocol.HostProvider;
import app.protocol.Listener;
import app.protocol.ProxyConfig;
import y.y.y.a.z.proxy.ProxyManager;
import app.rtc.lbs.LbsAddressProvider;
import session.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.Log;

public class LbsLink implements ConnectListener {
  public BaseLbsLinkManager manager;
    public Context context = null;
    public Listener owner;

    public String sessionKey;

    public HostProvider config;
    public ProxyManager proxyCache;
    public ProxyConnection connection = null;

    public boolean closed = false;
    /**
     * Volatile so a value set in onConnected is seen by isConnected on any thread.
     */
    private volatile boolean connected = false;

    public long createTime = 0;
    public long connectCost = 0;
    public long handshakeCost = 0;
    public long totalCost = 0;

    public InetSocketAddress address = null;
    public ProxyConfig proxyInfo = null;

    public SessionStatManager sessionStatManager;

  /**
   * resolveCost is stored as createTime, not as a separate field.
   */
  public LbsLink(Context context, BaseLbsLinkManager manager,
                  HostProvider config, ProxyManager proxyCache,
                  byte fromType, String sessionKey,
                  SessionStatManager statMgr, long resolveCost) {
        this.context = context;
        this.manager = manager;

        this.config = config;
        this.proxyCache = proxyCache;
        this.createTime = resolveCost;

        this.sessionKey = sessionKey;
        this.sessionStatManager = statMgr;
    }

    public final Handler handler = SdkHandlers.getReqHandler();

    public boolean connect(InetSocketAddress address, ProxyInfo proxy) {
        // Without a connected network no connection is created and the caller gets false.
        if (!NetworkUtils.isNetworkConnected(context)) {
            Log.w("tobsdk-net-lbs", "network not available when lbs.connect");
            return false;
        }

        // Test mode is on only when the provider has a test environment that reports it.
        boolean isTestEnv = ((LbsAddressProvider) config).testEnv != null && ((LbsAddressProvider) config).testEnv.isTestMode();

        if (!isTestEnv) {
            this.address = address;
        } else {
            // 优先使用直连的地址
            String ip = (((LbsAddressProvider) config).testEnv != null && !TextUtils.isEmpty(((LbsAddressProvider) config).testEnv.getTestLbsIp()))
                    ? ((LbsAddressProvider) config).testEnv.getTestLbsIp() : "203.0.113.10";
            // A missing or non-positive test port falls back to 7230, and an empty test IP to a
            // fixed address.
            int port = (((LbsAddressProvider) config).testEnv != null && ((LbsAddressProvider) config).testEnv.getTestLbsPort() > 0) ?
                    ((LbsAddressProvider) config).testEnv.getTestLbsPort() : 7230;
            this.address = new InetSocketAddress(ip, port);
            // Test mode always connects directly, so the proxy is discarded before it is recorded.
            proxy = null;
        }
        proxyInfo = proxy;
        LibraryConfig.lib = 1;

        LibraryConfig.key = 1669;

        int exchangeKeyType = 3;

        TcpNativeExchangeKeyImpl encryptor = new TcpNativeExchangeKeyImpl();

        sessionStatManager.markConnStart(sessionKey, this.address, proxy, exchangeKeyType, 0);

        // The connection reports back through this object's onConnected and onProxyConnected
        // callbacks.
        connection = ProxyConnection.create(this.address, proxy, proxyCache, this,
                encryptor, "lbslink", sessionStatManager);

        int ntype = NetworkUtils.getNetworkType(context);

        // 连接远程地址connect

        Log.i("tobsdk-net-lbs", "connecting to " + this.address.toString() + ", proxy=" + (proxy == null ? "null" : proxy.toString()));
        // Returns whatever the TCP link's connect reports; completion of the handshake arrives
        // later through onConnected.
        return ((TcpLink) connection).connect();
    }

    public void close() {
        Log.d("tobsdk-net-lbs", "closeLink " + (address == null ? "" : address.toString()) + ", proxyInfo: " + proxyInfo + ", isClosed = " + closed);
        // The flag makes repeated calls no-ops and also stops a pending selection in onConnected.
        if (closed) {
            return;
        }
        closed = true;
        if (connection != null) {
            connection.close();
        }
    }

    public boolean isConnected() {
        // A connection that has proxy info counts as connected even before onConnected has fired.
        return connection != null && (connection.proxyInfo != null || connected);
    }


    @Override
    public void onConnected(ProxyConnection conn) {
        Log.i("tobsdk-net-lbs", "connected to " + address.toString() + ", proxyInfo: " + proxyInfo + ", conId : " + conn.id);
        connected = true;
        // Each cost is clamped at zero so a missing or out-of-order timestamp never yields a
        // negative duration. The link calls this as its handshake ends, so now is that end.
        long now = SystemClock.elapsedRealtime();
        // Example: connectTime 1000, lastUpdateTime 1300 and now 1500 give connect 300, handshake
        // 200 and total 500 ms.
        connectCost = conn.lastUpdateTime - conn.connectTime;
        if (connectCost < 0) connectCost = 0;
        handshakeCost = now - conn.lastUpdateTime;
        if (handshakeCost < 0) handshakeCost = 0;
        totalCost = now - conn.connectTime;
        if (totalCost < 0) totalCost = 0;

        // Costs are recorded even for a closed link, but a closed link is never offered for
        // selection.
        if (closed) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the link may be closed between posting and running.
                if (closed) {
                    return;
                } else {
                    boolean isSelected = false;
                    synchronized (manager.lock) {
                        // The first link to get here wins; later links find currentLink set and
                        // are left unselected, not closed.
                        if (manager.currentLink == null) {
                            isSelected = true;
                            manager.currentLink = LbsLink.this;
                            LbsLink.this.owner = manager;
                            manager.statManager.markConnProc(sessionKey, (byte) 5);
                            manager.linkState.onLinkSelected(LbsLink.this);
                        }
                    }
                    XlogFacade.info("tobsdk-net-lbs", "BaseLbsLinkManager.onConnected " + LbsLink.this + ", isSelected="
                            + isSelected);
                }
            }
        });
    }

    @Override
    public void onProxyConnected(ProxyConnection conn) {
        ProxyInfo proxy = connection.proxyInfo;
        Log.i("tobsdk-net-lbs", "connected to proxy: " + proxy);

        // Reports the connection's proxy to the proxy cache.
        proxyCache.onProxyConnected(connection.proxyInfo);
    }

    @Override
    public String toString() {
        return address != null ? address.toString() + ", proxyInfo: " + proxyInfo : super.toString();
    }

}
