/*
 * Gathers SDK statistic events and audio/video snapshots into per-session report records, then
 * uploads them one at a time over HTTP from a dedicated handler thread. start opens a session
 * record and saves it to the current cache. Events join it, or are buffered while no session is
 * open. Each snapshot call or stop copies the record into the upload queue and resets it.
 * ReportTask sends the queue head and moves entries that hit network errors into the old-data
 * cache, which construction reloads along with any unfinished record.
 */
package sg.bigo.opensdk.libreport.statistic

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import app.device.NetworkUtils
import sg.bigo.opensdk.libreport.cache.FileCache
import sg.bigo.opensdk.libreport.cache.ICache
import sg.bigo.opensdk.libreport.cache.LimitedArrList
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.report.HttpReport
import sg.bigo.opensdk.libreport.report.IReport
import sg.bigo.opensdk.utils.Log

/**
 * 统计上报，目前可以维护两份数据，一份是缓存数据，一份是上传数据
 */
class StatisticReporter(context: Context) {
    /**
     * Every posted runnable, uploads included, runs on this one thread. The only exceptions are
     * the fields that start writes directly.
     */
    lateinit var handlerThread: HandlerThread
    lateinit var handler: Handler
    /**
     * Written by start on the caller's thread and read by genIndex and genTraceId.
     */
    var joinChannelClientTs = 0L
    var joinChannelSvcTs = 0L
    var createChannelTs = 0L
    //上传间隔
    var reportInterval = 3000//ms

    //上传数据列表，前提是当前list没有被上传的在队列排列
    var reportData: LimitedArrList<SDKReportInfo> = object : LimitedArrList<SDKReportInfo>(MAX_COUNT) {
        // Only a true report flag schedules an upload. ReportTask removes its own pending copies,
        // so repeated adds do not stack runs.
        override fun notifyDataChanged(report: Boolean) {
            if (report) {
                handler.postDelayed(reportTask, TASK_INTERVAL)
            }
        }
    }

    var reportTask: ReportTask = ReportTask(HttpReport())
    /**
     * OLD_CACHE holds entries kept after network failures, and CUR_CACHE holds the open session
     * record.
     */
    var cacheMange: ICache<SDKReportInfo> = FileCache("${context.cacheDir.absolutePath}/${CacheName}", MAX_SIZE, MAX_COUNT)

    /**
     * Restored old entries are added with report=false, so no upload is scheduled here. A leftover
     * current record is marked state 2 and queued, and its cache is cleared so it is not restored
     * twice.
     */
    init {
        handlerThread = HandlerThread("Statistic-report")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        //加载本地缓存
        handler.post(object : Runnable {
            override fun run() {
                cacheMange.loadArr(OLD_CACHE)?.let {
                    Log.d(TAG, "StatisticRepoerter() called $it")
                    reportData.addAll(it.toMutableList(), false)
                }
                cacheMange.load(CUR_CACHE)?.let {
                    it.curState = 2
                    reportData.add(it)
                    cacheMange.save(CUR_CACHE, null)
                }
            }
        })
    }
    //尚无当前上报信息时暂存的事件列表
    var cacaheEventList = mutableListOf<LibOpenEvent>()
    /**
     * Open session record, null before start and after stop.
     */
    var curReportInfo: SDKReportInfo? = null
    /**
     * Returns null when no session is open. Otherwise it stamps the session's trace id, merges the
     * session into a fresh record and resets the session. A state-0 session lacking
     * JoinChannelComplete becomes state 1 before the copy.
     */
    private fun genReportInfo(index: UInt): SDKReportInfo? {
        curReportInfo ?: return null
        //复制当前数据后重置
        val ret = SDKReportInfo().apply {
            curReportInfo?.let {
                if (it.curState == 0.toByte() && !hasjoinChannelEvent(it.cEvents.eventList)) {
                    it.curState = 1
                }
                it.traceId = genTraceId(index)
                merge(it)
                it.reset()
            }
        }
        return ret
    }

    private fun hasjoinChannelEvent(eventList: MutableList<LibOpenEvent>?): Boolean {
        eventList?.iterator()?.forEach {
            if (it.eventId == LibOpenEvents.EVENT_ID.JoinChannelComplete) {
                return true
            }
        }
        return false
    }

    /**
     * 事件添加到统计列表
     */
    fun addStaticticEvent(event: LibOpenEvent) {
        handler.post(object : Runnable {
            override fun run() {
                Log.d(TAG, "addStaticticEvent:${LibOpenEvents.EVENT_ID.getName(event.eventId)} $event")
                // The new event goes in before the events buffered earlier, and LeaveChannel marks
                // the session state 2. With no session open, LeaveChannel is dropped and other
                // events are buffered.
                curReportInfo?.let {
                    it.cEvents.eventList.add(event)
                    it.cEvents.eventList.addAll(cacaheEventList)
                    cacaheEventList.clear()
                    if (event.eventId == LibOpenEvents.EVENT_ID.LeaveChannel) {
                        it.curState = 2
                    }
                } ?: run {
                    if (event.eventId != LibOpenEvents.EVENT_ID.LeaveChannel) {
                        cacaheEventList.add(event)
                    }
                }
            }
        })

    }

