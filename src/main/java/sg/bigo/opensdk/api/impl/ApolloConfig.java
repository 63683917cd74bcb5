/*
 * Keeps a short-keyed cache of server configuration strings, seeded from a native cache directory
 * and refreshed by polling. The constructor, on the SDK's other handler, loads the cache and
 * starts a timer; on each tick, every flag in refreshIntervalConfig is pulled when the tick count
 * is a multiple of that flag's interval. A pull goes over the LBS connection. A 200 reply with
 * data renews the cache, applies flag-4 data to the audio and video services and notifies
 * listeners on the main thread. Any other outcome falls back to an HTTP POST, first to a primary
 * URL and then once to a backup. Readers parse cached entries on demand, such as flag 1 into an
 * LBS network config.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.RTCLbsNetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IApolloConfig;
import sg.bigo.opensdk.api.IApolloConfigUpdateListener;
import sg.bigo.opensdk.lbs.proto.room.SdkType;
import sg.bigo.opensdk.libreport.biz.Timer;
import sg.bigo.opensdk.utils.Log;

import app.sdk.core.util.MainThreadHolder;
import app.device.NetworkUtils;
import app.device.SdkHandlers;
import app.pcs.proto.ClientPullConf;
import app.pcs.proto.ClientPullConfRes;
import app.rtc.lbs.BaseLbsOperation;
import app.rtc.lbs.ConnectionManager;
import app.log.XlogFacade;

public class ApolloConfig implements IApolloConfig {
    public static final String TAG = "ApolloConfig";
    /**
     * Shared by all instances and replaced on each successful parse of flag 1, so it starts as
     * four empty lists and afterwards holds the last good config.
     */
    public static RTCLbsNetworkConfig mDefaultLbsNetworkConfig = new RTCLbsNetworkConfig(new ArrayList<String>(),
            new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>());
    public IAVContext mAVContext;
    public Context mContext;
    /**
     * Replaced wholesale by the map the native cache calls return rather than edited in place; it
     * is written on the other handler but read from any caller.
     */
    public HashMap<Short, String> confMap = new HashMap<>();
    /**
     * Counts timer ticks from 0; a flag is pulled when mTick % interval == 0.
     */
    public int mTick = 0;
    public boolean isTest;
    public List<IApolloConfigUpdateListener> mApolloConfigUpdateListener = new ArrayList<>();

    /**
     * Pull interval per config flag, in timer ticks. At tick 0 every flag is pulled. After that,
     * flags 3 and 4 repeat at ticks 30, 60 and so on, while flag 1 (Integer.MAX_VALUE) is not
     * pulled again until mTick reaches that value.
     */
    public Map<Short, Integer> refreshIntervalConfig = new HashMap<Short, Integer>() {{
        put((short) 1, Integer.MAX_VALUE);// network config will not change in long time
        put((short) 3, 30);
        put((short) 4, 30);// refresh audio config to media sdk
    }};

    public ApolloConfig(IAVContext avContext, Context context) {
        mAVContext = avContext;
        mContext = context;
        // Runs off the caller's thread because it reads the files directory and calls into the
        // native cache.
        SdkHandlers.getOtherHandler().post(() -> {
            String path = mContext.getFilesDir().getAbsolutePath();
            if (path == null) {
                path = "";
            }
            // Loads previously persisted configs from the cache directory, so readers have data
            // before the first pull is answered.
            confMap = MediaCrossPlatformApi.instance().initializeServerConfigCacheDir(path);
            XlogFacade.info(TAG, "cache dir is " + path);
            XlogFacade.info(TAG, "ApolloConfig: init config " + confMap);
            new Timer(60 * 1000, () -> {
                for (Map.Entry<Short, Integer> entry : refreshIntervalConfig.entrySet()) {
                    short key = entry.getKey();
                    int value = entry.getValue();
                    // With interval 30, ticks 0 and 30 pull while tick 15 does not (15 % 30 = 15).
                    // Request params are rebuilt for each pull, so the current network type is
                    // sent.
                    if (mTick % value == 0) {
                        pullConfig(key, getRequestParams());
                    }
                }
                mTick++;
            }, SdkHandlers.getOtherHandler()).start();
        });
    }

    @Override
    public RTCLbsNetworkConfig getLbsNetworkConfg() {
        // Flag 1 holds the LBS network JSON with backupips, hardcodesips, hostnames and ports
        // arrays.
        String data = confMap.get((short) 1);
        // Missing or unparseable data returns the last good config instead of failing.
        if (data == null) {
            return mDefaultLbsNetworkConfig;
        }
        JSONObject object;
        try {
            object = new JSONObject(data);
        } catch (JSONException e) {
            return mDefaultLbsNetworkConfig;
        }
        ArrayList<String> backUrlIps = getConfigList("backupips", object);
        ArrayList<String> hardCodedIps = getConfigList("hardcodesips", object);
        ArrayList<String> hostNames = getConfigList("hostnames", object);
        ArrayList<Integer> ports = getConfigList("ports", object);
        // Absent arrays become empty lists, so a JSON with only "ports" yields empty IP and host
        // lists.
        mDefaultLbsNetworkConfig = new RTCLbsNetworkConfig(backUrlIps, hardCodedIps, hostNames, ports);
        return mDefaultLbsNetworkConfig;
    }

    @Override
    public void registerListener(IApolloConfigUpdateListener listener) {
        // No duplicate check: a listener added twice is notified twice per update.
        mApolloConfigUpdateListener.add(listener);
    }

    @Override
    public void unRegisterListener(IApolloConfigUpdateListener listener) {
        // Removes one occurrence, matched by equals.
        mApolloConfigUpdateListener.remove(listener);
    }

    @Override
    public String getConfigByKey(Short key) {
        // Returns "" only when the map itself is null; an unknown key yields null.
        return confMap != null ? confMap.get(key) : "";
    }

    /**
     * The same map is sent in the LBS request and reused by the HTTP fallback. There,
     * "countrycode" also picks the primary URL, and every entry is copied into clientParam.
     */
    private Map<String, String> getRequestParams() {
        long uid = mAVContext.getMediaSdkState().startTimeMs;
        String appId = mAVContext.getDeveloperInfo().getAppIdStr();
        short netType = NetworkUtils.getNetType(mContext);
        String countryCode = mAVContext.getClientConfig().getCountryCode();
        int src = 1;
        int versionCode = 1669;
        String phoneModel = Build.MODEL;
        String brand = Build.BRAND;

        return new HashMap<String, String>() {{
            put("uid", uid + "");
            put("appid", appId);
            put("net", netType + "");
            put("countrycode", countryCode);
            put("os", src + "");
            put("versioncode", versionCode + "");
            put("model", phoneModel);
            put("brand", brand);
        }};
    }

    private void pullConfig(final short configFlag, final Map<String, String> clientParams) {
        ClientPullConf clientPullConf = new ClientPullConf();
        clientPullConf.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        clientPullConf.type = SdkType.AV_SDK.val();
        clientPullConf.configFlag = configFlag;
        clientPullConf.clientParams = clientParams;
        XlogFacade.info(TAG, "getConfig PCS_ClientPullConf " + clientPullConf.toString());
        ((ConnectionManager) mAVContext.getLbs()).sendRequest(clientPullConf, new BaseLbsOperation<ClientPullConfRes>() {
            @Override
            public void onRes(final ClientPullConfRes res) {
                XlogFacade.info(TAG, "get PCS_ClientPullConf flag= " + configFlag + ", res = " + res);

                // Reply handling moves to the other handler, so confMap writes and the blocking
                // HTTP fallback run there rather than on the LBS callback thread.
                SdkHandlers.getOtherHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a 200 with non-null configData returns early. Any other code, null
                        // data or thrown exception falls through to the HTTP fetch below.
                        if (res.resCode == 200) {
                            try {
                                if (res.configData != null) {
                                    // Flag 4 carries numeric audio and video parameters, which are
                                    // applied to the services before the cache is renewed.
                                    if (configFlag == 4) {
                                        handleAudioConfig(res.configData);
                                    }
                                    // The native call stores the new data and returns the whole
                                    // updated map, which replaces confMap before listeners are
                                    // notified.
                                    confMap = MediaCrossPlatformApi.instance().renewServerConfigToCache(configFlag, res.configData);
                                    dispatchSettingsUpdate();
                                    return;
                                } else {
                                    Log.e(TAG, "error, pull a null config, invalid");
                                }
                            } catch (NullPointerException npe) {
                                Log.e(TAG, "get PCS_ClientPullConf res.configData NullPointerException !");
                            } catch (Exception e) {
                                Log.e(TAG, "get PCS_ClientPullConf Exception ");
                            }

                        } else if (res.resCode == 403) {
                            XlogFacade.info(TAG, "get PCS_ClientPullConf res.resCode = 403 ");
                        } else if (res.resCode == 404) {
                            XlogFacade.info(TAG, "get PCS_ClientPullConf res.resCode = 404 ");
                        } else {
                            XlogFacade.info(TAG, "get PCS_ClientPullConf res.resCode = " + res.resCode);
                        }
                        // fetch from http
                        new HttpConfigFetcher(isTest, configFlag, clientParams).fetchConfig();
                    }
                });
            }
        });
    }

    /**
     * Returns an empty list when the array is absent, empty or unreadable. The cast to T is
     * unchecked, so elements keep the type JSON gave them: a ports array of [80, 443] yields
     * Integer elements, while quoted numbers stay Strings.
     */
    private <T> ArrayList<T> getConfigList(String name, JSONObject object) {
        try {
            final JSONArray portsArr = object.optJSONArray(name);
            if (portsArr == null || portsArr.length() == 0) {
                return new ArrayList<>();
            }
            return new ArrayList<T>() {{
                for (int i = 0; i < portsArr.length(); i++)
                    add((T) portsArr.get(i));
            }};
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Turns a JSON object with numeric keys into an int-to-int map and hands it to both the audio
     * and the video service. For {"5":2,"7":1}, both services get {5=2, 7=1}; null or malformed
     * JSON returns without changes.
     */
    final void handleAudioConfig(String data) {
        JSONObject config;
        if (data != null) {
            try
            {
                config = new JSONObject(data);
            }
            catch (JSONException e)
            {
                Log.w(TAG, "handle audio config fail");
                return;
            }
        }
        else
        {
            return;
        }
        HashMap<Integer, Integer> paramsMap = new HashMap<Integer, Integer>();
        Iterator keys = config.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // optInt yields 0 for values that are not numbers. A key that is not an integer
                // throws and ends the loop, keeping only the entries already added.
                paramsMap.put(Integer.parseInt(key), config.optInt(key));
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, e.getMessage());
        }
        XlogFacade.info(TAG, "audio config  size " + paramsMap.size());
        // An empty map is not sent, so an empty object leaves the service settings untouched.
        if (paramsMap.size() > 0) {
            mAVContext.getAudioService().setAudioConfigs(paramsMap);
            mAVContext.getVideoService().setVideoConfigs(paramsMap);
        }
    }

    /**
     * Notifies every registered listener with the current map, always on the main thread.
     */
    public void dispatchSettingsUpdate() {
        Runnable runnable = () -> {
            // Iterates over a copy, so a listener may register or unregister during its callback
            // without a ConcurrentModificationException.
            List<IApolloConfigUpdateListener> oldSettingListeners = new ArrayList<>(mApolloConfigUpdateListener);
            for (IApolloConfigUpdateListener oldSettingListener : oldSettingListeners) {
                oldSettingListener.onSettingsUpdate(confMap);
            }
        };
        // Runs inline when already on the main looper and otherwise posts to the main-thread
        // handler, so callbacks never run on the other handler.
        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (isMainThread) {
            runnable.run();
        } else {
            MainThreadHolder.handler.post(runnable);
        }
    }

    @Override
    public void setTestEnv(boolean isTest) {
        // Read only when an HTTP fallback is created, where it selects the test URL and the test
        // service name.
        this.isTest = isTest;
    }

    /**
     * Fetches one config flag over HTTP after the LBS pull fails. It posts a JSON envelope to the
     * primary URL and, on any failure, once to the backup URL.
     */
    public class HttpConfigFetcher {

        public final static String URL_TEST = "http://203.0.113.10:48161/passwayconfig/setconfig";

        public final static String URL_PROD = "https://config.example/passwayconfig/setconfig";

        public final static String URL_PROD_CN = "https://config-cn.example/passwayconfig/setconfig";

        public final static String URL_BACKUP = "https://config-backup.example/passwayconfig/setconfig";

        public short mConfigFlag;
        public Map<String, String> mParams;
        public final boolean isTestEnv;
        public String backUrl;
        public String httpUrl;
        /**
         * Applied to both connect and read, so one URL attempt can block for about 40 seconds.
         */
        public final static int timeOut = 20 * 1000;// ms


        public HttpConfigFetcher(boolean isTestEnv, short configFlag, Map<String, String> params) {
            this.isTestEnv = isTestEnv;
            mConfigFlag = configFlag;
            mParams = params;
            // Test mode always uses the test URL. Otherwise a "cn" country code (any case) picks
            // the CN URL, and anything else, including null, picks the default production URL.
            if (isTestEnv) {
                httpUrl = URL_TEST;
            } else {
                if ("cn".equalsIgnoreCase(params.get("countrycode"))) {
                    httpUrl = URL_PROD_CN;
                } else {
                    httpUrl = URL_PROD;
                }
            }
            // Always set, so fetchConfig always arms a single retry.
            backUrl = URL_BACKUP;
        }

        public void fetchConfig() {
            Runnable runnable = null;
            if (!TextUtils.isEmpty(backUrl)) {
                // The retry calls postReq with a null runnable, so the backup is tried at most
                // once and its failure ends the fetch.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "retry back url " + backUrl);
                        postReq(backUrl, null);
                    }
                };
            }
            postReq(httpUrl, runnable);
        }

        private void postReq(String httpUrl, Runnable runnable) {
            final String param = buildParam();
            // A body that cannot be built skips this URL and goes straight to the retry, if one is
            // armed.
            if (TextUtils.isEmpty(param)) {
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }
            XlogFacade.info(TAG, "http fetch flag=" + mConfigFlag + " httpUrl " + httpUrl + " param " + param);
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(httpUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setConnectTimeout(timeOut);
                httpURLConnection.setReadTimeout(timeOut);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.connect();
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(param.getBytes());
                int code = httpURLConnection.getResponseCode();
                // Only HTTP 200 is read. Any other status, or an exception below such as bad JSON,
                // triggers the backup retry.
                if (code == HttpsURLConnection.HTTP_OK) {
                    InputStream is = httpURLConnection.getInputStream();
                    final byte[] data = toByteArray(is);
                    is.close();
                    final String res = new String(data, Charset.forName("UTF-8"));
                    XlogFacade.info(TAG, "http flag = " + mConfigFlag + " res " + res);
                    final JSONObject resObj = new JSONObject(res);
                    handleHttpRes(resObj, runnable);
                } else {
                    Log.w(TAG, "http failed httpCode " + code);
                    // retry back url
                    if (runnable != null) {
                        runnable.run();
                    }
                }

            } catch (Exception e) {
                Log.w(TAG, "http fetchConfig error (flag=" + mConfigFlag + ")", e);
                if (runnable != null) {
                    runnable.run();
                }
            } finally {
                // Released only after the retry has run, since the retry is called from within the
                // try or catch.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        @Nullable
        private String buildParam() {
            try {
                JSONObject object = new JSONObject();
                if (isTestEnv) {
                    object.put("toSname", "tob_media_lbs_huidu_d");
                } else {
                    object.put("toSname", "tob_media_lbs_d");
                }
                object.put("uri", "6001|143");
                String uid = mParams.get("uid");
                object.put("fromUid", uid);

                JSONObject configPullBody = new JSONObject();
                // seqId is filled from the protocol client's status value, which again requires
                // getLbs() to be a ConnectionManager.
                String seqId = String.valueOf(((ConnectionManager) mAVContext.getLbs()).protoClient.getStatus());
                configPullBody.put("seqId", seqId);
                configPullBody.put("appid", mParams.get("appid"));
                configPullBody.put("type", "2");
                configPullBody.put("configFlag", String.valueOf(mConfigFlag));

                JSONObject clientParams = new JSONObject();
                for (Map.Entry<String, String> param : mParams.entrySet()) {
                    clientParams.put(param.getKey(), param.getValue());
                }
                configPullBody.put("clientParam", clientParams);
                object.put("body", configPullBody);
                return object.toString();
            } catch (JSONException e) {
            }
            return null;
        }

        /**
         * Success needs the body's own "code" to be 200 and a "data" object. Its configData string
         * then renews the cache, and flag 4 is also applied to the services. Any other shape
         * triggers the retry.
         */
        private void handleHttpRes(JSONObject resObj, Runnable runnable) {
            int code = resObj.optInt("code");
            if (code == HttpsURLConnection.HTTP_OK) {
                JSONObject data = resObj.optJSONObject("data");
                if (data != null) {
                    String config = data.optString("configData");
                    if (config != null) {
                        if (mConfigFlag == 4) {
                            handleAudioConfig(config);
                        }
                        confMap = MediaCrossPlatformApi.instance().renewServerConfigToCache(mConfigFlag, config);
                        return;
                    } else {
                        Log.w(TAG, "handleHttpRes config is null");
                    }
                } else {
                    Log.w(TAG, "handleHttpRes data is null");
                }
            } else {
                Log.w(TAG, "http fetch code=" + code);
            }
            if (runnable != null) {
                runnable.run();
            }
        }

        /**
         * Reads in 4 KiB chunks until end of stream and returns the whole body in memory.
         */
        private byte[] toByteArray(InputStream in) throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024 * 4];
            int len;
            while ((len = in.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            return byteArrayOutputStream.toByteArray();
        }
    }

}
