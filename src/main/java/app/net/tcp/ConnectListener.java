package app.net.tcp;

/**
 * Hears a connection reach its proxy and finish connecting.
 */
public interface ConnectListener {
    void onConnected(ProxyConnection conn);

    void onProxyConnected(ProxyConnection conn);
}
