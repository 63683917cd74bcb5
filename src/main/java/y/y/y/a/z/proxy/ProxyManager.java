/*
 * Builds candidate proxy lists for each network label from four sources. These are a cached
 * last-good address (singleAddress), the hard-coded and getDropboxLbsProxys addresses from
 * LbsStorage, and DNS results that ProxyResolveThread stores in dnsResults. A background resolve
 * first runs 8 s after construction and runs again whenever getProxyInfos finds the last finished
 * resolve more than 60 s old. Addresses listed for the label in preferredAddresses are left out of
 * the first-choice lists but kept in fallback lists, which are used only when the first pick is
 * empty. Every map access shown happens under this instance's monitor.
 */
package y.y.y.a.z.proxy;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.utils.Log;

import app.device.SdkHandlers;
import app.device.NetworkUtils;
import app.protocol.HostProvider;
import app.protocol.LbsStorage;

public class ProxyManager {
    public Context context;
    public LbsStorage listenerEnv;
    public HostProvider hostResolver;
    /**
     * An elapsedRealtime stamp in ms, starting at 0, set only when a resolve finishes.
     */
    public long lastResolveTime;

    /**
     * For each network label, the address list from the last resolve; each resolve replaces the
     * whole entry.
     */
    public final LinkedHashMap<String, ArrayList<InetAddress>> dnsResults = new LinkedHashMap<String, ArrayList<InetAddress>>();
    /**
     * For each network label, addresses kept out of the first-choice lists in getProxyInfos;
     * onProxyConnected removes an address from here.
     */
    public final LinkedHashMap<String, ArrayList<InetAddress>> preferredAddresses = new LinkedHashMap<String, ArrayList<InetAddress>>();
    /**
     * For each network label, the last proxy address that connected, offered first as a direct
     * candidate.
     */
    public final LinkedHashMap<String, InetAddress> singleAddress = new LinkedHashMap<String, InetAddress>();

