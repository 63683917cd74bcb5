/*
 * Measures how long a repeated section takes between before() and after(), in uptime milliseconds.
 * Each time a window of at least TEST_DURATION ms has passed, after() computes the window's
 * average and peak costs, publishes them through update(), logs them and starts a new window.
 * serialize() reads only the save* copies, which update() writes under the same saveLock.
 */
package com.ralbevan.mobile.videosdk;

import android.os.SystemClock;

import app.log2.Logger;

public class TimeHelper {

    public static final int TEST_DURATION = 2000;
    public static final String TAG = "imofps";

    public long startTime = 0;
    public long totalCost = 0;
    public long totalFrame = 0;
    public long maxTime = 0;
    public long max2Time = 0;
    public float avgCost = 0;
    public String TimeTag;

    public final Object saveLock = new Object();
    public float saveAvgCost = 0;
    public long saveMaxTime = 0;
    public long saveMax2Time = 0;

    public TimeHelper(String tag) {
        TimeTag = tag;
    }

    public volatile long beforeTime = 0;

    public void before() {
        beforeTime = SystemClock.uptimeMillis();
    }

    public void after() {
        long time = SystemClock.uptimeMillis();
        long cost = time - beforeTime;
        // maxTime is replaced only by a larger cost, and the displaced value moves into max2Time,
        // so max2Time changes only when a new peak arrives.
        if (cost > maxTime) {
            max2Time = maxTime;
            maxTime = cost;
        }
        totalCost += cost;
        totalFrame++;
        // A startTime of 0 marks a fresh window: the first frame starts it, and that frame's cost
        // is still counted in totalCost and totalFrame.
        if (startTime == 0) {
            startTime = time;
        } else {
            if (time - startTime >= TEST_DURATION) {
                // For example, 120 frames totalling 1980 ms give avgCost 16.5; totalFrame is at
                // least 2 here, so there is no division by zero.
                avgCost = totalCost * 1.0F / totalFrame;
                update();
                Logger.logError(TAG, String.format("[" + TimeTag + "] avg %f max %d %d ", avgCost, maxTime, max2Time));
                totalCost = 0;
                totalFrame = 0;
                startTime = 0;
                max2Time = 0;
                maxTime = 0;
            }
        }

        beforeTime = 0;

    }

    public void serialize(StringBuilder out) {
        synchronized (saveLock) {
            // Reads the save* copies published by update(), so the output reflects the last
            // completed window.
            out.append(String.format("[" + TimeTag + "] avg %f max %d %d \n", saveAvgCost, saveMaxTime, saveMax2Time));
        }
    }

    public void update() {
        synchronized (saveLock) {
            saveAvgCost = avgCost;
            saveMaxTime = maxTime;
            saveMax2Time = max2Time;
        }
    }
}
