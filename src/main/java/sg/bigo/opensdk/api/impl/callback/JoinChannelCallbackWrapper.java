/*
 * Relays join-channel outcomes to the wrapped callback on mHandler's thread: success with channel
 * info, a token verify error, or a failure code. Each method only posts a task, and that task
 * reads mImpl when it runs.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.impl.ChannelInfo;

public class JoinChannelCallbackWrapper implements JoinChannelCallback {


    /**
     * Setting this to null drops every result still queued on the handler, because each task
     * checks it again at run time.
     */
    @Nullable
    public JoinChannelCallback mImpl;
    @NonNull
    public Handler mHandler;

    public JoinChannelCallbackWrapper(JoinChannelCallback impl, @NonNull Handler handler) {
        mImpl = impl;
        mHandler = handler;
    }


    @Override
    public void onSuccess(ChannelInfo channelInfo) {
        mHandler.post(() -> {
            // Reading mImpl once into a local means the null check and the call use the same
            // object.
            JoinChannelCallback impl = mImpl;
            if (impl != null) {
                impl.onSuccess(channelInfo);
            }
        });
    }

    @Override
    public void onTokenVerifyError(String token) {
        mHandler.post(() -> {
            JoinChannelCallback impl = mImpl;
            if (impl != null) {
                impl.onTokenVerifyError(token);
            }
        });
    }

    @Override
    public void onFailed(int reason) {
        mHandler.post(() -> {
            JoinChannelCallback impl = mImpl;
            if (impl != null) {
                impl.onFailed(reason);
            }
        });
    }
}
