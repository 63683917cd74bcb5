/*
 * Callback that receives a result of type T with its request id.
 */
package sg.bigo.opensdk.api.impl.callback;

public interface  CommonLbsCallback<T> {

    void onRes(T res, long requestId);

}
