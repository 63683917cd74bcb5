/*
 * Collects SDK usage statistics. Each event given to notifyEvent is posted to a dedicated
 * HandlerThread, which updates the shared StatManager snapshot by event source and type and then
 * hands the same event to ReportAdapter. ReportAdapter turns it into LibOpenEvent records for
 * StatisticReporter. Lifecycle, audio-focus and volume callbacks registered in init feed device
 * events into the same path. A non-PK type 24 user event starts a reporting session, a periodic
 * Timer and a volume receiver; type 25 stops them. The LeaveChannel record takes final audio/video
 * data, stops the reporter and replaces StatManager with a fresh one.
 */
package sg.bigo.opensdk.api.impl

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.telephony.TelephonyManager
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.libreport.biz.ITimerRunner
import sg.bigo.opensdk.libreport.biz.Timer
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.statistic.StatisticReporter
import sg.bigo.opensdk.stat.AudioManagerObserver
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.stat.info.StatManager
import app.stats.event.BaseEvent
import app.stats.event.DeviceEvent
import app.stats.event.EmptyEvent
import app.stats.event.SDKEvent
import app.stats.event.UserEvent
import app.device.NetworkUtils
import app.audio2.MediaUtil
import app.log2.AudioFocusHelper

const val TAG = "StatisticsManager"

/**
 * Construction has side effects: it starts the "bigosdk-Statistics" thread and registers
 * lifecycle, audio-focus and volume listeners.
 */
@SuppressLint("ServiceCast")
class StatisticsManager(avCtx: IAVContext) : IStatisticsManager {
    private val mAvContext = avCtx
    /**
     * Snapshot of the current channel session. It is replaced with a new StatManager after the
     * LeaveChannel record is reported, so code must read it through this field each time rather
     * than keep a reference.
     */
    private var statManager = StatManager(mAvContext)
    /**
     * Thread whose looper runs every posted notifyEvent task and, through sStatisticsHandler, the
     * report Timer's ticks, in post order.
     */
    private val sStatisticsHT: HandlerThread
    private var sStatisticsHandler: Handler
    private lateinit var volumeObserver: AudioManagerObserver
    private val report: ReportAdapter

    override fun getStatManager(): StatManager = statManager

    /**
     * Order matters here: the handler has to exist before ReportAdapter is built, because its
     * Timer takes sStatisticsHandler. volumeObserver is assigned last, and it is first used in
     * ReportAdapter.start, which runs only once a join event has been processed.
     */
    init {
        sStatisticsHT = HandlerThread("bigosdk-Statistics")
        sStatisticsHT.start()
        sStatisticsHandler = Handler(sStatisticsHT.looper)
        report = ReportAdapter()
        val application: Application? = mAvContext.context as Application?
        if (application != null) {
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                // Starting background state, captured at registration; later checks compare
                // against it so that only transitions produce events.
                var isBackground = NetworkUtils.isAppInBackground(mAvContext.context)

                override fun onActivityPaused(activity: Activity) {}

                override fun onActivityStarted(activity: Activity) {}

                override fun onActivityDestroyed(activity: Activity) {}

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityStopped(activity: Activity) {
                    // Nothing is tracked until a join result code has been stored (the type 24
                    // user event sets joinResCode). Until then isBackground keeps its starting
                    // value.
                    if (statManager.joinResCode == 0) {
                        return
                    }
                    val background: Boolean = NetworkUtils.isAppInBackground(mAvContext.context)
                    if (background != isBackground) {
                        isBackground = background
                        // A type 1 device event carries isBackground as 1 or 0; handleDevEvent
                        // turns it into a BacakGroundChange record.
                        val deviceEvent = DeviceEvent(1)
                        deviceEvent.put("isBackground", if (background) 1 else 0)
                        notifyEvent(deviceEvent)
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityResumed(activity: Activity) {
                    if (statManager.joinResCode == 0) {
                        return
                    }
                    // A resumed activity means the app is in the foreground, so no system check is
                    // made; an event goes out only when the stored state was background.
                    if (isBackground) {
                        isBackground = false
                        val deviceEvent = DeviceEvent(1)
                        deviceEvent.put("isBackground", 0)
                        notifyEvent(deviceEvent)
                    }
                }
            })
        }
        // Each audio focus change becomes a type 2 device event carrying the stream type and the
        // focus change.
        AudioFocusHelper.getInstance(avCtx.context).addListener(object : AudioFocusHelper.FocusListener {
            override fun onAudioFocusCahanged(streamType: Int, focusChange: Int) {
                val deviceEvent = DeviceEvent(2)
                deviceEvent.put("streamType", streamType)
                deviceEvent.put("focusType", focusChange)
                notifyEvent(deviceEvent)
            }

        })
        // Volume and headset callbacks go to ReportAdapter; the broadcast receiver itself is
        // registered in ReportAdapter.start and removed in stop.
        volumeObserver = AudioManagerObserver(avCtx.context)
        volumeObserver.setVolumeChangeListener(report)
    }

