/*
 * Holds the process-wide log configuration, built at init from a locally cached settings string
 * and a China-region flag, then refreshed from remote config key 3 immediately and on each update.
 * Each refresh caches nonempty data in shared preferences and passes the config's stats URL to the
 * statistics manager.
 */
package xlog

import android.content.Context
import app.sdk.core.env.context.AppContext
import sg.bigo.opensdk.api.IApolloConfigUpdateListener
import sg.bigo.opensdk.api.impl.AVContext
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.log.XLogConfig
import sg.bigo.opensdk.utils.Log

object XLogSettings {
    private val TAG =  Constants.getLogTag("TraceLog_Settings")
    private var config: XLogConfig? = null
    fun getConfig(): XLogConfig {
        // Before init, callers get the library default config.
        val result = config ?: XLogConfig.Companion.defaultConfig;
        return result;
    }

    fun getTag(): String {
        return TAG
    }

    fun init(context: AVContext) {
        val countryCode = context.getClientConfig().getCountryCode()
        Log.i(TAG, "init, countryCode : " + countryCode)
        // The country code is compared case-insensitively, and a null code counts as not China.
        val isChinaGeo = countryCode?.uppercase() == "CN"
        val appCtx = AppContext.context;
        config = XLogConfig(appCtx?.getSharedPreferences("xlog_settings", Context.MODE_PRIVATE)?.getString("xlog_settings_cache", "") ?: "", isChinaGeo);
        parseConfig(context, context.getApolloConfig().getConfigByKey(3.toShort()));
        context.getApolloConfig().registerListener(object : IApolloConfigUpdateListener {
            override fun onSettingsUpdate(data: HashMap<Short, String>) {
                parseConfig(context, context.getApolloConfig().getConfigByKey(3.toShort()));
            }
        });
    }

    fun parseConfig(context: AVContext, data: String?) {
        Log.i(TAG, "parseConfig data : " + data)
        // Before init config is null, so no update happens and a null URL is passed below.
        config?.updateConfig(data)
        // Null or empty data is not cached, so the last stored settings survive for the next init.
        val newData = if (data.isNullOrEmpty()) null else data;
        val appCtx = AppContext.context;
        if (newData != null && appCtx != null) {
            appCtx.getSharedPreferences("xlog_settings", Context.MODE_PRIVATE)
                .edit().apply {
                    putString("xlog_settings_cache", newData)
                    apply()
                }
        }
        context.getStatisticsManager().setReportUrl(config?.statHttpUrl)
    }
}
