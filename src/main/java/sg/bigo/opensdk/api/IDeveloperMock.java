package sg.bigo.opensdk.api;

import sg.lorlelia.common.annotation.NonNull;

/**
 * Developer helper that fetches a token from a custom server instead of a production flow.
 */
public interface IDeveloperMock {

    /**
     * Get token from custom server
     * @param uid Local uid
     * @param roomName Channel Name
     * @param appId appId
     * @param extra Additional information when generating token
     */
    void getToken(long uid, String roomName, String appId, String extra, @NonNull IDeveloperMock.CommonCallback<String> callback);

    /**
     * Exactly one of onResult or onError should be called for each request.
     */
    interface CommonCallback<T> {

        /**
         * Receives the fetched token as a String.
         */
        void onResult(T result);

        /**
         * code is an error code.
         */
        void onError(int code);
    }
}