    /**
     * Returns at once. The event is read and processed later on the statistics thread, first into
     * StatManager and then by ReportAdapter.
     */
    public override fun notifyEvent(event: BaseEvent) {
        Log.i("StatisticsManager", "notifyEvent() called $event")
        sStatisticsHandler.post(Runnable {
            with(event) {
                // source selects the event class: 1 user, 2 SDK, 3 device. Other sources skip the
                // StatManager update but still reach ReportAdapter, which also accepts source 4.
                when (source) {
                    1 -> {
                        val de: UserEvent = this as UserEvent
                        val evt: BaseEvent = de
                        when (de.type) {
                            // Types 52 and 53 both set joinChannelTs from the event time; totalTs,
                            // getElapsedTsFromJoinChannel and the SDK timings below are measured
                            // from it.
                            52 -> statManager.joinChannelTs = evt.getLong("time")
                            53 -> statManager.joinChannelTs = evt.getLong("time")
                            54 -> {}
                            // A non-PK type 23 prepares a new session: it stores the app id, the
                            // last leave time and localJoinTs, which is the base of
                            // ReportAdapter.eventTs. A PK one only sets isPK.
                            23 -> {
                                statManager.isPK = evt.getBoolean("isPk")
                                if (!evt.getBoolean("isPk")) {
                                    statManager.appIdStr = statManager.avContext.developerInfo.appIdStr
                                    val time = evt.getLong("time")
                                    statManager.lastLeaveTs = time
                                    // Stored relative to NetworkUtils.startTimeMillis, the base that eventTs
                                    // measures against.
                                    statManager.localJoinTs = time - NetworkUtils.startTimeMillis
                                    statManager.isPK = evt.getBoolean("isPk")
                                }
                            }
                            // Outside PK, the join result fills the snapshot that
                            // exportPCSSDKEvent copies into the report header, and statId is also
                            // copied to serverTs. reportInterval is multiplied by 1000 into
                            // netState, so 5 becomes 5000, and exportPCSSDKEvent divides it back.
                            24 -> {
                                if (!statManager.isPK) {
                                    statManager.statId = evt.getInt("serverTs");
                                    statManager.joinTime = evt.getLong("elapsedTime").toInt()
                                    statManager.joinResCode = evt.getInt("resCode")
                                    statManager.appIdInt = evt.getInt("appId")
                                    statManager.msIpList = evt.getList("msIp")
                                    statManager.vsIpList = evt.getList("vsIp")
                                    statManager.serverTs = statManager.statId
                                    statManager.uid = evt.getLong("uid")
                                    statManager.channelName = evt.getString("channelName")
                                    statManager.sid = evt.getLong("sid")
                                    statManager.serverCreateTs = evt.getLong("createChannelTs")
                                    statManager.serverUpdateTs = evt.getLong("joinChannelTs")
                                    statManager.netState = (evt.getByte("reportInterval") * 1000)
                                    statManager.tokenRemainSeconds = evt.getInt("tokenRemainSeconds")
                                } else {
                                    evt.getString("channelName")
                                    evt.getLong("sid")
                                    if (evt.getInt("resCode") != 200) statManager.isPK = false
                                }
                            }
                            47 -> statManager.isPK = false
                            31 -> statManager.roleType = evt.getByte("roomType")
                            25 -> {
                                val time = evt.getLong("time")
                                statManager.leaveChannelTs = time
                                // Duration since joinChannelTs, truncated to Int; a join at 1,000
                                // and a leave at 61,000 give 60,000.
                                statManager.totalTs = (time - statManager.joinChannelTs).toInt()
                            }
                            22 -> {
                                statManager.regisResCode = evt.getInt("resCode")
                                statManager.userAccount = evt.getString("userAccount")
                                statManager.registTime = evt.getInt("regTime")
                            }
                            // enable maps to linkState 0 and its absence to 3; onVolumeChanged
                            // accepts only the stream type equal to this value.
                            35 -> statManager.linkState = if (evt.getBoolean("enable")) 0 else 3
                            11 -> statManager.rendererViewHashCode = evt.getInt("viewHashCode")
                            4 -> statManager.enableCustomVideoCapture = evt.getBoolean("enable")
                            26 -> statManager.tokenRemainSeconds = evt.getInt("tokenRemainSeconds")
                            20 -> statManager.retryCount = evt.getInt("role")
                            // Type 44 comes from ClientConfig.setAppConfig. The country code and
                            // flag are kept here until exportPCSSDKEvent adds a SetAppConfig
                            // record for them.
                            44 -> {
                                statManager.extraString = evt.getString("mChannelCountryCode")
                                statManager.errorCode = evt.getInt("flag")
                            }
                        }
                    }
                    3 -> run {
                        val de: DeviceEvent = this as DeviceEvent
                        when (de.type) {
                            // For a type 0 device event the network type is read again from the
                            // system, not taken from the event.
                            0 -> statManager.netType = NetworkUtils.getNetworkType(statManager.avContext.context).toShort()
                        }
                    }
                    2 -> {

                        val de: SDKEvent = this as SDKEvent
                        val evt: BaseEvent = de
                        // Types 16, 11, 12 and 13 store their elapsed value, and types 9 and 19
                        // store the time since joinChannelTs; dump prints these fields under its
                        // first-frame and connection labels.
                        when (de.type) {
                            0 -> statManager.lastSDKErr = evt.getInt("errCode");
                            16 -> statManager.frameCount = evt.getInt("elapsed")
                            11 -> statManager.renderCount = evt.getInt("elapsed")
                            8 -> statManager.renderStatus = evt.getInt("elapsed")
                            9 -> statManager.serverPort = (evt.getLong("time") - statManager.joinChannelTs).toInt()
                            12 -> statManager.callbackCount = evt.getInt("elapsed")
                            13 -> statManager.mediaPort = evt.getInt("elapsed")
                            19 -> statManager.statusCode = (evt.getLong("time") - statManager.joinChannelTs).toInt()
                            // LbsTime is kept only while joinTime is still 0 and a join timestamp
                            // exists, that is, after a join starts and before its result is
                            // stored; JoinChannelComplete later reports it.
                            26 -> if (statManager.joinTime == 0 && statManager.joinChannelTs > 0) {
                                statManager.sequence = evt.getULong("LbsTime")
                            }
                            else -> {}
                        }
                    }
                    else -> {}
                }
                // Runs after the StatManager update, so the report handlers see the new values,
                // such as joinChannelTs or the stored join fields.
                report.notifyEvent(event)
            }
        })
    }

