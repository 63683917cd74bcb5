/*
 * Holds the log upload settings for one region flag and refreshes them from a JSON string. The
 * constructor builds the local URL from isChina and then passes its string to updateConfig. Later
 * refreshes go through updateConfig too. Each call overwrites only the values it parses, and a
 * null or empty string changes nothing. A string that is not valid JSON is logged and also changes
 * nothing.
 */
package sg.bigo.opensdk.log

import java.util.concurrent.TimeUnit

import org.json.JSONObject

import sg.bigo.opensdk.utils.Log

import xlog.LocalXLogUrl
import app.log.XlogFacade
import sg.bigo.opensdk.api.impl.Constants

private val TAG = Constants.getLogTag("TraceLog_Config")

class XLogConfig(defaultConfig: String?, val isChina: Boolean) {

    companion object {

        val defaultQueryInterval = TimeUnit.HOURS.toMillis(1)

        val defaultKeepAliveTime = TimeUnit.DAYS.toSeconds(7)

        /**
         * Built on first access from an empty string, so every field keeps its default; the error
         * line is logged once, at that moment.
         */
        val defaultConfig by lazy {
            XLogConfig("", false).apply {
                XlogFacade.error(TAG, "error, resolvedLogConfig is null")
            }
        }
    }

    // Keeps only one of the two URLs, picked by isChina; the other is dropped.
    class RemoteXLogUrl(cnXLogUrl: String?, lowLogFarXUrl: String?, isChina: Boolean) {
        var xLogUrl: String? = if (isChina) cnXLogUrl else lowLogFarXUrl
        override fun toString(): String = "RemoteXLogUrl[xLogUrl : $xLogUrl]"
    }

    // 上报拉取间隔
    var queryInterval = defaultQueryInterval

    // bfs上报的地址
    var bfsUrl: String = ""
    var bfsCnUrl: String = ""

    // 保活的时间
    var keepAliveTime = defaultKeepAliveTime

    // 是否开启xlog
    var isEnable: Boolean = true
    // 详情上报地址
    var statHttpUrl: String? = null


    var remoteXLogUrl: RemoteXLogUrl? = null
    var localXLogUrl: LocalXLogUrl

    init {
        Log.i(TAG, "XLogSetting init defaultConfig : $defaultConfig")
        localXLogUrl = LocalXLogUrl(isChina)
        updateConfig(defaultConfig)
    }

    fun updateConfig(config: String?) {
        try {
            (if (config?.isNotEmpty() == true) config else null)?.let { safeConfig ->
                JSONObject(safeConfig).apply {
                    // 上报拉取间隔
                    val remoteQueryInterval = optLong("xlog_query_interval", 0) * 1000
                    if (remoteQueryInterval > 0) {
                        queryInterval = remoteQueryInterval
                    }

                    // Absent keys give empty strings here rather than null, and the whole object
                    // is replaced on every parsed update.
                    remoteXLogUrl = RemoteXLogUrl(optString("xlog_http_url_cn"), optString("xlog_http_url"), isChina)

                    bfsUrl = optString("xlog_bfs_url")
                    bfsCnUrl = optString("xlog_bfs_url_cn")

                    // 保活的时间
                    val remoteKeepAliveTime = TimeUnit.DAYS.toSeconds(optLong("xlog_cache_day", 0))
                    if (remoteKeepAliveTime > 0) {
                        keepAliveTime = remoteKeepAliveTime
                    }

                    // 是否开启xlog日志
                    isEnable = optInt("xlog_enable", 1) == 1

                    statHttpUrl = optString("stat_http_url")
                }
            }
        } catch (exp: Exception) {
            Log.e(TAG, "XLogSetting parse error", exp)
        }
        Log.i(TAG, "XLogConfig after update : $this")
    }

    override fun toString(): String =
            "XLogSetting[isChina : $isChina, remoteXLogUrl : $remoteXLogUrl, " +
                    "loaclXLogUrl : $localXLogUrl, xlogBfsUrl : $bfsUrl, xlogBfsCnUrl : $bfsCnUrl" +
                    " keeAliveTime : $keepAliveTime, isXlogEnable : $isEnable, statHttpUrl ： $statHttpUrl]"
}
