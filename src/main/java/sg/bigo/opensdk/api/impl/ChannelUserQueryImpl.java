/*
 * Pages through a channel's user list one request at a time, queuing callers until the audio or
 * video service reports a connection. query adds a callback under its page index.
 * tryDoPendingQuery then sends the oldest queued page through a connected service, preferring
 * audio, and mQueryingPageIdx marks a request in flight so that no second one is sent.
 * handleResult or handleTimeout ends that request, answers the page's callbacks and starts the
 * next queued page. Leaving the channel, or a result for another sid, fails all queued callbacks
 * with -1, and every path that changes the queue runs under this object's lock.
 */
package sg.bigo.opensdk.api.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.utils.Log;

import app.audio.SwitchCallback;
import app.log.XlogFacade;

public class ChannelUserQueryImpl {

    public final static String TAG = "ChannelUserQueryImpl";

    public final static int PAGE_NONE = -1;

    public IAVContext mIAVContext;

    /**
     * Page currently requested, or PAGE_NONE when nothing is in flight; while it is set,
     * tryDoPendingQuery sends nothing.
     */
    public int mQueryingPageIdx = PAGE_NONE;
    // key: pageIndex
    public Map<Integer, List<OnChannelUsersCallback>> mPendingQuery = new LinkedHashMap<>();

    /**
     * Set by the service switch listeners; at least one must be true before any query is sent.
     */
    public boolean mMSConnected;
    public boolean mVSConnected;

    public ChannelUserQueryImpl(ChannelManager channelManager, IAVContext avContext) {
        this.mIAVContext = avContext;

        channelManager.addChannelCallback(new IChannelCallback.Simple() {
            @Override
            public void onLeaveChannel() {
                handleLeaveChannel();
            }
        });
        avContext.getAudioService().setSwitchListener(this::onMSConnectedStateChanged);
        avContext.getVideoService().setSwitchListener((SwitchCallback) this::onVSConnectedStateChanged);
    }

    private void doQuery(int pageIdx) {
        // The state's uid field is sent as the sid, and it is the same value that handleResult
        // compares a result's sid against.
        long currentSid = mIAVContext.getMediaSdkState().uid;
        XlogFacade.info(TAG, "doQuery: " + pageIdx);
        // When neither service is connected nothing is sent and mQueryingPageIdx stays PAGE_NONE,
        // so the page simply remains queued.
        if (mMSConnected) {
            mIAVContext.getAudioService().setRemoteStreamType(currentSid, pageIdx);
            mQueryingPageIdx = pageIdx;
        } else if (mVSConnected) {
            mIAVContext.getVideoService().setRemoteStreamType(currentSid, pageIdx);
            mQueryingPageIdx = pageIdx;
        }
    }

    private synchronized void onMSConnectedStateChanged(boolean connected) {
        mMSConnected = connected;
        // A reconnect can start a queued query, but a request already in flight is not sent again.
        tryDoPendingQuery();
    }

    private synchronized void onVSConnectedStateChanged(boolean connected) {
        mVSConnected = connected;
        tryDoPendingQuery();
    }

    private void tryDoPendingQuery() {
        if (mQueryingPageIdx != PAGE_NONE) {
            return;
        }
        if (mPendingQuery.isEmpty()) {
            return;
        }
        if (mVSConnected || mMSConnected) {
            // The page stays in mPendingQuery until its result or timeout removes it, so callers
            // who ask for it meanwhile join the same callback list.
            int pageIdx = mPendingQuery.entrySet().iterator().next().getKey();
            doQuery(pageIdx);
        }
    }

    private synchronized void handleLeaveChannel() {
        for (List<OnChannelUsersCallback> callbacks : mPendingQuery.values()) {
            for (OnChannelUsersCallback callback : callbacks) {
                // -1 is the failure code used both for leaving the channel and for timeouts.
                callback.onFailed(-1);
            }
        }
        mPendingQuery.clear();
        mQueryingPageIdx = PAGE_NONE;
    }

    public synchronized void query(int pageIdx, @NonNull OnChannelUsersCallback callback) {
        XlogFacade.info(TAG, "query: " + pageIdx);
        List<OnChannelUsersCallback> callbacks = mPendingQuery.get(pageIdx);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mPendingQuery.put(pageIdx, callbacks);
        }
        callbacks.add(callback);
        tryDoPendingQuery();
    }

    public synchronized void handleResult(long[] params) {
        // Cleared first, so even an invalid or mismatched result frees the slot for the next
        // query.
        mQueryingPageIdx = PAGE_NONE;
        // Layout: params[0] is the sid, [1] the page index, [2] the total page count, [3] the
        // result code, and each element from [4] on is a uid; {sid, 2, 5, 200, 11, 12} answers
        // page 2 of 5 with uids 11 and 12.
        if (params == null || params.length < 4) {
            Log.e(TAG, "handleResult params invalid: " + Arrays.toString(params));
            return;
        }
        long sid = params[0];
        int pageIdx = (int) params[1];
        int totalPage = (int) params[2];
        int resCode = (int) params[3];
        XlogFacade.info(TAG,
                "handleResult, sid: " + sid
                        + ",pageIdx: " + pageIdx
                        + ",totalPage: " + totalPage
                        + ",resCode: " + resCode
                        + ",size: " + (params.length - 4));
        long currentSid = mIAVContext.getMediaSdkState().uid;
        if (sid != currentSid) {
            Log.e(TAG, "sid not equal, result sid: " + sid + ", current sid: " + currentSid);
            // exit channel, query will be fail
            handleLeaveChannel();
            return;
        }
        List<OnChannelUsersCallback> callbacks = mPendingQuery.remove(pageIdx);
        if (callbacks == null) {
            Log.e(TAG, "can not find pending callback for page: " + pageIdx);
            // to do next query
            tryDoPendingQuery();
            return;
        }
        // Only 200 counts as success; any other code is handed unchanged to every waiting
        // callback.
        if (resCode == 200) {
            List<Long> uids = new ArrayList<>();
            for (int i = 4; i < params.length; ++i) {
                uids.add(params[i]);
            }
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onSuccess(pageIdx, totalPage, uids);
            }
        } else {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(resCode);
            }
        }
        // to do next query
        tryDoPendingQuery();
    }

    public synchronized void handleTimeout(long[] params) {
        Log.e(TAG, "handleTimeout: " + Arrays.toString(params) + ", querying page: " + mQueryingPageIdx);
        // With no request in flight there is nothing to fail and the queue is left as is, so
        // params are only logged.
        if (mQueryingPageIdx == PAGE_NONE) {
            return;
        }
        List<OnChannelUsersCallback> callbacks = mPendingQuery.remove(mQueryingPageIdx);
        if (callbacks != null) {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(-1);
            }
        }
        mQueryingPageIdx = PAGE_NONE;
        tryDoPendingQuery();
    }
}
