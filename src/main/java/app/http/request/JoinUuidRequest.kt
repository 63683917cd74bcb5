/*
 * Builds the signed JSON body for the join log endpoint from a JoinUuidEntry plus the device id
 * and the media LBS IP. HttpRequest sends it and passes the result to the entry's callback. If a
 * put throws, the error is logged and the fields added so far are still sent.
 */
package app.http.request

import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import app.rtc.lbs.ConnectionManager
import org.json.JSONObject
import sg.bigo.opensdk.utils.Log

class JoinUuidRequest(val entry: JoinUuidEntry) : HttpRequest(entry.callBack) {

    override val primaryUrl: String = getBaseUrl() + "/log/join"
    override val fallbackUrl: String = getDefaultBaseUrl() + "/log/join"

    override fun createBody(): String {
        val bodyObject = JSONObject()
        try {
            val uuid = DeviceIdUtils.getDeviceId(AppContext.context) ?: ""
            val timestamp = System.currentTimeMillis()

            bodyObject.put("timestamp", timestamp)
            bodyObject.put("appidstr", entry.appidstr)
            bodyObject.put("uuid", uuid)
            // The IP is sent as its string form, taken from ConnectionManager when the body is
            // built.
            bodyObject.put("medialbs_ip", ConnectionManager.mediaLbsIp.toString())

            // uid is sent as a string, not a JSON number.
            bodyObject.put("uid", entry.uid.toString())
            bodyObject.put("channelName", entry.channelName)
            bodyObject.put("sid", entry.sid)

            // Signed with the same uuid and timestamp as the body fields above.
            bodyObject.put("token", buildToken(entry.appidstr, uuid, timestamp))
        } catch (e: Exception) {
            Log.e(LOG_TAG, "JoinUuidTask createBody error", e)
        }
        return bodyObject.toString()
    }
}
