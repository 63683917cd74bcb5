/*
 * Delivers a batch of user info, or a failure code, to the wrapped listener on mHandler's thread.
 * Each call queues one task, and that task checks mImpl at run time.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import java.util.List;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public class OnUserInfoListNotifyCallbackWrapper implements OnUserInfoListNotifyCallback {


    @Nullable
    public OnUserInfoListNotifyCallback mImpl;
    @NonNull
    public Handler mHandler;

    public OnUserInfoListNotifyCallbackWrapper(OnUserInfoListNotifyCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }


    @Override
    public void onNotifyUserInfoList(List<UserInfo> list) {

        // The listener receives the same List object, so the list should stay unchanged until this
        // task has run.
        mHandler.post(() -> {
            OnUserInfoListNotifyCallback impl = mImpl;
            if (impl != null) {
                impl.onNotifyUserInfoList(list);
            }
        });

    }

    @Override
    public void onFailed(int reason) {

        mHandler.post(() -> {
            // A local copy keeps the check and the call on one value.
            OnUserInfoListNotifyCallback impl = mImpl;
            if (impl != null) {
                impl.onFailed(reason);
            }
        });
    }
}
