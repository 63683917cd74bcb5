/*
 * Holds constants only: request key strings, OS type codes, network type codes, flag values and
 * response key strings. No instance carries state, which is why toString always returns
 * CommValues{}.
 */
package com.ralbevan.mobile.mediasdk;

public final class CommValues {


    @Override
    public String toString() {
        // No fields are printed, so the result never varies between instances.
        return "CommValues{" +
                '}';
    }

    // LBS 请求参数
    public static final String KEY_APOLLO_REQ_UID = "uid";
    public static final String KEY_APOLLO_REQ_APPID = "appid";
    public static final String KEY_APOLLO_REQ_NET = "net";
    public static final String KEY_APOLLO_REQ_CC = "countrycode";
    public static final String KEY_APOLLO_REQ_OS = "os";
    public static final String KEY_APOLLO_REQ_VERSIONCODE = "versioncode";
    public static final String KEY_APOLLO_REQ_MODEL = "model";
    public static final String KEY_APOLLO_REQ_BRAND = "brand";

    /**
     * The two OS codes are bytes, 1 and 2.
     */
    public static final byte OS_TYPE_ANDROID = 1;
    public static final byte OS_TYPE_IOS = 2;

    /**
     * Network codes run from 0 to 5 in the declared order, with 5 for the unknown case.
     */
    public static final byte NET_UNAVAILABLE = 0;
    public static final byte NET_2G = 1;
    public static final byte NET_3G = 2;
    public static final byte NET_4G = 3;
    public static final byte NET_5G = 4;
    public static final byte NET_UNKNOW = 5;

    /**
     * Flag values are shorts numbered 1 to 4.
     */
    public static final short APOLLO_FLAG_RTC_MEDIA_LBS_INFO = 1;
    public static final short APOLLO_FLAG_RTC_MEDIASDK_AUDIO = 2;
    public static final short APOLLO_FLAG_RTC_MEDIASDK_CONF = 3;
    public static final short APOLLO_FLAG_RTC_MEDIA_BEHAVIOR_CONFIGS = 4;



    // LBS 返回头

    public static final String KEY_LBS_BACKUPIPS = "backupips";
    /**
     * Keys expected in the response, alongside the existing KEY_LBS_BACKUPIPS.
     */
    public static final String KEY_LBS_HARDCODESIPS = "hardcodesips";
    public static final String KEY_LBS_HOSTNAMES = "hostnames";
    public static final String KEY_LBS_PORTS = "ports";


}
