/*
 * Keeps the SDK's LBS (load-balancing server) network data across app runs: default and backup LBS
 * addresses, LBS IP URLs, proxy lists, the last working address per operator code, cached DNS
 * results and per-operator hard-coded proxy settings. The constructor either loads an encrypted
 * file into this instance or, when MediaUtil reports a changed install time, deletes that file on
 * the shared "other" handler. Each save method updates fields and calls save(). save() debounces
 * writes so one background mSaveTask serializes the whole object, encrypts it and writes it to
 * media_lbs/network.dat. load() runs the reverse path and moves the decoded fields in through
 * copy().
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.SignUtil;
import sg.bigo.opensdk.utils.Log;

import app.protocol.HostProvider;
import app.protocol.ProxyConfig;
import app.protocol.LbsStorage;
import app.device.NetworkUtils;
import app.device.SdkHandlers;

import app.audio2.MediaUtil;

/**
 * 网络地址存储类
 *
 */
public class NetworkData implements Serializable, LbsStorage {
    public static final String TAG = "NetworkData";

    public static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "network.dat";
    /**
     * 使用一个version管理不同版本之间的数据兼容
     */
    public static final int CONFIG_VERSION = 1;
    /**
     * Stays 0 on a fresh instance and is only changed by doUpgrade() during load.
     */
    public int mConfigVersion = 0;

    public short mDefaultLbsVersion;
    /**
     * Key is an IPv4 address packed into an int and value is the port packed into a short; read
     * back through NetworkUtils.intToIp and an unsigned port mask.
     */
    public LinkedHashMap<Integer, Short> mDefaultLbsAddresses;

    public short mBackupLbsVersion;
    public LinkedHashMap<Integer, Short> mBackupLbsAddresses;

    /*
     * Lbs IP地址URL(存放Lbs地址的URL)+版本号
     */
    public short mLbsIpUrlVersion;
    public ArrayList<String> mLbsIpUrls;

    /*
     * Dropbox提供Lbs代理ip列表
     */
    public short mDropboxLbsProxyVersion;
    public List<InetSocketAddress> mDropboxLbsProxys;

    /*
     * 保存上次反馈的各个运营商地址信息
     */

    public int mLastFeedbackOperator;   //最后反馈运营商标识
    /**
     * Bounded at 32 entries by saveSuccessLbsAddress, which clears it instead of evicting single
     * entries.
     */
    public LinkedHashMap<String, InetSocketAddress> mLastSuccessLbsAddresses;   //key为运营商信息

    /**
     * Same keys as mLastSuccessLbsAddresses; a key may map to null when the address worked without
     * a proxy.
     */
    public LinkedHashMap<String,ProxyInfo> mLastSuccessLbsProxy;  //绑定该地址的代理信息

    /**
     * Outer key is the resolver, inner key the hostname; only the outer map is capped, at 32
     * resolvers.
     */
    public HashMap<String, HashMap<String, ArrayList<InetAddress>>> mResolvedLbsAddresses;

    public List<IpInfo> mLinkAddresses;

    public Map<String, HardCodeProxyItem> mHardCodeProxyItems = new HashMap<>();

    /**
     * Transient fields are skipped by serialization, so the deserialized object in load() has them
     * null; copy() never touches them, and this instance keeps its own.
     */
    public transient Context mContext;
    public transient HostProvider mNetworkConfig;

