/*
 * Moves the success or failure of setting a priority uid list onto the handler's thread. Each
 * result posts one task, which calls the wrapped callback only if it is still set when the task
 * runs.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;

public class OnSetPriorityUidListCallbackWrapper implements OnSetPriorityUidListCallback {


    /**
     * May be null from the start; every posted task then finishes without doing anything.
     */
    @Nullable
    public OnSetPriorityUidListCallback mImpl;
    @NonNull
    public Handler mHandler;

    public OnSetPriorityUidListCallbackWrapper(OnSetPriorityUidListCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }


    @Override
    public void onSuccess() {
        mHandler.post(() -> {
            OnSetPriorityUidListCallback impl = mImpl;
            if (impl != null) {
                impl.onSuccess();
            }
        });
    }

    @Override
    public void onFailed(int reason) {

        mHandler.post(() -> {
            OnSetPriorityUidListCallback impl = mImpl;
            if (impl != null) {
                impl.onFailed(reason);
            }
        });
    }
}
