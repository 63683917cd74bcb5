package sg.bigo.opensdk.rtm.internal.proxy;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.device.NetworkUtils;
import app.protocol.ProxyConfig;

/**
 * A SOCKS5 proxy: its address as a little-endian int (as NetworkUtils.bytesToInt gives it), its
 * port and the user name and password it asks for. Stored inside NetworkData, so it is
 * serializable.
 */
public class ProxyInfo implements ProxyConfig, Serializable {
    /**
     * Fixed, so that stored NetworkData stays readable as long as the fields do not change.
     */
    public static final long serialVersionUID = 1L;

    public final int proxyIp;
    /**
     * A short holds ports above 32767 as negative numbers. Mask with 0xFFFF to read it, as
     * toString does.
     */
    public final short proxyPort;
    public final String userName;
    public final String password;

    public ProxyInfo(int proxyIp, short proxyPort, String userName, String password) {
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public int getProxyIp() {
        return proxyIp;
    }

    @Override
    public short getProxyPort() {
        return proxyPort;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * The proxy asks for user name and password authentication when both are set.
     */
    public boolean isAuthEnabled() {
        // TextUtils.isEmpty treats null and empty alike, so if either value is missing,
        // authentication is off.
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
    }

    /**
     * The proxy's address; null only if the four bytes can't form one.
     */
    public InetAddress getInetAddress() {
        // Lowest byte first. For example, proxyIp 0x0100007F gives bytes 7F 00 00 01, which is
        // 127.0.0.1.
        byte[] address = new byte[] {
                (byte) proxyIp, (byte) (proxyIp >>> 8), (byte) (proxyIp >>> 16), (byte) (proxyIp >>> 24)
        };
        try {
            // getByAddress does no lookup for a raw address, so this never touches the network.
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ProxyInfo{" + NetworkUtils.intToIp(proxyIp) + ":" + (proxyPort & 0xFFFF)
                + ", auth=" + isAuthEnabled() + "}";
    }
}
