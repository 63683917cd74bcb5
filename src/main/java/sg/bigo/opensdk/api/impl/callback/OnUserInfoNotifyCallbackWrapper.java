/*
 * Posts each single user-info notification or failure code to mHandler. When that task runs, it
 * passes the value to the wrapped listener if one is still set.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public class OnUserInfoNotifyCallbackWrapper implements OnUserInfoNotifyCallback {


    /**
     * Read on the handler thread when the task runs, not at the time the result was posted.
     */
    @Nullable
    public OnUserInfoNotifyCallback mImpl;
    @NonNull
    public Handler mHandler;

    public OnUserInfoNotifyCallbackWrapper(OnUserInfoNotifyCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }


    @Override
    public void onNotifyUserInfo(UserInfo userInfo) {
        mHandler.post(() -> {
            OnUserInfoNotifyCallback impl = mImpl;
            if (impl != null) {
                impl.onNotifyUserInfo(userInfo);
            }
        });
    }

    @Override
    public void onFailed(int reason) {
        // Tasks run in the order they were posted, so failures and notifications keep their
        // sequence.
        mHandler.post(() -> {
            OnUserInfoNotifyCallback impl = mImpl;
            if (impl != null) {
                impl.onFailed(reason);
            }
        });
    }
}