    /**
     * The URL becomes the reporter's base remote URL and is used for later uploads.
     */
    override fun setReportUrl(reportUrl: String?) {
        report.setRemoteReportUrl(reportUrl)
    }

    /**
     * Milliseconds since joinChannelTs, truncated to Int, or 0 when no join time has been
     * recorded.
     */
    override fun getElapsedTsFromJoinChannel(): Int = statManager.run {
        if (joinChannelTs == 0L) {
            0
        } else {
            (NetworkUtils.getCurrentTimeMillis() - joinChannelTs).toInt()
        }
    }

    /**
     * Appends StatManager values as labelled lines. Several labels differ from the field names:
     * serverPort is printed as firstVideoPkgTime and statusCode as netConnectedTime.
     */
    override fun dump(sb: StringBuilder) {
        statManager.run {
            sb.append("joinChannelUseTime $joinTime\n")
            sb.append("vsIp ${MediaUtil.joinIps(vsIpList)}\n")
            sb.append("msIp ${MediaUtil.joinIps(msIpList)}\n")
            sb.append("netConnectedTime  $statusCode\n")
            sb.append("firstAudioDecodeTime $frameCount\n")
            sb.append("firstAudioFrameTime $renderCount\n")
            sb.append("firstVideoPkgTime $serverPort\n")
            sb.append("firstVideoDecodeTime $callbackCount\n")
            sb.append("firstVideoFrameTime $mediaPort\n")
        }
    }


