/*
 * Base callback for one LBS request that measures round-trip time: markStart records a monotonic
 * start, and each response is handed to the media handler thread. There the elapsed time is
 * computed before the subclass's onRes runs.
 */
package app.rtc.lbs;

import android.os.SystemClock;
import android.util.Log;

import app.device.SdkHandlers;
import app.protocol.RequestCallback;
import app.config.protocol.CommonRes;

public abstract class BaseLbsOperation<T extends CommonRes> extends RequestCallback<T> {
    /**
     * Start at {@link SystemClock#elapsedRealtime()} in milliseconds.
     */
    public long mStartTime;
    /**
     * Stays -1 until a response has been handled on the media handler thread.
     */
    public long mElapsedTime = -1;

    public abstract void onRes(T res);

    @Override
    public void onResponse(final T res) {
        SdkHandlers.getMediaHandler().post(() -> {
            mElapsedTime = currentTime() - mStartTime;
            Log.e("BaseLbsOperationEx", "onResponse: " + res);
            onRes(res);
        });
    }

    @Override
    public void onTimeout() {

    }

    public void markStart() {
        mStartTime = currentTime();
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }

    private long currentTime() {
        return SystemClock.elapsedRealtime();
    }
}
