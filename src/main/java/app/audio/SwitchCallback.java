package app.audio;

/**
 * Listener for changes of the active media service. The flag tells the receiver which kind of
 * service is now in use.
 */
public interface SwitchCallback {
    /**
     * 服务发生切换时回调
     * @param defaultService 是否是缺省服务
     */
    void onServiceSwitched(boolean defaultService);
}
