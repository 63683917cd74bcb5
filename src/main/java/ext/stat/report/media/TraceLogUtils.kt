package ext.stat.report.media

import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import app.stats.event.SDKEvent
import sg.bigo.opensdk.api.IAVContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Helpers of the log upload: the event that reports each of its steps, and the dates whose log
 * files an upload takes.
 */
object TraceLogUtils {

    /**
     * Reports SDK event 28 for one step of a log upload (requestType 1 task query, 2 token,
     * 3 upload, 4 report; uploadType 1 asked by the server, 2 asked by the app) with its code.
     */
    @JvmStatic
    fun reportUploadEvent(avContext: IAVContext, requestType: Int, uploadType: Int, resultCode: Int) {
        val uuid = DeviceIdUtils.getDeviceId(AppContext.context)
        avContext.statisticsManager.notifyEvent(SDKEvent(28).apply {
            // A missing device id is sent as an empty string.
            put("uuid", uuid ?: "")
            // Both types go out as one byte; toByte keeps the low 8 bits, and the values 1 to 4
            // fit.
            put("upload_type", uploadType.toByte())
            put("request_type", requestType.toByte())
            put("result_code", resultCode)
        })
    }

    /**
     * Today and the days before it, `days` dates in all, as yyyyMMdd, newest first.
     */
    @JvmStatic
    fun getRecentXlogDates(days: Int): List<String> {
        // A new formatter on every call, since a shared SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyyMMdd", Locale.US)
        val cal = Calendar.getInstance()
        val list = ArrayList<String>()
        // days of 0 or less give an empty list. days 3 gives today, yesterday and the day before,
        // in local time. Calendar carries across month and year ends.
        for (i in 0 until days) {
            list.add(format.format(cal.time))
            cal.add(Calendar.DATE, -1)
        }
        return list
    }
}
