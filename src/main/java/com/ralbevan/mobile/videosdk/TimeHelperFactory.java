/*
 * Keeps one TimeHelper per tag in a static map, creating each one on its first request, and joins
 * every helper's last published window into one string. Both the lookup and the walk over the map
 * hold sTimeListLock, so a helper cannot be added while the map is being iterated.
 */
package com.ralbevan.mobile.videosdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class TimeHelperFactory {

    public static final HashMap<String, TimeHelper> sTimeLists = new HashMap<>();
    public static final Object sTimeListLock = new Object();

    public static TimeHelper getTimerByTag(String tag) {
        TimeHelper timeHelper;
        synchronized (sTimeListLock) {
            timeHelper = sTimeLists.get(tag);
            if (timeHelper == null) {
                timeHelper = new TimeHelper(tag);
                sTimeLists.put(tag, timeHelper);
            }
        }
        return timeHelper;

    }

    public static String getSerializeTimeInfo() {
        StringBuilder timeInfo = new StringBuilder();

        synchronized (sTimeListLock) {
            Set<String> tags = sTimeLists.keySet();
            for (String s : tags) {
                Log.e("AdbServerThread", ":" + s);
                TimeHelper timeHelper = sTimeLists.get(s);
                timeHelper.serialize(timeInfo);
            }
        }
        return timeInfo.toString();
    }

}
