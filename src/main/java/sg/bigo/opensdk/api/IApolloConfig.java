package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.RTCLbsNetworkConfig;

/**
 * Config source for the LBS network settings. The test-environment flag should be set before the
 * network config is read. Listeners registered here must be unregistered with the same instance to
 * stop receiving updates.
 */
public interface IApolloConfig {

    /**
     * If set this to true, we will use test lbs config, only for test.
     * @param testEnv whether to use the test environment
     */
    void setTestEnv(boolean testEnv);

    /**
     * Get lbs network config
     * @return lbs config
     */
    RTCLbsNetworkConfig getLbsNetworkConfg();

    /**
     * register listener
     * @param listener config update listener
     */
    void registerListener(IApolloConfigUpdateListener listener);

    /**
     * unRegisterListener
     * @param listener config update listener
     */
    void unRegisterListener(IApolloConfigUpdateListener listener);

    /**
     * Get config value by key
     * @param key config key
     * @return value
     */
    String getConfigByKey(Short key);
}