    public ProxyManager(Context context, LbsStorage lbsStorage, HostProvider hostResolver) {
        this.context = context;
        this.listenerEnv = lbsStorage;
        this.hostResolver = hostResolver;
        // Posted to the daemon handler so the first resolve starts 8 s later on its own thread
        // rather than in the constructor.
        SdkHandlers.getDaemonHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ProxyResolveThread().start();
            }
        }, 8000);
    }

    public synchronized List<ProxyInfo> getProxyInfos(int count, int proxySource) {
        // The stamp is only set when a resolve ends, so every call during a running resolve can
        // start another. Example: last at 100000 ms and now 170000 ms gives a gap of 70000, which
        // is more than 60000, so a new resolve starts.
        if (Math.abs(SystemClock.elapsedRealtime() - this.lastResolveTime) > 60000) {
            new ProxyResolveThread().start();
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos size: " + count + ", proxySource: " + proxySource + ", dup: " + true);
        // Every map is keyed by this label, so each network keeps its own caches.
        String networkLabel = NetworkUtils.getNetworkLabel(this.context);
        List<InetAddress> preferred = this.preferredAddresses.get(networkLabel);
        ArrayList directProxies = new ArrayList();
        InetAddress inetAddress = this.singleAddress.get(networkLabel);
        if (inetAddress != null) {
            // The direct candidate always uses port 80, whatever port the connected proxy had.
            directProxies.add(new ProxyInfo(NetworkUtils.bytesToInt(inetAddress.getAddress()), (short) 80, buildUserKey(0, 0), buildTokenKey(98, 34)));
        }
        ArrayList hardCodeProxies = new ArrayList();
        ArrayList allHardCodeProxies = new ArrayList();
        ArrayList<InetSocketAddress> hardCodeProxyList = this.listenerEnv.getHardCodeProxyList(networkLabel);
        if (hardCodeProxyList != null) {
            for (InetSocketAddress inetSocketAddress : hardCodeProxyList) {
                if (!(inetSocketAddress == null || inetSocketAddress.getAddress() == null)) {
                    ProxyInfo proxyInfo = new ProxyInfo(NetworkUtils.bytesToInt(inetSocketAddress.getAddress().getAddress()), (short) inetSocketAddress.getPort(), buildUserKey(0, 0), buildTokenKey(98, 34));
                    allHardCodeProxies.add(proxyInfo);
                    // The entry still goes to the fallback list even when it is excluded here.
                    if (preferred == null || !preferred.contains(inetSocketAddress.getAddress())) {
                        hardCodeProxies.add(proxyInfo);
                    }
                }
            }
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos for hard code proxy : " + hardCodeProxies + ", all: " + allHardCodeProxies);
        ArrayList dnsProxies = new ArrayList();
        ArrayList allDnsProxies = new ArrayList();
        ArrayList<InetAddress> dnsList = this.dnsResults.get(networkLabel);
        if (dnsList != null) {
            for (InetAddress dnsAddress : dnsList) {
                if (dnsAddress != null) {
                    // DNS entries carry no port, so port 80 is used.
                    ProxyInfo proxyInfo = new ProxyInfo(NetworkUtils.bytesToInt(dnsAddress.getAddress()), (short) 80, buildUserKey(0, 0), buildTokenKey(98, 34));
                    allDnsProxies.add(proxyInfo);
                    if (preferred == null || !preferred.contains(dnsAddress)) {
                        dnsProxies.add(proxyInfo);
                    }
                }
            }
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos for dns proxy : " + dnsProxies + ", all: " + allDnsProxies);
        ArrayList dropboxProxies = new ArrayList();
        ArrayList allDropboxProxies = new ArrayList();
        List<InetSocketAddress> dropboxLbsProxys = this.listenerEnv.getDropboxLbsProxys();
        if (dropboxLbsProxys != null) {
            for (InetSocketAddress dropboxAddress : dropboxLbsProxys) {
                if (!(dropboxAddress == null || dropboxAddress.getAddress() == null)) {
                    ProxyInfo proxyInfo = new ProxyInfo(NetworkUtils.bytesToInt(dropboxAddress.getAddress().getAddress()), (short) dropboxAddress.getPort(), buildUserKey(0, 0), buildTokenKey(98, 34));
                    allDropboxProxies.add(proxyInfo);
                    if (preferred == null || !preferred.contains(dropboxAddress.getAddress())) {
                        dropboxProxies.add(proxyInfo);
                    }
                }
            }
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos for dropbox proxy : " + dropboxProxies + ", all: " + allDropboxProxies);
        // Each source order puts the direct entry first, then the named source first among the
        // rest: 1 is hard-coded, 2 is DNS and 3 is the getDropboxLbsProxys list. The fallback
        // lists have no direct entry.
        List[] lists = null;
        List[] fallbackLists = null;
        if (proxySource == 1) {
            lists = new List[]{directProxies, hardCodeProxies, dnsProxies, dropboxProxies};
            fallbackLists = new List[]{allHardCodeProxies, allDnsProxies, allDropboxProxies};
        } else if (proxySource == 2) {
            lists = new List[]{directProxies, dnsProxies, hardCodeProxies, dropboxProxies};
            fallbackLists = new List[]{allDnsProxies, allHardCodeProxies, allDropboxProxies};
        } else if (proxySource == 3) {
            lists = new List[]{directProxies, dropboxProxies, hardCodeProxies, dnsProxies};
            fallbackLists = new List[]{allDropboxProxies, allHardCodeProxies, allDnsProxies};
        } else {
            Log.e("tobsdk-net-proxy", "getProxyInfos met unknown proxySource " + proxySource);
        }
        List result = NetworkUtils.pickRandomItems(lists, count, true);
        Log.d("tobsdk-net-proxy", "getProxyInfos res: " + result);
        // Only an empty first pick brings in the fallback lists, which also hold the excluded
        // addresses.
        if (result.isEmpty()) {
            result = NetworkUtils.pickRandomItems(fallbackLists, count, true);
            Log.d("tobsdk-net-proxy", "getProxyInfos res all: " + result);
        }
        return result;
    }

    /**
     * A proxy that connected becomes the first choice on this network and leaves the failed list.
     */
    public synchronized void onProxyConnected(ProxyInfo proxyInfo) {
        // Stored under the label of the network in use now, not the one when the proxy was chosen.
        InetAddress inetAddress = proxyInfo.getInetAddress();
        String networkLabel = NetworkUtils.getNetworkLabel(this.context);
        this.singleAddress.put(networkLabel, inetAddress);
        ArrayList<InetAddress> failed = this.preferredAddresses.get(networkLabel);
        if (failed != null) {
            failed.remove(inetAddress);
        }
        Log.i("tobsdk-net-proxy", "onProxyConnected " + proxyInfo + ", label: " + networkLabel);
    }

    public final String buildUserKey(int first, int second) {
        // The two ints are joined as decimal text with no separator: (0,0) gives "user_00" and
        // (1,23) gives "user_123".
        return "user" + "_" + first + second;
    }

    public final String buildTokenKey(int first, int second) {
        // Joins both ints the same way, so (1,2) puts "12" between the fixed prefix and suffix.
        return "PROXY" + "_PASSWORD_" + first + second + "_PLACEHOLDER";
    }

    public class ProxyResolveThread extends Thread {
        public ProxyResolveThread() {
        }

        @Override
        public void run() {
            // A new list each run, so dnsResults gets a replacement rather than a merge.
            ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
            try {
                // A failed lookup is logged and leaves the list empty, which lets the
                // fixed-address step below run.
                InetAddress[] allByName = InetAddress.getAllByName("");
                if (allByName != null) {
                    addresses.addAll(Arrays.asList(allByName));
                }
            } catch (Exception e) {
                Log.w("tobsdk-net-proxy", "resolve proxy url failed", e);
            }
            // Fixed proxy IPs are only added when resolving gave at most one address
            if (addresses.size() <= 1) {
                // One failing lookup skips the rest of this block, but addresses added before it
                // are kept.
                try {
                    if (!TextUtils.isEmpty("")) {
                        addresses.add(InetAddress.getByName(""));
                    }
                    if (!TextUtils.isEmpty("")) {
                        addresses.add(InetAddress.getByName(""));
                    }
                    if (!TextUtils.isEmpty("")) {
                        addresses.add(InetAddress.getByName(""));
                    }
                } catch (Exception e) {
                    Log.w("tobsdk-net-proxy", "resolve proxy ip failed", e);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (InetAddress address : addresses) {
                sb.append(address.getHostAddress()).append(' ');
            }
            Log.i("tobsdk-net-proxy", "GetProxyInfoThread get proxy ip: " + sb.toString());
            // Locks the outer instance so this put cannot overlap getProxyInfos reading the map;
            // the result is filed under the label current when the resolve ends.
            synchronized (ProxyManager.this) {
                ProxyManager.this.dnsResults.put(NetworkUtils.getNetworkLabel(ProxyManager.this.context), addresses);
            }
            // Set even when nothing resolved, so a failed resolve is still not repeated for 60 s.
            ProxyManager.this.lastResolveTime = SystemClock.elapsedRealtime();
        }
    }

    public synchronized boolean isProxyPrefer(String magic) {
        boolean prefer;
        int[] hardCodeProxyConfig = this.listenerEnv.getHardCodeProxyConfig(magic);
        if (hardCodeProxyConfig == null || hardCodeProxyConfig.length < 3) {
            prefer = false;
        } else {
            // Needs at least three entries but reads only bit 1 of the first. For example, {5,0,0}
            // gives true, while {2,0,0}, null or a two-entry array give false.
            prefer = (hardCodeProxyConfig[0] & 1) != 0;
        }
        Log.i("tobsdk-net-proxy", "ProxyManager.isProxyPrefer: " + prefer + ", magic: " + magic);
        return prefer;
    }

    public synchronized boolean isProxyForce(String magic) {
        boolean force;
        int[] hardCodeProxyConfig = this.listenerEnv.getHardCodeProxyConfig(magic);
        if (hardCodeProxyConfig == null || hardCodeProxyConfig.length < 3) {
            force = false;
        } else {
            // Uses bit 4 of the first entry: {5,0,0} gives true and {1,0,0} gives false, with the
            // same length check as isProxyPrefer.
            force = (hardCodeProxyConfig[0] & 4) != 0;
        }
        Log.i("tobsdk-net-proxy", "ProxyManager.isProxyForce: " + force + ", magic: " + magic);
        return force;
    }
}
