/*
 * Polls a server for pending log-upload tasks and uploads local log files for the requested days.
 * startQueryUploadLoop posts uploadLoadXlogTask on the daemon handler; it calls queryUploadXlog
 * and reposts itself every queryInterval. When the query response reports exactly one task, the
 * response callback builds a date list and calls uploadXlog. uploadXlog runs a chain of steps: get
 * a token, upload the files matched by DateFileFilter, then report the URL, expiry and size, with
 * TraceLogUtils recording an event at each step. The isUploading flag lets only one chain run at a
 * time, and autoUploadXlogEnabled and lastQueryTime gate and pace the polling.
 */
package sg.bigo.opensdk.log

import android.os.Looper
import ext.stat.report.media.TraceLogUtils
import app.device.Response
import app.device.SdkHandlers
import app.device2.DeviceIdUtils
import app.sdk.core.env.context.AppContext
import lib.av.core.env.system.NetworkChecker
import lib.av.core.xlog.ITraceLogUploader
import xlog.XLogSettings
import app.upload.model.TokenInfo
import app.upload.model.UploadFileParams
import app.upload.model.UploadResult
import app.http.request.FindTaskRequest
import app.http.request.GetBfsTokenRequest
import app.http.request.ReportXlogEntry
import app.http.request.ReportXlogRequest
import app.log.AppLogFacade
import app.log.XlogFacade
import lib.av.upload.client.UploadClient
import lib.av.upload.client.UploadTask
import lib.av.upload.client.executor.UploadExecutors
import sg.bigo.opensdk.api.IUpLoadLogCallBack
import sg.bigo.opensdk.api.impl.AVContext
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.utils.Log
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

internal class TraceLogUploader(val avContext: AVContext) : ITraceLogUploader {

    companion object {
        val LOG_TAG = Constants.getLogTag("TraceLog_Uploader")
    }

    /**
     * Set by compareAndSet when a chain starts and cleared by the chain's callbacks when it ends;
     * a call made while it is set completes with code 5.
     */
    private val isUploading by lazy { AtomicBoolean(false) }
    /**
     * Read by queryUploadXlog, startQueryUploadLoop and the loop runnable; setting it to false
     * ends the loop at its next run, because the runnable returns without reposting itself.
     */
    var autoUploadXlogEnabled = false
    /**
     * Is 0 until the first query, which makes the first startQueryUploadLoop call post the task at
     * once.
     */
    private var lastQueryTime = 0L // ms

    // Reported code falls back to 64500 when there is no response
    private val callBack: (Response?) -> Unit = l@{ response : Response? ->
        TraceLogUtils.reportUploadEvent(avContext, 1, 1, response?.code ?: 64500)
        // A null or unsuccessful response stops here, after only the event report above.
        if (response != null && response.isSuccess()) {
            XlogFacade.info(LOG_TAG, "query response : $response")
            val result = response.result?.optString("data") ?: return@l
            val params = UploadFileParams(result)
            // Only a count of exactly 1 starts an upload; 0 or any larger count falls through to
            // the log line in the else branch.
            if(params.taskCount == 1){
                XlogFacade.info(LOG_TAG, "exist upload xlog task, before uploadXlog ")
                // Uses the task's time range when the task has one; otherwise it uses the three
                // most recent days.
                val dates: List<String> = if(params.taskInfo!=null) {
                    getXlogDates(params.taskInfo!!.startTime, params.taskInfo!!.endTime)
                } else{
                    TraceLogUtils.getRecentXlogDates(3)
                }
                // Passes no caller callback, so the only outcome is the flag and event reports;
                // uploadType 1 makes every event report use subtype 1.
                uploadXlog(null,dates, 1)
                return@l
            } else{
                XlogFacade.info(LOG_TAG, "not exist upload xlog task")
                return@l
            }
        }
    }

