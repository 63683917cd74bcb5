/*
 * Builds the signed JSON body for the getbfstoken log endpoint and lets HttpRequest send it, retry
 * on the default URL and pass the Response to the callback. The token is built from the same
 * appidstr, uuid and timestamp that go into the body.
 */
package app.http.request

import app.device.Response
import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import org.json.JSONObject

class GetBfsTokenRequest(val appidstr: String, callback: ((Response) -> Unit)?) :
    HttpRequest(callback) {
    override val primaryUrl: String = "${getBaseUrl()}/log/getbfstoken"

    override val fallbackUrl: String = "${getDefaultBaseUrl()}/log/getbfstoken"

    override fun createBody(): String {
        val body = JSONObject()
        try {
            val timestamp = System.currentTimeMillis()
            // Null device id becomes an empty string here so buildToken always gets a non-null
            // uuid.
            val uuid = DeviceIdUtils.getDeviceId(AppContext.context) ?: ""
            body.put("appidstr", appidstr)
            body.put("uuid", DeviceIdUtils.getDeviceId(AppContext.context))
            body.put("timestamp", timestamp)
            val token = buildToken(appidstr, uuid, timestamp)
            body.put("token", token)
            body.put("platform", 1)
        } catch (e: Exception) {
        }
        return body.toString()
    }
}
