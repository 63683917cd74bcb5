/*
 * Builds a callback that reports the outcome of a join request as statistics event 27. The event
 * carries the device id (empty if none), the given uid and the response code.
 */
package sg.bigo.opensdk.log.stat

import app.device.Response
import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import app.stats.event.SDKEvent
import sg.bigo.opensdk.api.IAVContext

fun getJoinUuidCallBack(avContext: IAVContext, uid: Long): (Response?) -> Unit = { response ->
    val statisticsManager = avContext.statisticsManager
    val uuid = DeviceIdUtils.getDeviceId(AppContext.context)
    // 64500 is reported when no response is available
    val resultCode = response?.code ?: 64500
    val sDKEvent = SDKEvent(27).apply {
        put("uuid", uuid ?: "")
        put("uid", uid)
        put("result_code", resultCode)
    }
    statisticsManager.notifyEvent(sDKEvent)
}
