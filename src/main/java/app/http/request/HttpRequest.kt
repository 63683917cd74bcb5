/*
 * Sends each subclass's JSON body as a POST on one shared background HandlerThread and retries
 * once on a fallback URL. Subclasses supply primaryUrl, fallbackUrl and createBody. execute queues
 * the work, and postRequest builds the body, sends it with HttpURLConnection and wraps the reply
 * in a Response. The callback then gets the final Response on that same thread. Requests share one
 * looper, so they run one at a time in the order they were posted.
 */
package app.http.request

import android.os.Handler
import android.os.HandlerThread
import app.device.Response
import app.device.SdkHandlers
import app.device.NetworkUtils
import xlog.XLogSettings
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.utils.Log

abstract class HttpRequest(
    val callback: ((Response) -> Unit)?,
) {

    abstract val primaryUrl: String
    abstract val fallbackUrl: String

    abstract fun createBody(): String

    fun execute() {
        // Network I/O and the callback both run on the handler thread, not the caller's; an
        // exception thrown by the callback is caught below and only logged.
        getHandlerOfCallAndTmp().post {
            try {
                val firstRes = postRequest(this, primaryUrl)
                if (firstRes.isSuccess()) {
                    callback?.invoke(firstRes)
                } else {
                    // Retries only when the URLs differ; e.g. with no remote config both resolve
                    // to the local base, and the first failure is delivered as is.
                    if (primaryUrl != fallbackUrl) {
                        val nextRes = postRequest(this, fallbackUrl)
                        callback?.invoke(nextRes)
                    } else {
                        callback?.invoke(firstRes)
                    }
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "doRequest error", e)
            }
        }
    }

    /**
     * Inputs are joined as plain strings, so appid "a", uuid "u" and ts 5 give "au5" before
     * hashing; callers pass the same uuid and timestamp they put in the body.
     */
    fun buildToken(appidStr: String, uuid: String, ts: Long): String {
        //对 appidstr + uuid + ts 连续三次 MD5，每次结果转大写
        return NetworkUtils.md5Hex(appidStr + uuid + ts).uppercase()
            .let { NetworkUtils.md5Hex(it) }.uppercase()
            .let { NetworkUtils.md5Hex(it) }.uppercase()
    }

    /**
     * Prefers the remote config's xLogUrl; a missing remote config or a null or empty xLogUrl
     * falls back to the local default.
     */
    fun getBaseUrl(): String? {
        return XLogSettings.getConfig().remoteXLogUrl?.let { config ->
            if (config.xLogUrl.isNullOrEmpty()) getDefaultBaseUrl() else config.xLogUrl
        } ?: getDefaultBaseUrl()
    }

    fun getDefaultBaseUrl(): String {
        return XLogSettings.getConfig().localXLogUrl.xLogUrl
    }

    companion object {

        @JvmField
        val LOG_TAG: String = Constants.getLogTag("TraceLog_Request")

        /** 单个 HandlerThread 串行执行网络请求以及回调 */
        private fun getHandlerOfCallAndTmp(): Handler {
            // Locking on the SdkHandlers class means concurrent first calls create one thread and
            // one handler; the thread is started before its looper is read.
            synchronized(SdkHandlers::class.java) {
                if (SdkHandlers.extraThread == null) {
                    SdkHandlers.extraThread = HandlerThread("rtm_http_req").apply { start() }
                }
                if (SdkHandlers.extraHandler == null) {
                    SdkHandlers.extraHandler =
                        SdkHandlers.NamedHandler(SdkHandlers.extraThread!!.looper, "rtm_http_req_call_and_callback")
                }
                return SdkHandlers.extraHandler!!
            }
        }


        private fun postRequest(request: HttpRequest, url: String): Response {
            // createBody runs on every attempt, so the fallback retry gets a fresh timestamp and
            // token.
            val body = request.createBody()
            Log.i(LOG_TAG, "doRequest url : $url, body ：$body")

            val data = body.toByteArray(Charsets.UTF_8)

            var httpConnection: HttpURLConnection? = null
            val res = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doOutput = true
                connection.doInput = true
                connection.useCaches = false
                // Redirects are not followed, so a 3xx reply goes to the non-200 branch below.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"

                // Content-Length is the UTF-8 byte count, which can exceed the character count.
                val defaultProperties = mapOf(
                    "Content-Type" to "application/json;charset=utf-8",
                    "Content-Length" to data.size.toString()
                )
                defaultProperties.forEach { (key, value) ->
                    connection.setRequestProperty(key, value);
                }

                connection.connect()
                // Assigned only after connect succeeds, so finally disconnects only a connection
                // that was opened.
                httpConnection = connection

                connection.outputStream.write(data)

                // Any status other than 200 gives a Response with no JSON, holding the HTTP status
                // and message.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Response(
                        connection.responseCode,
                        null,
                        connection.responseMessage
                    )
                } else {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    // Lines are joined without separators; a body that is not valid JSON throws
                    // and lands in the catch.
                    var line = reader.readLine()
                    val sb = StringBuffer()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    Log.i("HttpPostUtils", "postUrl result : $sb")
                    val resJson = JSONObject(sb.toString())
                    // A reply without a "code" field gets -1.
                    Response(resJson.optInt("code", -1), resJson, sb.toString())
                }
            } catch (e: Exception) {
                Log.e("HttpPostUtils", "report() called with: reportInfo = $data error : $e")
                // Every exception, including 10-second connect or read timeouts and JSON parse
                // errors, becomes code 64500 with the exception text as the message.
                Response(64500, null, e.toString())
            } finally {
                try {
                    httpConnection?.disconnect()
                } catch (e: IOException) {
                    Log.e("HttpPostUtils", "关闭HTTP连接!", e)
                }
            }

            Log.i(LOG_TAG, "doRequest url : $url, response :$res")
            // Failures are logged here once more, in addition to the general response log.
            if (!res.isSuccess()) {
                Log.e(LOG_TAG, "doRequest url : $url, failed code ： ${res.code}, responseStr : ${res.message}")
            }

            return res
        }

    }
}
