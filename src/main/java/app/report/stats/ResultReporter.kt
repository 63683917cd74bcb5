/*
 * When run, sends user event 48 to the context's statistics manager with the device id and whether
 * XLog is enabled in the current config.
 */
package app.report.stats

import sg.bigo.opensdk.api.IAVContext
import app.stats.event.UserEvent
import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import xlog.XLogSettings

class ResultReporter(val avContext: IAVContext) : Runnable {

    override fun run() {
        val statisticsManager = avContext.getStatisticsManager()
        val uuid = DeviceIdUtils.getDeviceId(AppContext.context)
        // 0 when XLog is enabled, 1 otherwise, read each time run executes.
        val resultCode = if (XLogSettings.getConfig().isEnable) 0 else 1
        statisticsManager.notifyEvent(UserEvent(48).apply {
            put("uuid", uuid ?: "")
            put("result_code", resultCode)
        })
    }
}
