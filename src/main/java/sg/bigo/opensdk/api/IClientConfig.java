/*
 * Holds an AppConfig through a setter and getter, and reports a country code.
 */
package sg.bigo.opensdk.api;

import sg.bigo.opensdk.api.struct.AppConfig;

public interface IClientConfig {

    String getCountryCode();

    void setAppConfig(AppConfig appConfig);

    AppConfig getAppConfig();
}
