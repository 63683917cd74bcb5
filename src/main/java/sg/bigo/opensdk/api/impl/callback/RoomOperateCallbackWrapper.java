/*
 * Hands a room operation's success or failure code to the wrapped callback on mHandler's thread
 * instead of the caller's thread.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;

public class RoomOperateCallbackWrapper implements RoomOperateCallback {


    @Nullable
    public RoomOperateCallback mImpl;
    @NonNull
    public Handler mHandler;

    /**
     * impl may be null, but the handler must not be.
     */
    public RoomOperateCallbackWrapper(RoomOperateCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }

    @Override
    public void onSuccess() {
        mHandler.post(() -> {
            // Checked when the task runs, so setting mImpl to null after posting suppresses the
            // pending result.
            RoomOperateCallback impl = mImpl;
            if (impl != null) {
                impl.onSuccess();
            }
        });
    }

    @Override
    public void onFailed(int reason) {
        mHandler.post(() -> {
            RoomOperateCallback impl = mImpl;
            if (impl != null) {
                impl.onFailed(reason);
            }
        });
    }
}
