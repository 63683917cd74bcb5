/*
 * Static helpers for classifying the current network, formatting IPv4 addresses and bytes,
 * hashing, and keeping a clock. The static block fills the mobile subtype sets that getNetworkType
 * checks. It also captures a wall-clock and elapsed-time pair that getCurrentTimeMillis and
 * getElapsedSinceBase build on. getNetworkLabel combines getNetworkType with getNetworkOperator2.
 * The connectivity lookups catch exceptions and fall back to a default answer instead of throwing.
 */
package app.device;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import sg.bigo.opensdk.NetType;
import sg.bigo.opensdk.utils.Log;

public class NetworkUtils {
    /**
     * Also holds LTE and IWLAN, so getNetworkType reports 3 for them, while getNetType gives LTE
     * its own 4G value.
     */
    public static final HashSet<Integer> types3G = new HashSet<>();
    public static final HashSet<Integer> types2G;
    public static final Long startTimeMillis;
    public static final Long baseElapsedMillis;

    static {
        types2G = new HashSet<>();
        types2G.add(TelephonyManager.NETWORK_TYPE_1xRTT);
        types2G.add(TelephonyManager.NETWORK_TYPE_CDMA);
        types2G.add(TelephonyManager.NETWORK_TYPE_EDGE);
        types2G.add(TelephonyManager.NETWORK_TYPE_GSM);
        types2G.add(TelephonyManager.NETWORK_TYPE_GPRS);
        types2G.add(TelephonyManager.NETWORK_TYPE_IDEN);

        types3G.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
        types3G.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
        types3G.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
        types3G.add(TelephonyManager.NETWORK_TYPE_HSDPA);
        types3G.add(TelephonyManager.NETWORK_TYPE_HSPA);
        types3G.add(TelephonyManager.NETWORK_TYPE_HSPAP);
        types3G.add(TelephonyManager.NETWORK_TYPE_HSUPA);
        types3G.add(TelephonyManager.NETWORK_TYPE_LTE);
        types3G.add(TelephonyManager.NETWORK_TYPE_EHRPD);
        types3G.add(TelephonyManager.NETWORK_TYPE_TD_SCDMA);
        types3G.add(TelephonyManager.NETWORK_TYPE_IWLAN);
        types3G.add(19); // NETWORK_TYPE_LTE_CA
        types3G.add(TelephonyManager.NETWORK_TYPE_UMTS);

        // Both instants are taken together in class initialization, so any later elapsed
        // difference can be added to this wall-clock time.
        startTimeMillis = System.currentTimeMillis();
        baseElapsedMillis = SystemClock.elapsedRealtime();
    }


    /**
     * Little-endian: the first byte is the lowest. Example: {0x78, 0x56, 0x34, 0x12} gives
     * 0x12345678. The array needs at least four bytes.
     */
    public static int bytesToInt(byte[] bArr) {
        return ((bArr[0] & 255) | ((bArr[1] & 255) << 8) | ((bArr[2] & 255) << 16) | ((bArr[3] & 255) << 24));
    }

