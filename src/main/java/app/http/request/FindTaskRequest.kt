/*
 * Posts the app id string and device id as JSON to the findtask log endpoint through HttpRequest,
 * which tries the configured base URL and then the default one.
 */
package app.http.request

import app.device.Response
import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import org.json.JSONObject

class FindTaskRequest(
    val appidstr: String,
    callback: ((Response) -> Unit)?
) : HttpRequest(callback) {
    override val primaryUrl: String = "${getBaseUrl()}/log/findtask"

    override val fallbackUrl: String = "${getDefaultBaseUrl()}/log/findtask"

    override fun createBody(): String {
        val bodyObject = JSONObject()
        // A failing put is swallowed, so the body may be partial or "{}" but is still sent.
        try {
            bodyObject.put("appidstr", appidstr)
            bodyObject.put("uuid", DeviceIdUtils.getDeviceId(AppContext.context))
        } catch (e: Exception) {}
        return bodyObject.toString()
    }
}
