/*
 * Produces a per-install device identifier once per process and caches it in a static field.
 * getDeviceId first checks that field, then the value saved in private shared preferences, and
 * only when both are empty builds a new id with NetworkUtils.md5Hex. It then writes the new id
 * back so that later processes reuse it. Preference access goes through AppContext.context rather
 * than the caller's context; when that is null nothing is read or saved, and the id lasts only for
 * the process. The method is annotated for worker threads and is synchronized, so a second
 * first-time caller waits and then sees the cached value.
 */
package app.device2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import java.util.UUID;

import app.log.AppLogFacade;
import app.log.XlogFacade;
import app.device.NetworkUtils;
import app.sdk.core.env.context.AppContext;

public class DeviceIdUtils {

    /**
     * Cached result; because it is public, a non-empty value assigned from outside is returned as
     * is by getDeviceId, with no generation or persistence.
     */
    public static String deviceId;

    @WorkerThread
    public static synchronized String getDeviceId(Context context) {
        // Without a context nothing can be generated, so the cached value is returned even if it
        // is still null or empty.
        if (context == null) {
            return deviceId;
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdFromSharePreference();
            AppLogFacade.info("DeviceIDUtils", "getDeviceId : " + deviceId);
            if (TextUtils.isEmpty(deviceId)) {
                String androidId = null;
                try {
                    // Any failure reading the Android id leaves androidId null, which sends
                    // generation down the random path below.
                    androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    AppLogFacade.error("DeviceIDUtils", "Get android id with exception");
                }

                String model = Build.MODEL;
                // Stays empty below Jelly Bean, when the activity service is missing, or when the
                // query throws; the empty segment is still joined into the hash input.
                String amMem = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        ActivityManager.MemoryInfo memInfoAm = new ActivityManager.MemoryInfo();
                        try {
                            am.getMemoryInfo(memInfoAm);
                            amMem = memInfoAm.totalMem + "";
                        } catch (Exception e) {
                            AppLogFacade.info("读取MemInfo失败", "failMemAm with " + e.getMessage());
                        }
                    }
                }
                AppLogFacade.info("DeviceIDUtils", "androidId : " + androidId + ", model : " + model + ", amMem : " + amMem);
                // An empty Android id, or one equal to this fixed value ignoring case, takes the
                // random path. Otherwise, for example, id abc, model M, memory 4096 and package p
                // hash the string abc_M_4096_p, so the id repeats on the same device and package.
                if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equalsIgnoreCase(androidId)) {
                    // 使用android id
                    deviceId = NetworkUtils.md5Hex(androidId + "_" + model + "_" + amMem + "_" + context.getPackageName());
                } else {
                    // 生成uuid
                    androidId = UUID.randomUUID().toString().replace("-", "");
                    // A random UUID hex string plus the current time makes this id differ on every
                    // generation, so it only survives through the saved preference; these parts
                    // are joined without separators.
                    deviceId = NetworkUtils.md5Hex(androidId + model + System.currentTimeMillis() + context.getPackageName());
                }
                saveDeviceIdToSharePreference(deviceId);
                XlogFacade.info("DeviceIDUtils", "createDeviceId : " + deviceId);
            }
        }
        return deviceId;
    }

    /**
     * Returns an empty string, not null, when AppContext.context is unset or nothing was stored,
     * and getDeviceId treats that as absent.
     */
    private static String getDeviceIdFromSharePreference() {
        String id = "";
        if (AppContext.context != null) {
            SharedPreferences sp = AppContext.context.getSharedPreferences(
                    "xlog_device_sp", Context.MODE_PRIVATE);
            id = sp.getString("key_device_id", "");
        }
        return id;
    }

    private static void saveDeviceIdToSharePreference(String id) {
        // Empty ids are never stored, so a later read cannot return a blank value written here;
        // apply writes asynchronously.
        if (AppContext.context != null && !TextUtils.isEmpty(id)) {
            SharedPreferences sp = AppContext.context.getSharedPreferences(
                    "xlog_device_sp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("key_device_id", id);
            editor.apply();
        }
    }
}
