/*
 * Gathers device and network facts plus small conversions. It builds an IPv4 string from a packed
 * int, a short array from a list, and a numeric network class from the active connection, reads
 * the top CPU frequency and core count from sysfs, and reads and writes whole files. readFileBytes
 * and writeFileBytes share a .bak file, so an interrupted write rolls back to the last complete
 * copy. The mobile subtype sets are filled once when the class loads and are read by
 * getNetworkType.
 */
package app.media.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import app.log2.Logger;

@SuppressLint({"InlinedApi"})
public class SystemUtils {

    public static final HashSet<Integer> subtypes3G = new HashSet<>();
    public static final HashSet<Integer> subtypes2G = new HashSet<>();
    public static final HashSet<Integer> subtypes4G = new HashSet<>();

    // Takes the lowest byte as the first octet, as for an address stored in little-endian order:
    // 0x0100A8C0 gives 192.168.0.1.
    public static String formatIpAddress(int ip) {
        StringBuilder builder = new StringBuilder();
        builder.append(ip & 255);
        builder.append(".");
        builder.append((ip >>> 8) & 255);
        builder.append(".");
        builder.append((ip >>> 16) & 255);
        builder.append(".");
        builder.append((ip >>> 24) & 255);
        return builder.toString();
    }

    // Unboxes each element in iteration order; a null element throws NullPointerException.
    public static short[] toShortArray(List<Short> list) {
        short[] shortArray = new short[list.size()];
        int index = 0;
        for (Short ch : list) {
            shortArray[index] = ch.shortValue();
            index++;
        }
        return shortArray;
    }

    static {
        // Each constant is added only on API levels that define it, checked through
        // Build.VERSION.SDK_INT.
        subtypes2G.add(TelephonyManager.NETWORK_TYPE_GPRS);
        subtypes2G.add(TelephonyManager.NETWORK_TYPE_EDGE);
        subtypes2G.add(TelephonyManager.NETWORK_TYPE_CDMA);
        subtypes2G.add(TelephonyManager.NETWORK_TYPE_1xRTT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            subtypes2G.add(TelephonyManager.NETWORK_TYPE_IDEN);
        }
        subtypes3G.add(TelephonyManager.NETWORK_TYPE_UMTS);
        subtypes3G.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
        subtypes3G.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
        subtypes3G.add(TelephonyManager.NETWORK_TYPE_HSDPA);
        subtypes3G.add(TelephonyManager.NETWORK_TYPE_HSUPA);
        subtypes3G.add(TelephonyManager.NETWORK_TYPE_HSPA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            subtypes3G.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            subtypes4G.add(TelephonyManager.NETWORK_TYPE_LTE);
            subtypes3G.add(TelephonyManager.NETWORK_TYPE_EHRPD);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            subtypes3G.add(TelephonyManager.NETWORK_TYPE_HSPAP);
        }
    }

    // Returns 1 for wifi, and 2 or 3 for subtypes in the 2G or 3G sets. Any other mobile subtype,
    // including LTE, gives 7. The result is 5 when there is no active network, the type is neither
    // wifi nor mobile, or the lookup throws.
    public static int getNetworkType(Context ctx) {
        // 5: no active wifi or mobile network
        int netType = 5;
        NetworkInfo aInfo = null;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An exception here, including one caused by a null ConnectivityManager, is logged and
        // treated as no network.
        try {
            aInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.logInfo("yy-network", "Exception thrown when getActiveNetworkInfo. " + e.getMessage());
        }
        if (aInfo != null) {
            int type = aInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                // wifi
                netType = 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = aInfo.getSubtype();
                if (subtypes2G.contains(subType)) {
                    // 2G
                    netType = 2;
                } else if (subtypes3G.contains(subType)) {
                    // 3G
                    netType = 3;
                } else {
                    Logger.logInfo("PrintUtils", "[getNetworkType]unknown mobile subtype:" + subType + ", consider as 4G.");
                    // 4G
                    netType = 7;
                }
            }
        }
        return netType;
    }

    // Parses the first line of cpu0's cpuinfo_max_freq as an int, giving -1 when the file cannot
    // be read, is empty, or holds anything but an optional sign and digits. A line such as 2016000
    // gives 2016000. An empty line passes the pattern but fails parseInt, so it also gives -1.
    public static int readMaxCpuFreq() {
        String status = "";
        BufferedReader streamReader = null;
        try {
            streamReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            status = streamReader.readLine();
            try {
                streamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException ex3) {
                    ex3.printStackTrace();
                }
            }
            throw th;
        }
        if (status != null && Pattern.compile("^[-\\+]?[\\d]*$").matcher(status).matches()) {
            // More than 32 characters is rejected before parsing. Shorter values too large for an
            // int still end in the NumberFormatException branch.
            if (status.length() > 32) {
                return -1;
            }
            try {
                return Integer.parseInt(status);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // Treats a missing cpu1 directory as a single core; a check that throws also answers true.
    public static boolean isSingleCore() {
        try {
            return !new File("/sys/devices/system/cpu/cpu1").exists();
        } catch (Exception e) {
            return true;
        }
    }

    // Returns the whole file as bytes, or null when it is missing or the read throws. A .bak file
    // is taken as the last complete copy left by writeFileBytes, so it replaces the main file
    // before the read.
    public static byte[] readFileBytes(File file) {
        File backupFile = new File(file.getPath() + ".bak");
        if (backupFile.exists()) {
            file.delete();
            backupFile.renameTo(file);
        }
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            buffer = new byte[((int) file.length())];
            fis.read(buffer);
            try {
                fis.close();
            } catch (IOException e) {
                // A failed close after a successful read still returns the data.
                Logger.logWarnWithThrowable("PrintUtils", "close file " + file.getPath() + " failed", e);
                return buffer;
            }
        } catch (Exception e2) {
            Logger.logErrorWithThrowable("PrintUtils", "read file " + file.getPath() + " failed", e2);
            buffer = null;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e3) {
                    Logger.logWarnWithThrowable("PrintUtils", "close file " + file.getPath() + " failed", e3);
                }
            }
        } catch (Throwable th) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e4) {
                    Logger.logWarnWithThrowable("PrintUtils", "close file " + file.getPath() + " failed", e4);
                }
            }
            throw th;
        }
        return buffer;
    }

    // Writes the bytes over the file, keeping the old copy as file.bak until the write succeeds.
    // If a .bak already exists it is the older complete copy, so the current file is deleted
    // instead of being renamed over it.
    public static void writeFileBytes(File file, byte[] bytes) {
        File backFile = new File(file.getPath() + ".bak");
        if (file.exists()) {
            if (!backFile.exists()) {
                file.renameTo(backFile);
            } else {
                file.delete();
            }
        }
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(bytes);
            outStream.close();
            // The backup is deleted only after close, which marks the new file as the complete
            // copy.
            backFile.delete();
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PrintUtils", "write file " + file.getPath() + " failed", e);
            // The partial file is removed so the next readFileBytes restores from the backup, if
            // there is one.
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