    // Every day from startTime to endTime inclusive, formatted as yyyyMMdd
    private fun getXlogDates(startTime: Long, endTime: Long): List<String> {
        val list = ArrayList<String>()
        try {
            var date = Date()
            date.time = startTime
            val endDate = Date()
            endDate.time = endTime
            val format = SimpleDateFormat("yyyyMMdd")
            // Steps by whole days from startTime's time of day, so the end day can be left out.
            // Example: start at 10:00 on day 1 and end at 09:00 on day 3 gives day 1 and day 2,
            // because day 3 at 10:00 is after endDate.
            while (date.before(endDate) || date == endDate) {
                val cal = Calendar.getInstance()
                cal.time = date
                list.add(format.format(cal.time))
                cal.add(Calendar.DATE, 1)
                Log.i("TraceLogUtils", "list : $list")
                date = cal.time
            }
        } catch (e: Exception) {
            // Any exception returns the dates collected so far, which can be an empty list.
            Log.e("TraceLogUtils", "getXlogDates error", e)
        }
        return list
    }

    override fun queryUploadXlog(){
        AppLogFacade.warn(LOG_TAG, "queryWhetherUploadXlog")
        if (!autoUploadXlogEnabled){
            XlogFacade.info(LOG_TAG, "queryWhetherUploadXlog but enableAutoUploadXlog is false, so return")
            return
        }
        if (!XLogSettings.getConfig().isEnable){
            XlogFacade.info(LOG_TAG, "queryWhetherUploadXlog but log enable is false, so return")
            return
        }
        val appId = avContext.developerInfo.appIdStr
        FindTaskRequest(appId, callBack).execute()
        // Recorded as soon as the request is issued, whatever its outcome, so the loop spaces
        // queries by issue time.
        lastQueryTime = System.currentTimeMillis()
    }

    override fun startQueryUploadLoop() {
        if (!XLogSettings.getConfig().isEnable){
            XlogFacade.info(LOG_TAG, "startQueryWeatherUploadLoop but xlog enable is false, so return")
            return
        }
        if (!autoUploadXlogEnabled){
            XlogFacade.info(LOG_TAG, "startQueryWeatherUploadLoop but xlog query loop enable is false, so return")
            AppLogFacade.info(LOG_TAG, "stopQueryWeatherUploadLoop")
            // When disabled, any pending run is cancelled, so the loop stops at once instead of at
            // its next run.
            SdkHandlers.getDaemonHandler().removeCallbacks(uploadLoadXlogTask)
            return
        }
        // Removing the pending run before posting again keeps repeated calls from stacking several
        // loops on the handler.
        SdkHandlers.getDaemonHandler().removeCallbacks(uploadLoadXlogTask)
        val passedTime = System.currentTimeMillis() - lastQueryTime
        XlogFacade.info(LOG_TAG, "startQueryWeatherUploadLoop, It's ${passedTime/1000}s since the last query, queryWhetherUploadXlogInterval : " +
                "${XLogSettings.getConfig().queryInterval/1000}s")
        // Example: with a 600000 ms interval and a last query 200000 ms ago, the next run is
        // posted 400000 ms later. A negative elapsed time, such as after the clock moves backward,
        // or an elapsed time at or past the interval posts it immediately.
        if(passedTime < XLogSettings.getConfig().queryInterval && passedTime >= 0){
            SdkHandlers.getDaemonHandler().postDelayed(uploadLoadXlogTask, XLogSettings.getConfig().queryInterval - passedTime)
        } else {
            SdkHandlers.getDaemonHandler().post(uploadLoadXlogTask)
        }
    }

    /**
     * Lazy, so the runnable can name itself and repost itself.
     */
    val uploadLoadXlogTask: Runnable by lazy {
        Runnable {
            // Both gates are checked again on every run, so turning either one off ends the loop
            // without any reposting.
            if(!autoUploadXlogEnabled || !XLogSettings.getConfig().isEnable){
                return@Runnable
            }
            queryUploadXlog()
            SdkHandlers.getDaemonHandler().postDelayed(uploadLoadXlogTask, XLogSettings.getConfig().queryInterval)
        }
    }

