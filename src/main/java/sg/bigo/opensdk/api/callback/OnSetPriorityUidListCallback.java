package sg.bigo.opensdk.api.callback;

/**
 * @Description: put uids of attention user into a prioritized list
 * 
 */
public interface OnSetPriorityUidListCallback {

    // priority list set successfully
    void onSuccess();

    // faile to set user priority
    void onFailed(int errCode);
}
