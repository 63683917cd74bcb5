/*
 * Reports a channel join outcome: channel info on success, the channel name on token rejection,
 * otherwise an error code.
 */
package sg.bigo.opensdk.api.callback;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.impl.ChannelInfo;

/**
 * join channel call back
 *
 */

public interface JoinChannelCallback {

    void onSuccess(@NonNull ChannelInfo channelInfo);

    void onTokenVerifyError(String channelName);

    void onFailed(int errCode);
}
