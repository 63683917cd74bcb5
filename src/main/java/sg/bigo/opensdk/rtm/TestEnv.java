/*
 * Reports whether a test environment or test mode is on, and supplies the test LBS address and
 * port.
 */
package sg.bigo.opensdk.rtm;

import sg.lorlelia.common.annotation.Keep;

@Keep
public interface TestEnv {
    boolean isTestEnv();

    boolean isTestMode();

    String getTestLbsIp();

    int getTestLbsPort();
}