    /**
     * 添加新的数据
     */
    fun addStaticticEvent(audioData: ByteArray?, videoData: ByteArray?, seq: UInt) {
        handler.post(object : Runnable {
            override fun run() {
                // The trace id uses the caller's seq as its index rather than genIndex.
                genReportInfo(seq)?.let {
                    it.audioData = audioData
                    it.videoData = videoData
                    reportData.add(it)
                }
            }
        })
    }

    /**
     * 开始一轮上报
     */
    fun start(
            reportInfo: SDKReportInfo,
            roomCreateTs: Long,
            joinTs: Long,
            interval: Int,
            createChannelTs: Long
    ) {
        // Set at once on the caller's thread, so the genIndex call below already sees these
        // values.
        joinChannelClientTs = joinTs
        joinChannelSvcTs = roomCreateTs
        reportInterval = interval
        this.createChannelTs = createChannelTs
        reportInfo.traceId = genTraceId(genIndex())

        handler.post(object : Runnable {
            override fun run() {
                //原来的也添加到队列里
                Log.d(TAG, "start() called with: reportInfo = $reportInfo, roomCreateTs = $roomCreateTs, joinTs = $joinTs, interval = $interval")
                // A session left open from an earlier start is queued before being replaced.
                curReportInfo?.let { reportData.add(it) }
                curReportInfo = reportInfo
                cacheMange.save(CUR_CACHE, curReportInfo)
            }
        })
    }

    /**
     * 结束一轮上报
     */
    fun stop(audioData: ByteArray?, videoData: ByteArray?) {
        handler.post(object : Runnable {
            override fun run() {
                Log.d(TAG, "stop() called with: audioData = $audioData, videoData = $videoData")
                // After the final snapshot is queued, CUR_CACHE is overwritten with null so
                // nothing is restored later.
                genReportInfo(genIndex())?.let {
                    it.audioData = audioData
                    it.videoData = videoData
                    reportData.add(it)
                }
                curReportInfo = null
                cacaheEventList.clear()
                cacheMange.save(CUR_CACHE, curReportInfo)
            }
        })
    }

    /**
     * The high 32 bits come from createChannelTs, whose upper bits are shifted out, and the low 32
     * come from index. For example, 5 and 3 give 5·2^32+3 = 21474836483.
     */
    fun genTraceId(index: UInt): ULong {
        var traceid = createChannelTs.toULong()
        traceid = traceid shl 32
        traceid = traceid or index.toULong()
        return traceid
    }

    /**
     * 计算下标
     */
    fun genIndex(): UInt {
        if (joinChannelSvcTs == 0L) {
            return 0u
        }
        // Counts intervals of estimated server time. With joinChannelSvcTs 10000, 7000 ms since
        // the client join and an interval of 3000, the index is 17000/3000 = 5. An interval of 0
        // throws.
        val now = NetworkUtils.getCurrentTimeMillis()
        return ((now - joinChannelClientTs + joinChannelSvcTs) / reportInterval).toInt().toUInt()
    }

    /**
     * 移除所有待执行的任务
     */
    fun stopReport() {
        // This also discards event, start and stop posts that have not run yet.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 上传任务
     */
    inner class ReportTask(var report: HttpReport) : Runnable {
        override fun run() {
            handler.removeCallbacks(this)
            // When both the queue and OLD_CACHE are empty, the task returns without rescheduling
            // until the next scheduling add.
            if (reportData.isEmpty()) {
                cacheMange.loadArr(OLD_CACHE)?.apply { reportData.addAll(this) }
            }
            if (reportData.isEmpty()) {
                return
            }
            // Each run handles only the head entry. A result outside the listed codes leaves it at
            // the head for a retry.
            reportData[0]?.let {
                if (!it.isValid()) {
                    reportData.remove(it)
                    return@let
                }
                when (report.report(it)) {
                    IReport.ReportResult.CODE_NOERR -> {
                        if (reportData.size != 0 && reportData.size % 20 == 0)
                            Log.e(TAG, "report CODE_NOERR called $ size: ${reportData.size} ,send data size ${it.size()}")
                        reportData.remove(it)
                    }
                    IReport.ReportResult.CODE_NETWORK -> {
                        Log.d(TAG, "report CODE_NETWORK called $ size: ${reportData.size} ,send data size ${it.size()}")
                        cacheMange.instert(OLD_CACHE, it)
                        reportData.remove(it)
                    }
                    IReport.ReportResult.CODE_DATAERR -> {
                        Log.d(TAG, "report CODE_DATAERR called $ size: ${reportData.size} ,send data size ${it.size()}")
                        reportData.remove(it)
                    }
                    else -> {
                        Log.d(TAG, "report else called $ size: ${reportData.size} ,send data size ${it.size()}")
                    }
                }
            }
            // Reached even after an invalid entry is dropped, so the queue drains at one entry per
            // TASK_INTERVAL.
            handler.postDelayed(this, TASK_INTERVAL)
        }

    }
}