    /**
     * Turns processed events into LibOpenEvent records on the statistics thread and drives the
     * periodic report as both the Timer's runner and the volume observer's listener. It holds at
     * most one pending volume record, which is flushed before the next non-volume user record or
     * at the next tick.
     */
    inner class ReportAdapter : ITimerRunner, AudioManagerObserver.VolumeChangeListener {
        /**
         * Tick period of the report Timer, in milliseconds.
         */
        var interval = 3000.toLong()
        var reportTimer = Timer(interval, this, sStatisticsHandler)
        val reportImpl: StatisticReporter
        /**
         * Latest volume record not yet reported; a newer one replaces it, so a burst of volume
         * changes yields one record.
         */
        var audioVolEvent: LibOpenEvent? = null;
        /**
         * Frame-rate figure from the previous tick, used to report a change only when the value
         * differs.
         */
        var blackFrameRatio: Float = 0F;

        /**
         * Last network type seen, starting from the StatManager value at construction; only a
         * different type produces a NetworkChangeEvent.
         */
        var networkType = statManager.netType.toInt();

        init {
            reportImpl = StatisticReporter(mAvContext.context)
        }

        fun setRemoteReportUrl(url: String?) {
            reportImpl.reportTask.report.baseRemoteUrl = url
        }

        /**
         * Dispatches by source; any source other than 1 to 4 is dropped without a record.
         */
        fun notifyEvent(event: BaseEvent) {
            when (event.source) {
                1 -> {
                    handleUserEvent(event as UserEvent)
                }
                2 -> {
                    handleSDKEvent(event as SDKEvent)
                }
                3 -> {
                    handleDevEvent(event as DeviceEvent)
                }
                4 -> {
                    handleStatisticEvent(event as EmptyEvent)
                }
            }
        }

        /**
         * Clears the per-session pending state once a session has ended.
         */
        private fun reset() {
            blackFrameRatio = 0F
            audioVolEvent = null;
        }

        private fun handleStatisticEvent(e: EmptyEvent) {
            // statistic events add nothing to the report
        }


        /**
         * Builds at most one record for the event type; a type with no case here produces none.
         * After the switch, any pending volume record is added before this record, which keeps the
         * two in order.
         */
        private fun handleUserEvent(e: UserEvent) {
            var ev: LibOpenEvent? = null

            when (e.type) {
                23 -> {
                    // Type 23 stops the reporter so that a session left over from before does not
                    // carry into the next join.
                    reportImpl.stopReport()
                }
                24 -> {
                    if (e.getBoolean("ispk")) {
                        reportImpl.curReportInfo?.roomType = statManager.roleTypeReal
                        ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.JoinPKChannel, eventTs)
                        ev.params.add(ParamInfo("createChannelTs", e.getLong("createChannelTs")))
                        ev.params.add(ParamInfo("resCode", e.getInt("resCode")))
                        ev.params.add(ParamInfo("joinChannelTs", e.getLong("joinChannelTs")))
                        ev.params.add(ParamInfo("ispk", e.getBooleanAsByte("ispk")))
                        ev.params.add(ParamInfo("channel", e.getString("channelName")))
                        ev.params.add(ParamInfo("sid", e.getLong("sid")))
                    } else {
                        ev = null
                        reportImpl.start(exportPCSSDKEvent(e), statManager.serverUpdateTs, statManager.joinChannelTs, statManager.netState, statManager.serverCreateTs);
                        start()
                    }
                }
                25 -> {
                    // Timer and receiver are stopped before the LeaveChannel record is built; the
                    // reporter itself is stopped below, once that record has been added.
                    stop()
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.LeaveChannel, eventTs).also {
                        it.params.add(ParamInfo("duration", getElapsedTsFromJoinChannel()))
                    }
                }
                47 -> {
                    reportImpl.curReportInfo?.roomType = statManager.roleTypeReal
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.LeavePKChannel, eventTs)
                }
                48 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.UploadXlogByUser, eventTs)
                    ev.params.add(ParamInfo("uuid", e.getString("uuid")))
                    ev.params.add(ParamInfo("result_code", e.getInt("result_code")))
                }
                26 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.RENEW_TOKEN, eventTs)
                    ev.params.add(ParamInfo("tokenType", e.getShort("tokenType")))
                    ev.params.add(ParamInfo("tokenLeftTs", e.getInt("tokenLeftTs")))
                }

                18 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetBeautifyBigEye, eventTs)
                    ev.params.add(ParamInfo("level", e.getInt("level")))
                }

                17 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetBeautifyWhiteSkin, eventTs)
                    ev.params.add(ParamInfo("level", e.getInt("level")))
                }

                16 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetBeautifySmoothSkin, eventTs)
                    ev.params.add(ParamInfo("level", e.getInt("level")))
                }
                19 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetBeautifyThinFace, eventTs)
                    ev.params.add(ParamInfo("level", e.getInt("level")))
                }
                0 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.EnableSpeakerphone, eventTs)
                    ev.params.add(ParamInfo("enable", e.getByte("enable")))
                }
                28 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SwitchCamera, eventTs)
                    ev.params.add(ParamInfo("frontCamera", e.getByte("frontCamera")))
                }
                20 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetClientRole, eventTs)
                    ev.params.add(ParamInfo("role", e.getInt("role")))
                    ev.params.add(ParamInfo("isInChannel", e.getByte("isInChannel")))
                }
                1 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.LiveTranscoding, eventTs)
                    // LiveTranscoding is shared by types 1 and 30 and PublishStreamUrl by types 2
                    // and 3; isStart 1 or 0 tells each pair apart.
                    ev.params.add(ParamInfo("isStart", 1.toByte()))
                }
                30 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.LiveTranscoding, eventTs)
                    ev.params.add(ParamInfo("isStart", 0.toByte()))
                }
                2 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.PublishStreamUrl, eventTs)
                    ev.params.add(ParamInfo("isStart", 1.toByte()))
                }

                3 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.PublishStreamUrl, eventTs)
                    ev.params.add(ParamInfo("isStart", 0.toByte()))
                }
                4 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.EnableCustomVideoCapture, eventTs)
                    ev.params.add(ParamInfo("enable", e.getByte("enable")))
                }
                31 -> {
                    val roomType = e.getByte("roomType")
                    // Besides producing a record, the new room type is written into the current
                    // report header.
                    reportImpl.curReportInfo?.roomType = roomType
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SwitchRoomType, eventTs)
                    ev.params.add(ParamInfo("roomType", roomType))
                }
                32 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.KickUser, eventTs)
                    ev.params.add(ParamInfo("kickSize", e.getInt("kickSize")))
                }
                34 -> {
                    // Type 34 reuses the SwitchRoomType id but carries enable instead of roomType.
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SwitchRoomType, eventTs)
                    ev.params.add(ParamInfo("enable", e.getByte("enable")))
                }
                11 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.AttachRendererView, eventTs)
                    ev.params.add(ParamInfo("viewHashCode", e.getInt("viewHashCode")))
                }
                6 -> {
                    // kept back and reported with the next event or tick
                    val volumeEvent = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.AdjustPlaybackSignalVolume, eventTs)
                    volumeEvent.params.add(ParamInfo("volume", e.getInt("volume")))
                    audioVolEvent = volumeEvent
                }
                7 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.EnableLocalAudio, eventTs)
                    ev.params.add(ParamInfo("enabled", e.getBooleanAsByte("enabled")))
                }
                8 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.MuteLocalAudioStream, eventTs)
                    ev.params.add(ParamInfo("muted", e.getBooleanAsByte("muted")))
                }
                36 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetAllVideoMaxEncodeParams, eventTs)
                    ev.params.add(ParamInfo("maxType", e.getInt("maxType")))
                    ev.params.add(ParamInfo("maxFrameRate", e.getInt("maxFrameRate")))
                }
                37 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.StartAudioMixing, eventTs)
                    ev.params.add(ParamInfo("filePath", e.getString("filePath")))
                    ev.params.add(ParamInfo("loopback", e.getBooleanAsByte("loopback")))
                    ev.params.add(ParamInfo("replace", e.getBooleanAsByte("replace")))
                    ev.params.add(ParamInfo("cycle", e.getInt("cycle")))
                }
                38 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.StopAudioMixing, eventTs)
                }
                39 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.PauseAudioMixing, eventTs)
                }
                40 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.ResumeAudioMixing, eventTs)
                }
                45 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetMediaSideFlags, eventTs)
                    ev.params.add(ParamInfo("start", e.getBooleanAsByte("start")))
                    ev.params.add(ParamInfo("onlyAudioPublish", e.getBooleanAsByte("onlyAudioPublish")))
                    ev.params.add(ParamInfo("seiSendType", e.getInt("seiSendType")))
                }
                46 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.EnableInEarMonitoring, eventTs)
                    ev.params.add(ParamInfo("enable", e.getByte("enable")))
                }
                49 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetVideoCaptureOrientation, eventTs)
                    ev.params.add(ParamInfo("degree", e.getInt("degree")))

                }
                50 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetVideoWatermark, eventTs)
                    ev.params.add(ParamInfo("x", e.getInt("x")))
                    ev.params.add(ParamInfo("y", e.getInt("y")))
                    ev.params.add(ParamInfo("w", e.getInt("w")))
                    ev.params.add(ParamInfo("h", e.getInt("h")))
                }
                33 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetupView, eventTs)
                    ev.params.add(ParamInfo("isLocal", e.getBooleanAsByte("isLocal")))
                    ev.params.add(ParamInfo("isMultiView", e.getBooleanAsByte("isMultiView")))
                    ev.params.add(ParamInfo("viewRenderMode", e.getInt("viewRenderMode")))
                    ev.params.add(ParamInfo("viewIsNull", e.getInt("viewIsNull")))
                    ev.params.add(ParamInfo("viewHashCode", e.getInt("viewHashCode")))
                }
                55 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.ClearFirstVideoFrameFlag, eventTs)
                    ev.params.add(ParamInfo("uid", e.getLong("uid")))
                }
            }

            run {
                // Any non-volume user event flushes the pending volume record first, so it is
                // reported before this event's own record.
                if (e.type != 6 && audioVolEvent != null) {
                    reportImpl.addStaticticEvent(audioVolEvent!!)
                    audioVolEvent = null
                }
                ev?.run {
                    reportImpl.addStaticticEvent(this)
                    // The LeaveChannel record ends the session. Final audio and video frame data
                    // are fetched, with genIndex called once for each, and passed to
                    // reportImpl.stop. The snapshot and pending state are then replaced so that
                    // the next join starts empty.
                    if (eventId == LibOpenEvents.EVENT_ID.LeaveChannel) {
                        var ad: ByteArray = mAvContext.audioService.getAudioFrameData(reportImpl.genIndex().toInt(), NetworkUtils.getCurrentTimeMillis())
                        var vd: ByteArray = mAvContext.videoService.getVideoFrameData(reportImpl.genIndex().toInt(), NetworkUtils.getCurrentTimeMillis());
                        reportImpl.stop(ad, vd);
                        statManager = StatManager(mAvContext);
                        reset()
                    }
                }
            }
        }

        /**
         * Same pattern as handleUserEvent, with SDK event types; unmatched types produce no record
         * and nothing is flushed here.
         */
        private fun handleSDKEvent(e: SDKEvent) {
            var ev: LibOpenEvent? = null
            when (e.type) {
                1, 2 -> {
                    // Types 1 and 2 share MIC_INFO: type 1 reports type 0 with elapsed, and type 2
                    // reports type 1 with reason.
                    val isWhit = e.type == 1;
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.MIC_INFO, eventTs)
                    ev.params.add(ParamInfo("type", (if (isWhit) 0 else 1).toByte()))
                    ev.params.add(ParamInfo("sid", e.getLong("sid")))
                    ev.params.add(ParamInfo("uid", e.getLong("uid")))
                    ev.params.add(ParamInfo("timestamp", e.getInt("timestamp")))
                    if (isWhit)
                        ev.params.add(ParamInfo("elapsed", e.getInt("elapsed")))
                    else
                        ev.params.add(ParamInfo("reason", e.getInt("reason")))
                }
                0 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SDK_ERROR, eventTs).also {
                        it.params.add(ParamInfo("errCode", e.getInt("errCode")))
                    }
                }

                22 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onClientRoleChanged, eventTs)
                    ev.params.add(ParamInfo("oldRole", e.getInt("oldRole")))
                    ev.params.add(ParamInfo("newRole", e.getInt("newRole")))
                }

                23 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onKicked, eventTs)
                }

                24 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onRtmpStreamingStateChanged, eventTs)
                    ev.params.add(ParamInfo("url", e.getString("url")))
                    ev.params.add(ParamInfo("state", e.getInt("state")))
                    ev.params.add(ParamInfo("errCode", e.getInt("errCode")))
                }
                25 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onTranscodingUpdated, eventTs)
                }
                26 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onLbsLinkEvent, eventTs)
                    ev.params.add(ParamInfo("connect", e.getBooleanAsByte("connect")))
                    // The unsigned LbsTime is converted with toLong, so a value above
                    // Long.MAX_VALUE becomes negative.
                    ev.params.add(ParamInfo("LbsTime", e.getULong("LbsTime").toLong()))
                    ev.params.add(ParamInfo("proxy", e.getBooleanAsByte("proxy")))
                    ev.params.add(ParamInfo("ip", e.getInt("ip")))
                    ev.params.add(ParamInfo("port", e.getInt("port")))
                    ev.params.add(ParamInfo("tls", 0.toByte()))
                }
                29 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.RegetMediaServer, eventTs)
                    ev.params.add(ParamInfo("resCode", e.getShort("resCode")))
                    // useTime is truncated to Int.
                    ev.params.add(ParamInfo("useTime", e.getLong("useTime").toInt()))
                    // a changed list replaces the stored one; the media server list is only compared
                    // when the video server list is unchanged
                    val sameIp: Boolean = with(statManager) {
                        val newVsIpList = e.getList<IpInfo>("vsIp")
                        val sameVsIp = MediaUtil.toIpStrings(vsIpList).let { src ->
                            val vsIp = MediaUtil.toIpStrings(newVsIpList)
                            // Lists are compared as strings by size and membership, so a
                            // reordering such as [a, b] against [b, a] still counts as the same.
                            if (src.size == vsIp.size && vsIp.all { src.contains(it) }) {
                                true
                            } else {
                                vsIpList = newVsIpList
                                false
                            }
                        }

                        if (sameVsIp) {
                            val newMsIpList = e.getList<IpInfo>("msIp")
                            MediaUtil.toIpStrings(msIpList).let { src ->
                                val msIp = MediaUtil.toIpStrings(newMsIpList)
                                if (src.size == msIp.size && msIp.all { src.contains(it) }) {
                                    true
                                } else {
                                    msIpList = newMsIpList
                                    false
                                }
                            }
                        } else {
                            false
                        }
                    }
                    // 1 only when neither the video nor the media server list changed.
                    ev.params.add(ParamInfo("sameIp", (if (sameIp) 1 else 0).toByte()))
                }
                27 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.JoinUuidEvent, eventTs)
                    ev.params.add(ParamInfo("uuid", e.getString("uuid")))
                    ev.params.add(ParamInfo("uid", e.getLong("uid")))
                    ev.params.add(ParamInfo("result_code", e.getInt("result_code")))
                }
                28 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.XlogNodeResultReportEvent, eventTs)
                    ev.params.add(ParamInfo("uuid", e.getString("uuid")))
                    ev.params.add(ParamInfo("upload_type", e.getByte("upload_type")))
                    ev.params.add(ParamInfo("request_type", e.getByte("request_type")))
                    ev.params.add(ParamInfo("result_code", e.getInt("result_code")))
                }

                else -> {
                }
            }

            ev?.run {
                reportImpl.addStaticticEvent(this)
            }
        }


        private fun handleDevEvent(e: DeviceEvent) {
            var ev: LibOpenEvent? = null
            when (e.type) {
                0 -> {
                    val netType = e.getInt("type")
                    // A record is produced only when the type differs from the last one seen; the
                    // header's net is then read again from the system and its isp taken from the
                    // SIM operator.
                    if (networkType != netType) {
                        networkType = netType
                        reportImpl.curReportInfo?.also { i ->
                            i.net = NetworkUtils.getNetworkType(mAvContext.context).toShort()
                            i.isp = (mAvContext.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator
                        }
                        ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.NetworkChangeEvent, eventTs).also { ev ->
                            ev.params.add(ParamInfo("type", networkType))

                        };
                    }
                }
                2 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.AudioFocusChange, eventTs)
                    ev.params.add(ParamInfo("streamType", e.getInt("streamType")))
                    ev.params.add(ParamInfo("focusType", e.getInt("focusType")))
                }
                1 -> {
                    ev = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.BacakGroundChange, eventTs)
                    ev.params.add(ParamInfo("isBackground", e.getInt("isBackground")))
                }
            }

            ev?.run {
                reportImpl.addStaticticEvent(this)
            }
        }


        /**
         * Stopping the timer first restarts it rather than running two. A new receiver is then
         * registered for volume, headset and becoming-noisy broadcasts, and it is marked
         * registered so that stop can undo it.
         */
        fun start() {
            reportTimer.stop()
            reportTimer.startDelay()
            volumeObserver.run {
                volumeReceiver = AudioManagerObserver.VolumeBroadcastReceiver(this);
                val intentFilter = IntentFilter()
                intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
                intentFilter.addAction("android.intent.action.HEADSET_PLUG")
                intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY")
                context.registerReceiver(volumeReceiver, intentFilter)
                registered = true;
            };
        }

        /**
         * Unregisters only when marked registered. If unregistering throws, the error is printed
         * and registered stays true.
         */
        fun stop() {
            reportTimer.stop()
            volumeObserver.run {
                if (registered) {
                    try {
                        context.unregisterReceiver(volumeReceiver);
                        registered = false;
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Runs each interval on the statistics handler. It reports the video frame rate times 1000
         * as a BlackFrame percent, flushes the pending volume record, then adds audio and video
         * frame data under a fresh index.
         */
        override fun onTick() {

            val index = reportImpl.genIndex()
            val blFrameRatio = mAvContext.videoService.frameRate * 1000;
            // A value is reported when it changed since the last tick, or every tick while it
            // equals 1000. Zero is never reported: 0.25 gives 250, reported once until it changes.
            if (blFrameRatio != blackFrameRatio || blFrameRatio == 1000f) {
                if (blFrameRatio != 0f) {
                    reportImpl.addStaticticEvent(LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.BlackFrame, eventTs).also {
                        it.params.add(ParamInfo("percent", blFrameRatio.toInt()))
                    })
                }
            }
            blackFrameRatio = blFrameRatio

            var ad: ByteArray = mAvContext.audioService.getAudioFrameData(index.toInt(), NetworkUtils.getCurrentTimeMillis())
            var vd: ByteArray = mAvContext.videoService.getVideoFrameData(index.toInt(), NetworkUtils.getCurrentTimeMillis());
            if (audioVolEvent != null) {
                reportImpl.addStaticticEvent(audioVolEvent!!)
                audioVolEvent = null;

            }
            reportImpl.addStaticticEvent(ad, vd, index);
        }

        /**
         * Record time in milliseconds from localJoinTs on the NetworkUtils base, plus half of
         * joinTime (integer division), or 0 before a session starts. For example, elapsed 50,000,
         * localJoinTs 40,000 and joinTime 800 give 10,400.
         */
        val eventTs: Int
            get() = if (statManager.localJoinTs == 0L) 0 else (NetworkUtils.getElapsedSinceBase() - statManager.localJoinTs + statManager.joinTime / 2).toInt()

        /**
         * Builds the session header from the StatManager snapshot, with an initial
         * JoinChannelComplete record at time 0. A SetAppConfig record follows when a country code
         * is stored with a non-negative flag. createChannelTs and interval are divided by 1000 and
         * truncated, so a netState of 5000 gives interval 5.
         */
        fun exportPCSSDKEvent(event: UserEvent): SDKReportInfo {
            return SDKReportInfo().also { result ->
                result.appIdStr = statManager.appIdStr
                result.appInt = statManager.appIdInt
                result.countryCode = statManager.countryCode
                result.debug = statManager.debug
                result.isp = statManager.isp
                result.timeZone = statManager.timeZone
                result.tobVersion = "1.7.0.2"
                result.mediaSdkVersion = statManager.mediaSdkVersion
                result.model = statManager.model
                result.vendor = statManager.vendor
                result.os_version = statManager.osVersion
                result.platform = statManager.platform
                result.uid = statManager.uid
                result.user = statManager.userAccount
                result.roomType = statManager.roleTypeReal
                result.sid = statManager.sid
                result.createChannelTs = (statManager.serverCreateTs / 1000).toInt()
                result.channel = statManager.channelName
                result.interval = (statManager.netState / 1000).toShort()
                result.net = statManager.netType
                result.joinChannelTime = statManager.serverUpdateTs
                result.cEvents.eventList.also { list ->
                    LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.JoinChannelComplete, 0).also { ev ->
                        ev.params.add(ParamInfo("createChannelTs", statManager.serverCreateTs))
                        ev.params.add(ParamInfo("joinTime", statManager.joinTime))
                        ev.params.add(ParamInfo("joinResCode", statManager.joinResCode))
                        ev.params.add(ParamInfo("joinChannelSvcTs", statManager.serverUpdateTs))
                        ev.params.add(ParamInfo("ispk", event.getBooleanAsByte("ispk")))
                        ev.params.add(ParamInfo("regTime", statManager.registTime))
                        ev.params.add(ParamInfo("regCode", statManager.regisResCode))
                        ev.params.add(ParamInfo("LbsTime", statManager.sequence.toLong()))
                    }.let {
                        list.add(it)
                    }
                    statManager.run {
                        if (extraString.isNotEmpty() && errorCode >= 0) {
                            list.add(LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SetAppConfig, 0).also { ev ->
                                ev.params.add(ParamInfo("countryCode", extraString))
                                ev.params.add(ParamInfo("flag", errorCode))
                            })
                        }
                    }
                }
                Log.d("StatisticsManager", "exportPCSSDKEvent() called with: result = $result \n,this = $this")
            }

        }

        override fun onVolumeChanged(streamType: Int, volume: Int, max: Int) {

            // Only the stream type matching linkState counts; event 35 sets it to 0 when enabled
            // and 3 otherwise.
            if (max > 0 && streamType == statManager.linkState) {
                LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.AdjustPlaybackSignalVolume, eventTs).also {
                    it.params.add(ParamInfo("type", streamType))
                    // Integer percent of the stream maximum: 7 of 15 gives 46. max must be
                    // above 0, which the check ensures, so there is no division by zero.
                    it.params.add(ParamInfo("volume", volume * 100 / max))

                }.apply {
                    // Held as pending rather than added at once, like type 6 user events; it goes
                    // out at the next tick or before the next non-volume user record.
                    audioVolEvent = this
                }
            }

        }

        /**
         * Headset changes are added at once, with no pending step.
         */
        override fun onHeadSetConnected(isConnected: Boolean) {
            LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.HeadSetConnect, eventTs).also { ev ->
                ev.params.add(ParamInfo("connect", if (isConnected) 1.toByte() else 0.toByte()))
            }.let {
                reportImpl.addStaticticEvent(it)
            }
        }

        /**
         * The new play type is stored in StatManager before it is reported.
         */
        override fun onAudioPlayTypeChanged(newPlayType: Byte) {
            statManager.linkType = newPlayType
            LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.AudioPlayTypeChange, eventTs).also { it ->
                it.params.add(ParamInfo("type", statManager.linkType))
            }.let {
                reportImpl.addStaticticEvent(it)
            }
        }
    }
}