    public NetworkData(Context context, HostProvider networkConfig) {
        mContext = context;
        mNetworkConfig = networkConfig;
        // A changed install time means the stored file is not read at all; the fields keep their
        // defaults until save methods fill them.
        if (!MediaUtil.checkInstallTimeChanged(mContext)) {
            load();
        } else {
            // Deleting on the handler thread keeps file I/O off the constructor's caller; a save
            // posted before this runs can rewrite the file after it is deleted.
            SdkHandlers.getOtherHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "should clear network cache");
                    clearCache();
                }
            });
        }
    }

    private void clearCache() {
        Context context = mContext;
        File file = MediaUtil.getOrCreateFile(context, "media_lbs", FILE_NAME);
        file.delete();
    }

    private synchronized void load() {
        ObjectInputStream in = null;
        try {
            Context context = mContext;
            // The same media_lbs/network.dat path is used by clearCache and mSaveTask, so all
            // three work on one file.
            File file = MediaUtil.getOrCreateFile(context, "media_lbs", FILE_NAME);
            byte[] content = MediaUtil.readFileSafely(file);
            // A null read means no stored data yet; the object stays empty and nothing is logged
            // as an error.
            if (content == null) {
                Log.i(TAG, "network data file not exist");
                return;
            }

            final byte[][] transmission = new byte[1][1];
            // From API 21 decryption is tried once, and any throwable from it goes to the outer
            // catch.
            if (Build.VERSION.SDK_INT >= 21) {
                transmission[0] = SignUtil.decrypt(content, new byte[0]);
            } else {
                // Below API 21, decrypt gets up to 3 immediate attempts and then up to 5 delayed
                // ones, and only UnsatisfiedLinkError causes another attempt. The delays grow 10,
                // 20, 30, 40, 50 ms, so a native library that never loads costs about 150 ms of
                // sleeping in total.
                int loop = 1;
                int retryCountWithNoDelay = 3;
                int retryCountWithDelay = 5;

                // 出现UnsatisfiedLinkError时先不间隔重试，仍失败再以递增的间隔重试

                // 不间隔重试
                while (loop != 0 && retryCountWithNoDelay-- > 0) {
                    // 每次循环复原
                    loop = 0;
                    try {
                        transmission[0] = SignUtil.decrypt(content, new byte[0]);
                    } catch (UnsatisfiedLinkError e) {
                        loop = 1;
                    } catch (Throwable throwable) {
                        // Any other failure stops retrying at once; transmission[0] then keeps
                        // whatever it held before.
                        loop = 0;
                    }
                }

                // 间隔递增重试，每次多等10ms
                int k = 1;
                {
                    while (loop != 0 && retryCountWithDelay-- > 0) {
                        // 每次循环复原
                        loop = 0;
                        try {
                            transmission[0] = SignUtil.decrypt(content, new byte[0]);
                        } catch (UnsatisfiedLinkError e) {
                            loop = 1;
                            try {
                                Thread.sleep(k++ * 10);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        } catch (Throwable throwable) {
                            loop = 0;
                        }
                    }
                }
            }

            byte[] decrypted = transmission[0];
            // Only a null result from decrypt is caught here, and the file is deleted so the next
            // start does not retry it; bytes that decrypt but don't deserialize fail in readObject
            // and are just logged below.
            if (decrypted == null) {
                Log.e(TAG, "network data decrypt failed length=" + content.length);
                file.delete();
                return;
            }

            ByteArrayInputStream byteStream = new ByteArrayInputStream(decrypted);
            in = new ObjectInputStream(byteStream);
            // The stream must hold a NetworkData object; any other type throws ClassCastException,
            // which the catch below logs.
            copy((NetworkData) in.readObject());
        } catch (Exception e) {
            Log.w(TAG, "NetworkData load failed", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "close network data input stream failed", e);
                }
            }
        }
    }

    /**
     * Takes over the references of the deserialized object's collections rather than copying their
     * contents, then runs the version step.
     */
    private void copy(NetworkData data) {
        mDefaultLbsVersion = data.mDefaultLbsVersion;
        mDefaultLbsAddresses = data.mDefaultLbsAddresses;

        mBackupLbsVersion = data.mBackupLbsVersion;
        mBackupLbsAddresses = data.mBackupLbsAddresses;

        mLbsIpUrlVersion = data.mLbsIpUrlVersion;
        mLbsIpUrls = data.mLbsIpUrls;

        mLastFeedbackOperator = data.mLastFeedbackOperator;
        mLastSuccessLbsAddresses = data.mLastSuccessLbsAddresses;
        mLastSuccessLbsProxy = data.mLastSuccessLbsProxy;
        mResolvedLbsAddresses = data.mResolvedLbsAddresses;
        mLinkAddresses = data.mLinkAddresses;

        mDropboxLbsProxys = data.mDropboxLbsProxys;
        mDropboxLbsProxyVersion = data.mDropboxLbsProxyVersion;

        mHardCodeProxyItems = data.mHardCodeProxyItems;
        if (mHardCodeProxyItems == null) {
            // Later code calls get/put on this map without null checks, so a deserialized object
            // whose map is null must not leave it null.
            mHardCodeProxyItems = new HashMap<>(); // 初始化，防止NULL
        }
        doUpgrade(data.mConfigVersion);
    }

    /**
     * 升级数据
     *
     * @param version 已保存数据的版本
     */
    private void doUpgrade(int version) {
        // A stored version of 1 leaves mConfigVersion as it is; any other stored value, including
        // 0, sets it to CONFIG_VERSION.
        if (version == 1) {
            return;
        }
        mConfigVersion = CONFIG_VERSION;
    }

    /**
     * 只保存最后一次变化
     */
    public transient Runnable mSaveTask = new Runnable() {
        @Override
        public void run() {
            ObjectOutputStream out = null;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                out = new ObjectOutputStream(buffer);
                // Serializes the whole object, including nested HardCodeProxyItem and ProxyInfo
                // values, so every stored type must be Serializable or the write fails into the
                // catch.
                out.writeObject(NetworkData.this);
                out.flush();

                byte[] content = buffer.toByteArray();
                byte[] encrypted = SignUtil.encrypt(content, new byte[0]);
                // On a null or empty encryption result nothing is written and the previous file
                // stays as it was.
                if (encrypted == null || encrypted.length <= 0) {
                    Log.e(TAG, "network data encrypt failed length=" + content.length);
                    return;
                }
                Context context = mContext;
                File file = MediaUtil.getOrCreateFile(context, "media_lbs", FILE_NAME);
                MediaUtil.writeFileSafely(file, encrypted);
            } catch (Exception e) {
                Log.w(TAG, "NetworkData save failed", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.w(TAG, "close NetworkData output stream failed", e);
                    }
                }
            }
        }
    };

    /**
     * Debounce: each call removes the pending task and schedules it again 5000 ms later, so a
     * burst of updates ends in one write 5 s after the last one.
     */
    private void save() {
        SdkHandlers.getOtherHandler().removeCallbacks(mSaveTask);
        SdkHandlers.getOtherHandler().postDelayed(mSaveTask, 5000);
    }

    @Override
    public synchronized short getDefaultLbsVersion() {
        return mDefaultLbsVersion;
    }

    public synchronized void saveDefaultLbsAddress(short version, LinkedHashMap<Integer, Short> addresses) {
        // Ignores non-positive versions and a version equal to the stored one, so new addresses
        // sent with an unchanged version number are dropped. The map is kept by reference, not
        // copied.
        if (version <= 0 || mDefaultLbsVersion == version || addresses == null) {
            return;
        }
        mDefaultLbsVersion = version;
        mDefaultLbsAddresses = addresses;
        save();
    }

    @Override
    public synchronized ArrayList<InetSocketAddress> getDefaultLbsAddresses() {
        // Returns null when nothing was ever stored, and an empty list when an empty map was
        // stored.
        if (mDefaultLbsAddresses == null) {
            return null;
        }

        ArrayList<InetSocketAddress> socketAddresses = new ArrayList<>();
        for (Map.Entry<Integer, Short> entry : mDefaultLbsAddresses.entrySet()) {
            Integer ip = entry.getKey();
            Short port = entry.getValue();

            String ipStr = NetworkUtils.intToIp(ip);
            // The mask reads the short as unsigned, so port 50000 stored as the short -15536 comes
            // back as 50000.
            InetSocketAddress address = new InetSocketAddress(ipStr, port & 0xFFFF);
            socketAddresses.add(address);
        }
        return socketAddresses;
    }

    @Override
    public synchronized short getBackupLbsVersion() {
        return mBackupLbsVersion;
    }

    public synchronized void saveBackupLbsAddress(short version, LinkedHashMap<Integer, Short> addresses) {
        // Same version gate as the default list; the two lists have their own version numbers.
        if (version <= 0 || mBackupLbsVersion == version || addresses == null) {
            return;
        }
        mBackupLbsVersion = version;
        mBackupLbsAddresses = addresses;
        save();
    }

    @Override
    public ArrayList<InetSocketAddress> getBackupLbsAddresses() {
        if (mBackupLbsAddresses == null) {
            return null;
        }
        
        ArrayList<InetSocketAddress> socketAddresses = new ArrayList<>();
        for (Map.Entry<Integer, Short> entry : mBackupLbsAddresses.entrySet()) {
            Integer intAddress = entry.getKey();
            Short port = entry.getValue();
            String ipStr = NetworkUtils.intToIp(intAddress);
            InetSocketAddress socketAddress = new InetSocketAddress(ipStr, port & 0xFFFF);

            socketAddresses.add(socketAddress);
        }
        return socketAddresses;
    }

    @Override
    public short getLbsIpUrlVersion() {
        return mLbsIpUrlVersion;
    }

    @Override
    public void saveLbsIpUrl(short lbsIpUrlVersion, ArrayList<String> lbsIpUrls) {
        // Same rules: a positive, changed version and a non-null list are needed before anything
        // is stored.
        if (lbsIpUrlVersion <= 0 || mLbsIpUrlVersion == lbsIpUrlVersion
                || lbsIpUrls == null) {
            return;
        }
        mLbsIpUrlVersion = lbsIpUrlVersion;
        mLbsIpUrls = lbsIpUrls;
        save();
    }

    @Override
    public ArrayList<String> getLbsIpUrls() {
        if (mLbsIpUrls == null) {
            return null;
        }
        // Callers get a copy, so changes to it don't reach the stored list.
        return new ArrayList<>(mLbsIpUrls);
    }

    @Override
    public void saveDropboxLbsProxys(short version, List<InetSocketAddress> addresses) {
        // Same version gate; the incoming list is stored by reference and later read through a
        // copy.
        if (version <= 0 || mDropboxLbsProxyVersion == version || addresses == null) {
            return;
        }
        mDropboxLbsProxyVersion = version;
        mDropboxLbsProxys = addresses;
        save();
    }

    @Override
    public List<InetSocketAddress> getDropboxLbsProxys() {
        if (mDropboxLbsProxys == null) {
            return null;
        }
        return new ArrayList<>(mDropboxLbsProxys);
    }

    @Override
    public synchronized void saveSuccessLbsAddress(String codeStr, InetSocketAddress address, ProxyConfig config) {
        // A missing operator code or address is ignored, so no empty key is stored.
        if (TextUtils.isEmpty(codeStr) || address == null) {
            return;
        }

        if (mLastSuccessLbsAddresses == null) {
            mLastSuccessLbsAddresses = new LinkedHashMap<>();
        }

        /* 为了防止对象过大导致序列化性能问题，超过32条时清空。*/
        if (mLastSuccessLbsAddresses.size() > 31) {
            mLastSuccessLbsAddresses.clear();
        }
        mLastSuccessLbsAddresses.put(codeStr, address);

        if (mLastSuccessLbsProxy == null) {
            mLastSuccessLbsProxy = new LinkedHashMap<>();
        }
        /* 为了防止对象过大导致序列化性能问题，超过32条时清空。key为运营商标识符 */
        if (mLastSuccessLbsProxy.size() > 31) {
            mLastSuccessLbsProxy.clear();
        }
        {
            // A null config still stores a null entry, replacing any earlier proxy for this code,
            // so a later direct success erases the old proxy.
            ProxyInfo proxyInfo = (config == null) ? null : new ProxyInfo(config.getProxyIp(), config.getProxyPort(),
                    config.getUserName(), config.getPassword());
            // ProxyInfo is stored as the ProxyConfig that getLastSuccessLbsAddress returns, so it
            // must implement that type.
            mLastSuccessLbsProxy.put(codeStr, proxyInfo);
        }

        save();
    }

    @Override
    public synchronized Pair<InetSocketAddress,ProxyConfig> getLastSuccessLbsAddress(String codeStr) {
        if (mLastSuccessLbsAddresses == null || TextUtils.isEmpty(codeStr)) {
            return null;
        }

        // The Pair is returned even when nothing is stored for the code, with a null address and
        // possibly a null config.
        InetSocketAddress address = mLastSuccessLbsAddresses.get(codeStr);
        ProxyConfig config = (mLastSuccessLbsProxy==null)?null:mLastSuccessLbsProxy.get(codeStr);

        return new Pair<>(address,config);
    }

    @Override
    public synchronized void saveResolvedAddresses(String resolver, String hostname, ArrayList<InetAddress> addresses) {
        // All three arguments are needed; an empty list is still stored and later returned as an
        // empty copy.
        if (TextUtils.isEmpty(resolver) || TextUtils.isEmpty(hostname)||addresses == null) {
            return;
        }
        if (mResolvedLbsAddresses == null) {
            mResolvedLbsAddresses = new HashMap<>();
        }
        HashMap<String, ArrayList<InetAddress>> map = mResolvedLbsAddresses.get(resolver);
        if(map == null){
            map = new HashMap<>();
            // The cap is checked only when a new resolver is added, and it drops every resolver's
            // cache at once; hostnames under one resolver are not limited.
            if (mResolvedLbsAddresses.size() > 31) {
                mResolvedLbsAddresses.clear();
            }
            mResolvedLbsAddresses.put(resolver,map);
        }

        map.put(hostname, addresses);
        save();
    }

    @Override
    public synchronized ArrayList<InetAddress> getResolvedAddresses(String resolver, String hostname) {
        if (mResolvedLbsAddresses == null || TextUtils.isEmpty(resolver) || TextUtils.isEmpty(hostname)) {
            return null;
        }
        HashMap<String, ArrayList<InetAddress>> map = mResolvedLbsAddresses.get(resolver);
        if(map == null) {
            return null;
        }
        ArrayList<InetAddress> addresses = map.get(hostname);
        if(addresses == null) {
            return null;
        }
        // Returns a new list so callers can't change the cached entries.
        ArrayList<InetAddress> copy = new ArrayList<>();
        copy.addAll(addresses);
        return copy;
    }

    public int getLastFeedbackOperator() {
        return mLastFeedbackOperator;
    }


    /**
     * 保存从Lbs获取的硬编码方案
     *
     * @param codeStr   运营商标识
     * @param version   代理列表版本
     * @param ipPorts   代理ip/port 列表
     * @param proxySwitch   代理开关
     * @param proxyTS   代理配置的时效
     * @param yourIp    Lbs分配给客户端的ip，为0时沿用已保存的值
     */
    public void saveHardCodeProxyFromLbs(String codeStr, short version, LinkedHashMap<Integer, Short> ipPorts, short proxySwitch, int proxyTS, int yourIp) {
        Log.d(TAG, "saveHardCodeProxyFromLbs: magic: " + codeStr
                + ", version: " + version
                + ", ipPorts: " + ipPorts
                + ", proxySwitch: " + proxySwitch
                + ", proxyTs: " + proxyTS
                + ", clientIp: " + yourIp);

        // Not synchronized, unlike the other save methods; it reads and replaces
        // mHardCodeProxyItems directly.
        HardCodeProxyItem item = mHardCodeProxyItems.get(codeStr);
        // Skips the update when version and switch match and the incoming IP is absent (<= 0) or
        // the same; proxyTS is not compared, so a change in it alone is ignored.
        if (item != null && item.version == version
                && ((yourIp <= 0) || (yourIp == item.clientIp))
                && (proxySwitch == item.proxySwitch)) {
            Log.d(TAG, "saveHardCodeProxyFromLbs " + codeStr + ", version not changed, not updating");
            return;
        }

        // Only exactly 0 keeps the old IP. For example, with a stored clientIp and an incoming
        // version 4, yourIp 0, the new item keeps the old clientIp.
        if (yourIp == 0 && item != null) {
            yourIp = item.clientIp;
        }
        mHardCodeProxyItems.put(codeStr, new HardCodeProxyItem(version, ipPorts, proxySwitch, proxyTS, yourIp));
        save();
    }

    @Override
    public int[] getHardCodeProxyConfig(String codeStr) {
        HardCodeProxyItem item = mHardCodeProxyItems.get(codeStr);
        if (item != null) {
            // Fixed order for callers: index 0 is the switch, 1 the time value, 2 the client IP;
            // the short switch widens to int.
            return new int[] {item.proxySwitch,item.proxyTs,item.clientIp};
        }
        return null;
    }

    @Override
    public ArrayList<InetSocketAddress> getHardCodeProxyList(String codeStr) {
        return null;
    }

    /**
     * Stored per operator code in mHardCodeProxyItems and serialized with the parent object, which
     * is why it must be Serializable.
     */
    public static class HardCodeProxyItem implements Serializable{
        public short version;                          //Lbs下发的代理列表版本号
        public LinkedHashMap<Integer,Short> ipPorts;   //Lbs下发的代理列表
        public short proxySwitch;                      //Lbs下发是否使用硬编码的开关
        /**
         * Proxy-config time value from the LBS; returned at index 1 of getHardCodeProxyConfig.
         */
        public int proxyTs;
        public int clientIp;       //Lbs分配给客户端的ip

        public HardCodeProxyItem(short version, LinkedHashMap<Integer, Short> ipPorts,
                          short proxySwitch, int proxyTs, int clientIp){
            this.version = version;
            this.ipPorts = ipPorts;
            this.proxySwitch = proxySwitch;
            this.proxyTs = proxyTs;
            this.clientIp = clientIp;
        }
    }

}
