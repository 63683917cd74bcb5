package app.protocol;

/**
 * config the proxy server
 */
public interface ProxyConfig {
    int getProxyIp();

    short getProxyPort();

    String getUserName();

    String getPassword();
}
