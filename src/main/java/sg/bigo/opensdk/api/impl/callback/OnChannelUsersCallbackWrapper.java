/*
 * Forwards paged channel-user results or a failure code to the wrapped callback. Each result is
 * posted to mHandler, so delivery happens later on the handler's thread.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import java.util.List;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;

public class OnChannelUsersCallbackWrapper implements OnChannelUsersCallback {


    /**
     * May be null, in which case posted results go nowhere.
     */
    @Nullable
    public OnChannelUsersCallback mImpl;
    @NonNull
    public Handler mHandler;

    public OnChannelUsersCallbackWrapper(OnChannelUsersCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }


    @Override
    public void onSuccess(int offset, int total, List<Long> uids) {

        // Only the list reference is captured, so the caller must not change uids before this task
        // runs.
        mHandler.post(() -> {
            OnChannelUsersCallback impl = mImpl;
            if (impl != null) {
                impl.onSuccess(offset, total, uids);
            }
        });

    }

    @Override
    public void onFailed(int reason) {

        mHandler.post(() -> {
            OnChannelUsersCallback impl = mImpl;
            if (impl != null) {
                impl.onFailed(reason);
            }
        });

    }
}
