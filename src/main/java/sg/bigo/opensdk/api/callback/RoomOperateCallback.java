/*
 * Reports whether a room operation succeeded, or gives its error code on failure.
 */
package sg.bigo.opensdk.api.callback;

/**
 * 房间中的一些操作的回调
 */

public interface RoomOperateCallback {

    void onSuccess();

    void onFailed(int errCode);
}
