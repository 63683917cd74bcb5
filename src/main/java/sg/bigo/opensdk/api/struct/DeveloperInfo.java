/*
 * Keeps the app id string fixed at construction, plus a separate int app id that stays 0 until
 * setAppid is called.
 */
package sg.bigo.opensdk.api.struct;

/**
 * 开发者信息
 */
public class DeveloperInfo {

    public final String mAppIdStr;
    public int mAppId;

    public DeveloperInfo(String appId) {
        mAppIdStr = appId;
    }


    public String getAppIdStr() {
        return mAppIdStr;
    }

    public void setAppid(int appid) {
        mAppId = appid;
    }

    public int getAppidInt() {
        return mAppId;
    }
}
