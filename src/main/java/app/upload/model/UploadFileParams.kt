/*
 * Parses upload task parameters: taskCount comes from "taskcount", and a nested TaskInfo is built
 * only when the count is exactly one. TaskInfo parses the "taskinfo" string on its own and keeps
 * only the start and end times, in milliseconds. A failure at either level is logged and leaves
 * the defaults, 0 and null.
 */
package app.upload.model

import app.log.AppLogFacade
import org.json.JSONObject
import sg.bigo.opensdk.api.impl.Constants

/**
 * Upload file params parsed from a JSON string with "taskcount" and "taskinfo".
 */
class UploadFileParams(val rawData: String) {

    var taskCount: Int = 0
    var taskInfo: TaskInfo? = null

    init {
        try {
            val jObj = JSONObject(rawData)
            taskCount = jObj.optInt("taskcount")
            // With a taskcount of 0 or 2, taskInfo stays null.
            if (isSingleTask()) {
                // A missing "taskinfo" key gives an empty string here, so TaskInfo skips parsing
                // and keeps times of 0.
                taskInfo = TaskInfo(jObj.optString("taskinfo"))
            }
        } catch (e: Exception) {
            AppLogFacade.errorWithThrowable(logTag, "UploadFileParams parse error,", e)
        }

    }

    fun isSingleTask(): Boolean {
        return taskCount == 1
    }

    /**
     * Task info parsed from the "taskinfo" JSON; only the start and end times are kept.
     */
    class TaskInfo(val rawJson: String?) {

        var startTime: Long = 0L
        var endTime: Long = 0L

        init {
            rawJson.takeIf { !it.isNullOrEmpty() }?.also {
                try {
                    val jObj = JSONObject(it)
                    jObj.optString("taskid")
                    jObj.optString("sendtime")
                    jObj.optString("appidstr")
                    jObj.optString("uuid")
                    // 秒--> 毫秒
                    startTime = jObj.optLong("starttime") * 1000
                    endTime = jObj.optLong("endtime") * 1000
                    jObj.optString("handler")
                } catch (error: Exception) {
                    AppLogFacade.errorWithThrowable(logTag, "TaskInfo parse error,", error)
                }
            }
        }
    }


    companion object {
        private val logTag = Constants.getLogTag("TraceLog_FileParams")
    }
}
