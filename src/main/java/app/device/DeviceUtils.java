/*
 * Reports two device traits: an upper-case country code and whether the device reaches a requested
 * performance level. The country code comes from the first non-empty source among the network ISO,
 * the SIM ISO and the configured locale. isHighPerformance fills memoryMb once and shares that
 * value with CPUFeatures through its loaded flag and memoryMb field. It then combines core count,
 * CPU frequency and memory according to the level.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralbevan.mobile.util.CPUFeatures;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import sg.bigo.opensdk.utils.Log;

public class DeviceUtils {
    /**
     * Read once when the class initializes and never refreshed. A negative frequency from
     * CPUFeatures passes every frequency test below.
     */
    public static int cpuCount = CPUFeatures.getCoreCount();
    public static int cpuFrequency = CPUFeatures.getMaxCpuFreq();
    /**
     * -1 until isHighPerformance first runs. After that it holds the memory size in MB, or 0 when
     * /proc/meminfo yielded no MemTotal line.
     */
    public static int memoryMb = -1;

    /**
     * Each source is used only if it is non-empty. Example: network ISO "" and SIM ISO "gb" give
     * "GB". With a null context both telephony steps are skipped, and the locale step falls back
     * to Locale.US.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null){
                String networkCountryCodeISO = telephonyManager.getNetworkCountryIso();
                if (!TextUtils.isEmpty(networkCountryCodeISO)) {
                    countryCode = networkCountryCodeISO.toUpperCase();
                }
            }
        }
        Log.d("DeviceUtils", "network,countryCode="+countryCode);

        if (!TextUtils.isEmpty(countryCode)){
            return countryCode.toUpperCase();
        }
        // Cleared so the SIM step is judged only on its own result.
        countryCode = null;
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null){
                String simCountryCodeISO = telephonyManager.getSimCountryIso();
                if (!TextUtils.isEmpty(simCountryCodeISO)) {
                    countryCode = simCountryCodeISO;
                }
            }
        }
        Log.d("DeviceUtils", "sim,countryCode="+countryCode);
        if (!TextUtils.isEmpty(countryCode)){
            return countryCode.toUpperCase();
        }
        // Kept as the answer when the context, the resources or the locale is missing.
        String countryCodeTemp = Locale.US.getCountry();
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                Locale locale = configuration.locale;
                if (locale != null) {
                    countryCodeTemp = locale.getCountry();
                }
            }
        }
        countryCode = countryCodeTemp;
        Log.d("DeviceUtils", "system,countryCode="+countryCode);
        if (!TextUtils.isEmpty(countryCode)){
            return countryCode.toUpperCase();
        }
        // Reached only when the locale's country is empty, so the empty string is returned as is.
        return countryCode;
    }

    /**
     * 综合判断给定设备是否为高端机
     *
     * @param context  上下文
     * @param level 0、1 只看 CPU 频率，2 看核数与频率，3 另需内存大于 1536MB，其他值直接返回 true
     * @return true表示达到给定水平
     */
    public static boolean isHighPerformance(Context context, int level) {
        // Runs at most once per process. If CPUFeatures already holds a value it is reused.
        // Otherwise the value is computed, stored in CPUFeatures and flagged as loaded, so both
        // classes share it. The context must be non-null on this first path when the SDK is
        // JELLY_BEAN or later.
        if (memoryMb == -1) {
            if (CPUFeatures.loaded) {
                memoryMb = CPUFeatures.memoryMb;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                    // totalMem is in bytes, so dividing twice by 1024 gives MB. For example
                    // 3221225472 bytes gives 3072.
                    CPUFeatures.memoryMb = (int) (memoryInfo.totalMem / 1024L / 1024L);
                } else {
                    // 旧系统从 /proc/meminfo 读取 MemTotal（单位 kB）
                    try {
                        FileInputStream stream = new FileInputStream("/proc/meminfo");
                        try {
                            int memTotalKb = -1;
                            byte[] buffer = new byte[1024];
                            try {
                                // A single read of at most 1024 bytes; a MemTotal line beyond them
                                // is not found.
                                int length = stream.read(buffer);
                                // At the buffer start and after each newline, compares the
                                // following bytes with "MemTotal". When all eight match (offset
                                // 7), it parses the number after them and leaves both loops.
                                search:
                                for (int i = 0; i < length; i++) {
                                    if (buffer[i] == '\n' || i == 0) {
                                        if (buffer[i] == '\n') {
                                            i++;
                                        }
                                        for (int j = i; j < length; j++) {
                                            int offset = j - i;
                                            if (buffer[j] != "MemTotal".charAt(offset)) {
                                                break;
                                            }
                                            if (offset == 7) {
                                                memTotalKb = CPUFeatures.parseIntFromBytes(buffer, j);
                                                break search;
                                            }
                                        }
                                    }
                                }
                            } catch (IOException | NumberFormatException e) {
                                // 读取失败时按 -1 处理
                            }
                            // kB to MB by integer division. The -1 left when no line matched gives
                            // 0, which fails the memory test below.
                            CPUFeatures.memoryMb = memTotalKb / 1024;
                        } finally {
                            stream.close();
                        }
                    } catch (IOException e) {
                        // 无法读取时保留原值
                    }
                }
                // Set even when reading failed, so the read is not retried and memoryMb keeps what
                // was stored.
                CPUFeatures.loaded = true;
                memoryMb = CPUFeatures.memoryMb;
            }
        }

        boolean isFrequencyHigh = false;
        // High when the frequency is at least 1000000 or is negative (unknown).
        if ((cpuFrequency < 1000000 && cpuFrequency >= 0)) {
            isFrequencyHigh = false;
        } else {
            isFrequencyHigh = true;
        }

        boolean isCoreHigh = false;
        // Example: 4 cores at 1400000 fail, because 3+ cores need 1500000 and 6+ cores need
        // 1200000. 8 cores at 1400000 pass.
        if (((cpuCount >= 3 && (cpuFrequency >= 1500000 || cpuFrequency < 0)) || (cpuCount >= 6 && (cpuFrequency >= 1200000 || cpuFrequency < 0)))) {
            isCoreHigh = true;
        } else {
            isCoreHigh = false;
        }

        boolean isHighPerformance = false;
        // Memory must be strictly above 1536, so exactly 1536 MB fails level 3.
        if (isCoreHigh && memoryMb > 1536) {
            isHighPerformance = true;
        } else {
            isHighPerformance = false;
        }
        // Starts true so levels outside 0 to 3 pass without any test.
        boolean isHigh = true;
        switch (level) {
            case 0:
            case 1:
                isHigh = isFrequencyHigh;
                break;
            case 2:
                isHigh = isCoreHigh;
                break;
            case 3:
                isHigh = isHighPerformance;
                break;
            default:
                break;
        }
        return isHigh;
    }
}
