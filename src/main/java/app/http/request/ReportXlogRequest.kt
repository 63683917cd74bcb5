/*
 * Reports an uploaded log file to the filereport endpoint. The body carries the file URL, expiry,
 * size and type from a ReportXlogEntry, plus the device id, a timestamp and a token over appidstr,
 * uuid and timestamp. HttpRequest sends it, retries on the default URL and hands the Response to
 * the entry's callback.
 */
package app.http.request

import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import org.json.JSONObject
import sg.bigo.opensdk.utils.Log

class ReportXlogRequest(val entry: ReportXlogEntry) : HttpRequest(entry.callBack) {
    override val primaryUrl: String = getBaseUrl() + "/log/filereport"

    override val fallbackUrl: String = getDefaultBaseUrl() + "/log/filereport"

    override fun createBody(): String {
        val bodyObject = JSONObject()
        try {
            val uuid = DeviceIdUtils.getDeviceId(AppContext.context) ?: ""
            val timestamp = System.currentTimeMillis()
            bodyObject.put("timestamp", timestamp)
            bodyObject.put("appidstr", entry.appidstr)
            bodyObject.put("uuid", uuid)

            bodyObject.put("fileurl", entry.fileUrl)
            bodyObject.put("expire", entry.expire)
            // Size and type go out as JSON numbers; expire goes out as a string.
            bodyObject.put("filesize", entry.fileSize)
            bodyObject.put("type", entry.type)

            // Same uuid and timestamp as the fields above feed the token.
            bodyObject.put("token", buildToken(entry.appidstr, uuid, timestamp))
        } catch (e: Exception) {
            Log.e(LOG_TAG, "ReportXlogFileRequest createBody error", e)
        }
        return bodyObject.toString()
    }
}
