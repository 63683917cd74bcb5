/*
 * Keeps a registry that maps each tag to one shared FPSPrinter, created the first time the tag is
 * requested. The registry can then dump every printer's last rate as text in one of two formats.
 * All access to the map goes through sFpsListLock, so lookups and dumps from different threads do
 * not race on the HashMap.
 */
package com.ralbevan.mobile.videosdk.utils;

import android.util.Log;

import java.util.HashMap;

public class FPSPrinterFactory {

    public static final Object sFpsListLock = new Object();
    public static final HashMap<String, FPSPrinter> sFpsLists = new HashMap<>();
    /**
     * Tag strings for callers to pass to getFpsPrinterByTag.
     */
    public static final String RENDER_TAG = "ren";
    public static final String PREVIEW_TAG = "pre";
    public static final String ENCODE_TAG = "enc";


    public static FPSPrinter getFpsPrinterByTag(String tag) {
        synchronized (sFpsListLock) {
            FPSPrinter fpsPrinter = sFpsLists.get(tag);
            // A tag seen for the first time gets a new printer, and later calls with the same tag
            // return that same instance.
            if (fpsPrinter == null) {
                fpsPrinter = new FPSPrinter(tag);
                sFpsLists.put(tag, fpsPrinter);
            }
            return fpsPrinter;
        }
    }

    public static String getSerializeFpsInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        synchronized (sFpsListLock) {
            // Iteration follows HashMap order, so the order of the lines in the output is not
            // fixed.
            for (String key : sFpsLists.keySet()) {
                Log.e("AdbServerThread", ":"+key);
                FPSPrinter fpsPrinter = sFpsLists.get(key);
                fpsPrinter.serialize(stringBuilder);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Same dump as above in the single-line tag=value format, without the per-key log.
     */
    public static String getSerializeFpsInfo2() {
        StringBuilder stringBuilder = new StringBuilder();
        synchronized (sFpsListLock) {
            for (String key : sFpsLists.keySet()) {
                FPSPrinter fpsPrinter = sFpsLists.get(key);
                fpsPrinter.serialize2(stringBuilder);
            }
        }
        return stringBuilder.toString();
    }
}