    public static String bytesToIp(byte[] data) {
        StringBuffer buf = new StringBuffer();
        // Only arrays of at least four bytes are formatted, using the first four; an array of
        // fewer bytes yields an empty string.
        if (data.length >= 4) {
            for (int i = 0; i <= 3; i++) {
                buf.append(data[i] & 255);
                if (i < 3) {
                    buf.append(".");
                }
            }
        }
        return buf.toString();
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >>> 8) & 0xFF) + "." +
                ((i >>> 16) & 0xFF) + "." +
                (i >>> 24 & 0xFF);
    }

    /**
     * A network that is still connecting counts. From LOLLIPOP on, any network in getAllNetworks
     * qualifies. Older systems check mobile, then Wi-Fi, then the active network.
     */
    public static boolean hasConnectedNetwork(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final Network[] networks = conn.getAllNetworks();
                if (networks != null) {
                    for (final Network network : networks) {
                        final NetworkInfo networkInfo = conn.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                            return true;
                        }
                    }
                }
            } catch (final Exception e) {
                Log.w("u", "get allNetworks network info failed", e);
            }
            // Also reached after an exception while listing networks, which is logged and treated
            // as no connection.
            return false;
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo info = null;
            try {
                info = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            } catch (Exception e) {
                Log.w("u", "get mobile network info failed", e);
            }
            if (info != null && info.isConnectedOrConnecting())
                return true;
            info = null;
            try {
                info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } catch (Exception e) {
                Log.w("u", "get wifi network info failed", e);
            }
            if (info != null && info.isConnectedOrConnecting())
                return true;
            try {
                info = conn.getActiveNetworkInfo();
            } catch (Exception e) {
                Log.w("u", "get active network info failed", e);
            }
            if (info != null && info.isConnectedOrConnecting())
                return true;
            return false;
        }
    }


    /**
     * Stricter than hasConnectedNetwork: it requires isConnected, so a connecting network does not
     * count. It uses the per-type lookups on every SDK version.
     */
    public static boolean isNetworkConnected(Context context) {
        @SuppressWarnings("deprecation")
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null)
            return false;
        NetworkInfo info = null;
        try {
            info = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        } catch (Exception e) {
            Log.w("u", "get mobile network info failed", e);
        }
        if (info != null && info.isConnected())
            return true;
        info = null;
        try {
            info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
            Log.w("u", "get wifi network info failed", e);
        }
        if (info != null && info.isConnected())
            return true;
        try {
            info = conn.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.w("u", "get active network info failed", e);
        }
        if (info != null && info.isConnected())
            return true;
        return false;
    }

    /**
     * 返回 1 表示 WIFI，2 表示 2G，3 表示 types3G 中的移动网络，其余情况返回 5
     *
     * @param context
     * @return
     */

    public static int getNetworkType(Context context) {
        // Stays 5 when there is no connectivity manager, no active network, a lookup failure, an
        // active type other than Wi-Fi or mobile, or a mobile subtype in neither set.
        int networkType = 5;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return networkType;
        }
        NetworkInfo activeNetworkInfo = null;
        try {
            activeNetworkInfo = conn.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.w("u", "get active network info failed", e);
        }
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = activeNetworkInfo.getSubtype();
                // A subtype in neither set, such as 20, also yields 5.
                if (types2G.contains(subType)) {
                    networkType = 2;
                } else if (types3G.contains(subType)) {
                    networkType = 3;
                } else {
                    networkType = 5;
                }
            }
        }
        return networkType;
    }

    /**
     * Finer than getNetworkType: LTE maps to 4G, and 20 maps to 5G. Any other unlisted mobile
     * subtype maps to 4G. Unavailable is returned for a missing manager, no active network, an
     * active type other than Wi-Fi or mobile, or any exception.
     */
    public static Short getNetType(Context context) {
        Short netType = NetType.Unavailable.getType();
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn == null) {
                return netType;
            }

            NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
            if (activeNetworkInfo == null){
                return netType;
            }
            int type = activeNetworkInfo.getType();
            switch (type){
                case ConnectivityManager.TYPE_WIFI:
                    netType = NetType.Wifi.getType();
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    int subType = activeNetworkInfo.getSubtype();
                    switch (subType){
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = NetType._2G.getType();
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            netType = NetType._3G.getType();
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = NetType._4G.getType();
                            break;
                        default:
                            if (subType == 20 /*TelephonyManager.NETWORK_TYPE_NR*/) {
                                netType = NetType._5G.getType();
                            } else {
                                netType = NetType._4G.getType();
                            }
                            break;
                    }
                    break;
                default:
                    return netType;
            }
        } catch (final Exception e) {
            Log.w("u", "get active network info failed", e);
        }

        return netType;
    }

    public static String getNetworkOperator2(final Context context) {
        String networkOperator = "";
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony manager throws NullPointerException here, which is caught, so
            // the method returns "".
            networkOperator = telephonyManager.getNetworkOperator();
        } catch (final Exception e) {
            Log.w("u", "get network operator failed", e);
        }
        return networkOperator;
    }

    /**
     * The device time zone's current offset from UTC in whole hours.
     */
    public static int getTimezoneOffsetHours() {
        // Integer division truncates toward zero: +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
        // Passing the current time makes the offset include daylight saving in effect now.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /**
     * Names the network the device is on, as the key of data kept per network: "wifi" for Wi-Fi,
     * otherwise the network type and the operator code.
     */
    public static String getNetworkLabel(Context context) {
        int type = getNetworkType(context);
        if (type == 1) {
            return "wifi";
        }
        // Example: subtype type 3 with operator "12345" gives "mobile3_12345". An unknown type
        // with no operator gives "mobile5_".
        return "mobile" + type + "_" + getNetworkOperator2(context);
    }

    /**
     * Up to count items, taken list by list in the order given and in random order within each
     * list; with distinct, an item equal to one already taken is skipped. Null lists give nothing.
     */
    public static List pickRandomItems(List[] lists, int count, boolean distinct) {
        // A count of 0 or less returns an empty list, because the size check runs before the first
        // add. Each list is copied before shuffling, so the caller's lists keep their order. The
        // distinct test uses equals on the items gathered so far.
        ArrayList result = new ArrayList();
        if (lists == null) {
            return result;
        }
        for (List list : lists) {
            if (list == null) {
                continue;
            }
            ArrayList shuffled = new ArrayList(list);
            Collections.shuffle(shuffled);
            for (Object item : shuffled) {
                if (result.size() >= count) {
                    return result;
                }
                if (distinct && result.contains(item)) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * A protocol uri as its message number and its service byte, e.g. 0x768f gives "118|143".
     */
    public static String formatIdPair(int uri) {
        // Bits above the low 16 stay in the first part: 0x12345 gives "291|69".
        return (uri >>> 8) + "|" + (uri & 0xFF);
    }

    /**
     * The buffer's bytes up to its limit in hex, for logs; the buffer's position is not moved.
     */
    public static String bufferToString(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.limit(); i++) {
            // An absolute get from index 0, so bytes before the position are included too. A limit
            // of 0 gives "".
            sb.append(String.format("%02x", buffer.get(i) & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The MD5 digest of the string's UTF-8 bytes in lower-case hex; "" if MD5 is unavailable.
     */
    public static String md5Hex(String str) {
        try {
            // Always 32 hex characters on success. Any exception, including a null str, is logged
            // and gives "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w("u", "md5 failed", e);
            return "";
        }
    }

    public static Long getCurrentTimeMillis() {
        // Adds the elapsed time since class initialization to the wall time captured then, so
        // later wall-clock changes do not move it. Example: captured at 1000000 with base 500, and
        // elapsed now 2500, gives 1002000.
        return startTimeMillis + SystemClock.elapsedRealtime() - baseElapsedMillis;
    }

    public static Long getElapsedSinceBase() {
        return SystemClock.elapsedRealtime() - baseElapsedMillis;
    }

    /**
     * Only the process whose name equals the package name is examined. It counts as background for
     * any importance other than FOREGROUND, such as VISIBLE. A null process list or no matching
     * process gives false.
     */
    public static Boolean isAppInBackground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (final RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)) {
                return appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
