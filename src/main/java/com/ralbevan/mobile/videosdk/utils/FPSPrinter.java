/*
 * Measures the frame rate of one named stream. Each call to printFps counts a frame, and once more
 * than two seconds have passed it stores and logs the average, then starts a new window. The
 * serialize methods append the last stored rate, which stays 0 until the first window completes.
 */
package com.ralbevan.mobile.videosdk.utils;

import android.os.SystemClock;

import app.log2.Logger;

public class FPSPrinter {

    public static final long LOG_MS_INTERVAL = 2000;
    public int mPreviewFps = 0;
    public long mPrePreviewTS = 0;
    public long mTotalPreviewTS = 0;
    public long mPreviewFrameCount = 0;
    public static final String TAG = "FPSPrinter";
    public boolean mStartPreview = false;
    public String FpsTag;

    public FPSPrinter(String tag) {
        this.FpsTag = tag;
    }

    public void printFps() {
        // The first call only opens the window and counts itself as frame 1.
        if (!mStartPreview) {
            mStartPreview = true;
            mPreviewFrameCount = 1;
            mPrePreviewTS = SystemClock.elapsedRealtime();
        } else {
            mPreviewFrameCount++;
            long now = SystemClock.elapsedRealtime();
            mTotalPreviewTS = now - mPrePreviewTS;

            if (mTotalPreviewTS > LOG_MS_INTERVAL) {
                // Integer frames per second over the window; for example, 61 frames in 2034 ms
                // gives 61000 / 2034 = 29.
                mPreviewFps = (int) ((mPreviewFrameCount * 1000) / mTotalPreviewTS);
                mPrePreviewTS = now;
                // The count restarts at 0, not 1, so the frame that closes a window is not counted
                // in the next one.
                mPreviewFrameCount = 0;
                Logger.logError(TAG, String.format("[" + FpsTag + "] %d ", mPreviewFps));
            }
        }
    }

    public void serialize(StringBuilder sb) {
        sb.append(String.format("[" + FpsTag + "] %d \n",  mPreviewFps));
    }

    public void serialize2(StringBuilder sb) {
        sb.append(String.format(" " + FpsTag + "=%d ",  mPreviewFps));
    }
}
