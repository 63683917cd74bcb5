/*
 * Probes the device CPU: a core count from the cpuN entries under /sys/devices/system/cpu, and the
 * highest maximum frequency across each core's cpuinfo_max_freq file. The core count is cached
 * once a positive value is found, and the frequency is returned from the cache only when it is
 * positive, so later calls skip the file system. A failed probe is not cached and is retried on
 * the next call. Architecture and VFP support come from native methods instead.
 */
package com.ralbevan.mobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import app.log2.Logger;

public class CPUFeatures {
    /**
     * Cache for getCoreCount; 0 means no count has been found yet.
     */
    public static int coreCount = 0;
    public static boolean loaded = false;
    public static int memoryMb = 0;
    public static int cachedArchitecture = -1;
    /**
     * Cache for getMaxCpuFreq; it starts at -1 and is returned directly only once it is positive.
     */
    public static int maxFreqCache = -1;

    public static native boolean isVFPSupported();

    public static native int getCpuArchitecture();

    public static int getCoreCount() {
        if (coreCount > 0) {
            return coreCount;
        } else {
            // Returned when the listing throws and nothing is cached.
            int cores = 1;

            try {
                class CpuCoreFilter implements FileFilter {
                    CpuCoreFilter() {
                    }

                    public boolean accept(File pathname) {
                        // The whole name must be "cpu" plus digits, so cpu0 and cpu12 match but
                        // cpufreq and cpuidle do not.
                        return Pattern.matches("cpu[0-9]+", pathname.getName()) ? true : false;
                    }
                }

                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new CpuCoreFilter());
                // listFiles returns null for an unreadable directory; the resulting
                // NullPointerException lands in the catch below.
                cores = files.length;
                // An empty listing leaves the cache alone but still returns 0, because cores was
                // overwritten by files.length.
                if (cores > 0) {
                    coreCount = cores;
                }
            } catch (Exception e) {
                Logger.logWarnWithThrowable("yy-media", "fail to read cpu core", e);
                // On failure a cached count wins; otherwise the fallback of 1 is returned.
                if (coreCount > 0) {
                    return coreCount;
                }
            }

            return cores;
        }
    }

    /**
     * Scans from start until a newline byte or the array end, and parses the first run of digits
     * as a decimal int; if no digit comes first it returns -1. For example, the bytes of "MHz:
     * 1800\n" from index 0 give 1800.
     */
    public static int parseIntFromBytes(byte[] arr, int start) {
        int idx;
        for (idx = start; idx < arr.length && arr[idx] != 10; ++idx) {
            if (Character.isDigit(arr[idx])) {
                int end;
                for (end = idx + 1; end < arr.length && Character.isDigit(arr[end]); ++end) {
                }

                return Integer.parseInt(new String(arr, 0, idx, end - idx));
            }
        }

        return -1;
    }

    public static int getMaxCpuFreq() {
        if (maxFreqCache > 0) {
            return maxFreqCache;
        } else {
            int result = -1;
            // Every core is read because cores can differ; limits of 1800000 and 2400000 give
            // 2400000.
            int coreCount = getCoreCount();
            int i;
            if (coreCount > 0) {
                for (i = 0; i < coreCount; ++i) {
                    String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                    int freqLimit = readMaxFreqFile(path);
                    if (freqLimit > result) {
                        result = freqLimit;
                    }
                }
            } else {
                // Reached when getCoreCount returns 0, in which case only cpu0 is read.
                result = readMaxFreqFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            }

            // If every read failed, result stays -1, which is not cached, so the next call probes
            // again.
            if (result > maxFreqCache) {
                maxFreqCache = result;
            }

            return maxFreqCache;
        }
    }

    /**
     * Returns the file's first line as an int, or -1 when the file can't be read, has no line, or
     * holds anything but an optional sign and digits.
     */
    public static int readMaxFreqFile(String fullPath) {
        BufferedReader bufferedReader = null;
        String value = "";

        try {
            bufferedReader = new BufferedReader(new FileReader(fullPath));
            value = bufferedReader.readLine();
        } catch (IOException e) {
            Logger.logWarnWithThrowable("yy-media", "fail to read max freq", e);
        } finally {
            // Closing in finally releases the reader even when readLine throws.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ignored) {
                ;
            }

        }

        int freq = -1;
        // The pattern rejects text such as "1.8GHz" before parsing; a number too large for int
        // still fails in parseInt and ends as -1.
        if (value != null && Pattern.compile("^[-\\+]?[\\d]*$").matcher(value).matches()) {
            try {
                freq = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.logWarnWithThrowable("yy-media", "fail to parse max freq", e);
            }
        }

        return freq;
    }
}
