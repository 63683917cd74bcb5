package sg.bigo.opensdk.api;

/**
 * @Description : token &credentials management
 */
public interface ITokenManager {

    /**
     * 检测token是否正确
     * @param token token
     */
    void onTokenVerifyError(String token);

    /**
     * Update token task.
     * @param token jwt token
     */
    void updateTokenExpireTask(String token, int type);

    /**
     * Stop check task
     */
    void stopCheckTask();
}
