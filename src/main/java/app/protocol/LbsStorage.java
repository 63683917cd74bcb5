/*
 * Declares the storage that the network layer uses for load-balancer addresses. The default and
 * backup address lists each come with a short version number. IP URLs and proxy lists are saved
 * together with a version. Addresses that worked are saved with their proxy settings per host
 * name, and DNS results per key and host name. Hard-coded proxy settings and lists are looked up
 * by key.
 */
package app.protocol;

import android.util.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络层存储接口
 */
public interface LbsStorage {
    short getDefaultLbsVersion();

    ArrayList<InetSocketAddress> getDefaultLbsAddresses();

    short getBackupLbsVersion();

    ArrayList<InetSocketAddress> getBackupLbsAddresses();

    short getLbsIpUrlVersion();

    void saveLbsIpUrl(short version, ArrayList<String> urls);

    ArrayList<String> getLbsIpUrls();

    void saveDropboxLbsProxys(short version, List<InetSocketAddress> proxies);

    List<InetSocketAddress> getDropboxLbsProxys();

    void saveSuccessLbsAddress(String lbsHostName, InetSocketAddress addr, ProxyConfig proxyConfig);

    Pair<InetSocketAddress, ProxyConfig> getLastSuccessLbsAddress(String lbsHostName);

    void saveResolvedAddresses(String key, String hostName, ArrayList<InetAddress> lbsIps);

    ArrayList<InetAddress> getResolvedAddresses(String key, String hostName);

    int[] getHardCodeProxyConfig(String key);

    ArrayList<InetSocketAddress> getHardCodeProxyList(String key);


}
