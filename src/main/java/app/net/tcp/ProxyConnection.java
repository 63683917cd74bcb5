/*
 * Holds the fixed identity of one proxy connection (target address, ProxyInfo, listener, protocol
 * config and a unique id) plus public state, counters and timestamps for other code to set. create
 * is the factory.
 */
package app.net.tcp;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;

import app.protocol.marker.ProtocolMarker;
import session.stat.SessionStatManager;
import y.y.y.a.z.proxy.ProxyManager;

public abstract class ProxyConnection {
    /**
     * Static and atomic, so ids stay unique across threads in the process; incrementAndGet makes
     * the first id 1.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(0);
    
    public final int id;
    public final InetSocketAddress address;
    public final ProxyInfo proxyInfo;
    public final ProtocolMarker config;
    public final ConnectListener listener;
    
    public int state;
    public int retryCount;
    public long connectTime;
    public long bytesSent = 0;
    public long bytesReceived;
    public long timeoutMillis;
    public long startTime;
    public long lastUpdateTime;

    public ProxyConnection(InetSocketAddress address, ProxyInfo proxyInfo, ConnectListener listener, ProtocolMarker config) {
        this.address = address;
        this.proxyInfo = proxyInfo;
        this.listener = listener;
        this.config = config;
        this.id = idCounter.incrementAndGet();
    }

    public static ProxyConnection create(InetSocketAddress address, ProxyInfo proxyInfo, ProxyManager proxyManager, ConnectListener listener, ProtocolMarker config, String tag, SessionStatManager statManager) {
        // The concrete type is always TcpLink, and only TcpLink receives tag and statManager.
        return new TcpLink(address, proxyInfo, listener, config, tag, statManager);
    }

    public abstract void close();
}