    /**
     * Accepts a file when its name contains any of the date strings as a substring. A null or
     * empty name is rejected, and an empty date list rejects every file.
     */
    private class DateFileFilter(private val dates: List<String>) : FileFilter{
        override fun accept(pathname: File?): Boolean {
            pathname?.name?.takeIf { it.isNotEmpty() }?.let { name->
                for(item in dates){
                    if(name.contains(item)) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * The checks run in a fixed order: logging disabled gives code 6, no network gives 1, and an
     * upload already running gives 5. Later steps report 2 when the token fails, 3 when the upload
     * fails or the result is empty, 4 when the result or report is bad, and 0 on success.
     */
    fun uploadXlog(callBack: IUpLoadLogCallBack?, dates : List<String>, uploadType : Int){
        try {
            if (!XLogSettings.getConfig().isEnable){
                XlogFacade.info(LOG_TAG, "uploadXlog but log enable is false, so return")
                callBack?.onCompletion(6)
                return
            }

            if (!NetworkChecker.isAvailable()) {
                AppLogFacade.warn(LOG_TAG, "uploadXlog but network is unAvailable, so return")
                callBack?.onCompletion(1)
                return
            }

            // Setting the flag atomically means two callers running at once cannot both start a
            // chain.
            if (!isUploading.compareAndSet(false, true)) {
                AppLogFacade.warn(LOG_TAG, "uploadXlog is processing, return")
                callBack?.onCompletion(5)
                return
            }

            XlogFacade.info(LOG_TAG, "upload xlog, start getBfsToKen")
            val callback: (Response?) -> Unit = callback@ { response ->
                val result = response?.result?.optString("data")
                // Built even when the response or its data is null; the token check below handles
                // that case.
                val info = TokenInfo(result)
                TraceLogUtils.reportUploadEvent(avContext, 2, if(uploadType == 1) 1 else 2, response?.code ?: 64500)
                val token = info.token
                // A missing token ends the chain here, so no files are read or sent.
                if (token.isNullOrEmpty()) {
                    XlogFacade.error(LOG_TAG, "getBfsToKen failed, can not uplodad xlog")
                    isUploading.set(false)
                    callBack?.onCompletion(2)
                    return@callback
                } else {
                    XlogFacade.info(LOG_TAG, "getBfsToKen success, start uploadXlog, dates : $dates")
                    val saveDay = info.saveDay

                    // The last step of the chain; the caller receives 0 only when the report
                    // request succeeds, otherwise 4, and the flag is then cleared.
                    val reportCallback: (Response?) -> Unit = callback@ { response->
                        TraceLogUtils.reportUploadEvent(avContext, 4, if(uploadType == 1) 1 else 2, response?.code ?: 64500)
                        XlogFacade.warn(LOG_TAG, "finish report xlog, result : $response")
                        val ret = response?.isSuccess() ?: false
                        callBack?.onCompletion(if (ret) 0 else 4)
                        isUploading.set(false)
                        return@callback
                    }

                    val callback = object : UploadClient.ResponseCallback {
                        override fun onSuccess(code: Int, result: String?) {
                            try {
                                XlogFacade.info(
                                    LOG_TAG,
                                    "uploadXlog onUploadSuccess p0 : $code, p1 : $result, saveDay : $saveDay"
                                )
                                TraceLogUtils.reportUploadEvent(avContext, 3, if(uploadType == 1) 1 else 2, code)
                                // An empty upload result means there is no URL to report, so the
                                // chain ends with code 3.
                                if (result.isNullOrEmpty()) {
                                    XlogFacade.error(LOG_TAG, "uploadXlog success but xlog sdk not return result json, so fail")
                                    isUploading.set(false)
                                    callBack?.onCompletion(3)
                                    return
                                }
                                val uploadResult = UploadResult(result)

                                val instance = Calendar.getInstance()
                                // The expiry is today plus saveDay days. Calendar is lenient by
                                // default, so an overflowing day-of-year rolls into the next year;
                                // for example, December 28 plus 7 becomes January 4.
                                instance.set(Calendar.DAY_OF_YEAR, instance.get(Calendar.DAY_OF_YEAR) + saveDay.toInt())
                                val newDate = instance.time
                                val sdf = SimpleDateFormat("yyyy-MM-dd")
                                val newTime = sdf.format(newDate)
                                uploadResult.expire = newTime
                                // Only a non-empty URL is reported; otherwise the chain ends with
                                // 4 and no report request is sent.
                                if (uploadResult.url.isNotEmpty()) {
                                    XlogFacade.info(LOG_TAG, "uploadXlog success, start report xlog to web")
                                    val appId = avContext.developerInfo.appIdStr
                                    val reportXlogEntry = ReportXlogEntry(appId,uploadResult.url,uploadResult.expire,uploadResult.sizeKb,uploadType,reportCallback)
                                    val reportXlogRequest = ReportXlogRequest(reportXlogEntry)
                                    reportXlogRequest.execute()
                                } else {
                                    XlogFacade.error(LOG_TAG, "uploadXlog success but xlog sdk return invalid json, so fail")
                                    callBack?.onCompletion(4)
                                    isUploading.set(false)
                                }
                            } catch (e: Exception) {
                                XlogFacade.errorWithThrowable(LOG_TAG, "onUploadSuccess error", e)
                                // getAndSet reports completion only if no earlier path in this
                                // callback has already cleared the flag, so the caller is not
                                // notified twice.
                                if (isUploading.getAndSet(false)) {
                                    callBack?.onCompletion(4)
                                }
                            }
                        }

                        override fun onFailure(code: Int, message: String?, throwable: Throwable?) {
                            XlogFacade.error(LOG_TAG,"uploadXlog onUploadFailure p0 : $code, p1 : $message, p2 : $throwable")
                            callBack?.onCompletion(3)
                            // Clears the flag so that a later call, whether manual or from a
                            // query, can start a new chain.
                            isUploading.set(false)
                            TraceLogUtils.reportUploadEvent(avContext, 3, if(uploadType == 1) 1 else 2, code)
                        }
                    }

                    val uploadParams = UploadClient.UploadParams().apply {
                        this.token = token
                        this.dateFilter = DateFileFilter(dates)
                        this.callback = callback
                        this.deviceId = DeviceIdUtils.getDeviceId(AppContext.context)
                        val xlogSettings = XLogSettings.getConfig()
                        // Picks the China or the general upload URL from the config; when that URL
                        // is null or empty, the UploadParams default is kept.
                        val url = if (xlogSettings.isChina) xlogSettings.bfsCnUrl else xlogSettings.bfsUrl
                        if (!url.isNullOrEmpty()) {
                            this.xlogUrl = url
                        }
                    }

                    // On the main thread the upload is handed to the upload executor; on any other
                    // thread it runs directly on the calling thread.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        UploadExecutors.executor.execute(UploadTask(uploadParams))
                    } else {
                        UploadClient.upload(
                            uploadParams.callback,
                            uploadParams.deviceId,
                            uploadParams.appId,
                            uploadParams.expireDay,
                            uploadParams.xlogUrl,
                            uploadParams.token,
                            uploadParams.dateFilter
                        )
                    }
                }
            }
            // Starts the chain; every later step runs from this token callback.
            GetBfsTokenRequest(avContext.developerInfo.appIdStr, callback).execute()
        } catch (e: Exception) {
            // Exceptions here are only logged, and the caller's callback is not invoked from this
            // path.
            XlogFacade.errorWithThrowable(LOG_TAG,"uploadXlog error",e)
        }
    }
}
