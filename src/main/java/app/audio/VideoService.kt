/*
 * Adapts a YYVideo engine to the VideoEngine interface for a multi-party conference room, so the
 * rest of the SDK can drive capture, rendering, channel membership and beautify features through
 * one object. Construction only creates the engine and picks a camera. resume() applies the full
 * engine configuration and registers this object and its listener properties, and isConnected()
 * binds the engine. joinChannel() then prepares the engine the first time and later rejoins.
 * Engine status callbacks are mostly posted to the media handler and funnel into
 * handleVideoStatus, which updates connectState, reports statistics events and forwards results to
 * avContext callbacks. State shared across calls includes config (read under its own lock),
 * videoConfigs (guarded by its own monitor), and renderUids, which updateRenderInfos fills and
 * getVersion reads.
 */
package app.audio

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager

import app.config.Flags
import app.device.CameraIds
import app.device.DeviceUtils
import app.device.SdkHandlers
import app.audio2.MediaUtil
import app.log.XlogFacade
import app.rtc.lbs.ChannelInfo2
import app.rtc.lbs.ChannelJoinInfo
import app.stats.event.BaseEvent
import app.stats.event.SDKEvent
import app.beautify.BeautifyEvents.IntEventListener

import com.ralbevan.mobile.mediasdk.IPInfo
import com.ralbevan.mobile.util.AppSubType
import com.ralbevan.mobile.util.AppType
import com.ralbevan.mobile.util.CPUFeatures
import com.ralbevan.mobile.util.PlayerRole
import com.ralbevan.mobile.util.SessionType
import com.ralbevan.mobile.videosdk.LorleliaOrientation
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam
import com.ralbevan.mobile.videosdk.YYVideoInterface.InteractiveUserInfo
import com.ralbevan.mobile.videosdk.LocalVideoStats
import com.ralbevan.mobile.videosdk.OnLocalVideoStatsListener
import com.ralbevan.mobile.videosdk.OnVideoRoomStatsListener
import com.ralbevan.mobile.videosdk.OnVsMicSeatChangeListener
import com.ralbevan.mobile.videosdk.VideoChannelInfo
import com.ralbevan.mobile.videosdk.VideoCrossPlatformApi
import com.ralbevan.mobile.videosdk.VideoStats
import com.ralbevan.mobile.videosdk.VsEnableMicRes
import com.ralbevan.mobile.videosdk.VsMicSeats
import com.ralbevan.mobile.videosdk.YYVideo
import com.ralbevan.mobile.videosdk.YYVideoInterface

import java.io.OutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback
import sg.bigo.opensdk.api.impl.ChannelManager
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.api.impl.EntityTransverter
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener
import sg.bigo.opensdk.api.struct.ChannelMicUser
import sg.bigo.opensdk.api.struct.VideoRenderInfo
import sg.bigo.opensdk.api.struct.WatermarkOptions
import sg.bigo.opensdk.libreport.biz.LiveConnectState
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.utils.PrintUtils
import com.ralbevan.mobile.videosdk.VideoEncoderConfiguration.VideoResolutionConfigType

/**
 * Implements the engine-facing listener interfaces itself; resume() hands this instance to the
 * engine as both data listener and status listener, so no onVideoStatusChange overload fires
 * before resume() has run.
 */
class VideoService(context: Context, avContext: IAVContext, config: ClientState) : VideoEngine,
    YYVideoInterface.SdkDataListener, YYVideo.OnVideoStatusListener {
    /**
     * Holds the application context rather than the one passed in, because this service can
     * outlive an Activity that created it.
     */
    var context: Context
    /**
     * Assigned in the init block; every method dereferences it directly, so the init block must
     * finish before any other member is used.
     */
    lateinit var video: YYVideo
    var avContext: IAVContext
    var config: ClientState
    /**
     * Receives onServiceSwitched(true/false) from handleVideoStatus on network connect and
     * disconnect; being a HashSet, the same callback added twice is notified once.
     */
    val listeners: MutableSet<SwitchCallback> = HashSet()
    /**
     * Camera id handed to the engine; front camera when one exists, otherwise the back one,
     * re-chosen in leaveChannel and toggled by switchCamera, and compared against the front id by
     * isFrontCamera.
     */
    var cameraIndex = 0
    /**
     * Becomes true only when firstJoin succeeds and is cleared only by pause(); joinChannel uses
     * it to pick firstJoin or reJoin, and leaveChannel does nothing while it is false.
     */
    var started = false
    /**
     * Engine config pairs replaced as a whole by setVideoConfigs and pushed to the engine only
     * inside resume(), so changes made after resume wait for the next resume; writers and resume
     * synchronize on the map itself.
     */
    val videoConfigs: MutableMap<Int, Int> = HashMap()
    /**
     * Seat number to uid, rebuilt on every updateRenderInfos; LinkedHashMap keeps the iteration
     * order of the render infos, which getVersion uses when listing seats.
     */
    var renderUids: MutableMap<Int, Long> = LinkedHashMap()
    /**
     * Turns the engine's growing encode and capture counters into frames per second; both are
     * advanced only from getVersion, so their rates describe the interval between getVersion
     * calls.
     */
    var encodeStats = FrameRateStats()
    var captureStats = FrameRateStats()
    /**
     * Cache for isLowEndDevice: -1 means not computed yet, 1 low-end, 0 not low-end. It must stay
     * declared above mDefaultResolution, because property initializers run top to bottom and that
     * initializer already calls isLowEndDevice.
     */
    var lowEndFlag = -1
    /**
     * Fixed at construction; also acts as the lowest resolution type accepted by
     * setAllVideoMaxEncodeParams.
     */
    val mDefaultResolution =
        if (isLowEndDevice()) VideoResolutionConfigType.Resolution_1User_540p.value else VideoResolutionConfigType.Resolution_1User_high.value
    /**
     * Current resolution type applied to broadcasters in resume, on every updateRenderInfos and
     * with setOrientation; only setAllVideoMaxEncodeParams changes it.
     */
    var resolutionType: Int = mDefaultResolution

    /**
     * Runs after the property initializers above it and before those declared below it, so
     * connectState, frameObserver and the listener objects are still unset here and must not be
     * registered from this block.
     */
    init {
        this.context = context.applicationContext
        // The constructor parameter, not the application context, reaches the engine here; appType
        // is a getter, so it can be read before its declaration.
        video = YYVideo(context, appType, false)
        video.setSessionType(SessionType.Room)
        video.setAppSubType(AppSubType.MultiConferenceParty)
        this.context = context.applicationContext
        this.avContext = avContext
        this.config = config
        // CameraIds reports -1 when a camera kind is missing; the front id is used whenever it is
        // not -1.
        cameraIndex =
            if (CameraIds.getFrontCameraId() != -1) CameraIds.getFrontCameraId() else CameraIds.getBackCameraId()
        XlogFacade.info(
            LOG_TAG,
            "VideoService create, with cameraIndex: $cameraIndex"
        )
    }

    /**
     * Computes a rate from a counter sampled at irregular times. Example: update(100) at uptime
     * 5000 only records a baseline; update(130) at 5600 is under a second and changes nothing;
     * update(160) at 6500 gives (160-100)/(1500/1000.0) = 40.0 and moves the baseline to 160 at
     * 6500.
     */
    class FrameRateStats {
        var frameCount = 0
        var lastTimeMillis: Long = 0
        var frameRate = 0.0
        fun update(newFrameCount: Int) {
            // uptimeMillis is monotonic and ignores wall-clock changes, so adjusting the device
            // clock cannot make elapsed time negative.
            val now = SystemClock.uptimeMillis()
            // A missing baseline or a counter that went backwards, for example after the engine
            // restarted its counts, only re-baselines; the previous frameRate is kept until a full
            // second has passed since then.
            if (lastTimeMillis == 0L || frameCount > newFrameCount) {
                lastTimeMillis = now
                frameCount = newFrameCount
                return
            }
            val elapseTime = now - lastTimeMillis
            // The window widens until at least a second has passed, so short gaps between calls
            // never produce a rate from a few frames.
            if (elapseTime >= 1000) {
                frameRate = (newFrameCount - frameCount) / (elapseTime / 1000.0)
                lastTimeMillis = now
                frameCount = newFrameCount
            }
        }
    }

    /**
     * Computed once and cached in lowEndFlag. The device counts as low-end with fewer than two
     * CPUs or a DeviceUtils.cpuFrequency at or below 1000000, negative values included. Example: 4
     * CPUs at 1800000 gives 0, not low-end; 4 CPUs at 1000000 gives 1.
     */
    fun isLowEndDevice(): Boolean {
        if (lowEndFlag == -1) {
            val maxFreq = DeviceUtils.cpuFrequency
            lowEndFlag =
                if (DeviceUtils.cpuCount < 2 || maxFreq <= 1000000 || maxFreq < 0) 1 else 0
        }
        return lowEndFlag == 1
    }

    val appType: AppType
        get() = AppType.MultiConference

    /**
     * Full engine setup; it also installs the frame observer and the local and room statistics
     * listeners, and decides capture by role. Apart from what setVideoConfigs stored, every value
     * here comes from config, avContext's app config, device queries or constants.
     */
    override fun resume() {
        if (Constants.DEBUG_ENABLED) {
            video.initLog()
        }
        // Log level 3 only when debug is on; -1 is passed otherwise.
        video.enableDebug(Constants.DEBUG_ENABLED, if (Constants.DEBUG_ENABLED) 3 else -1)
        video.setLogHandler(LogTracker.getLogHandler())
        // The copy happens under the map's lock so setVideoConfigs cannot change the map while its
        // keys are walked.
        synchronized(videoConfigs) {
            if (videoConfigs.size > 0) {
                // keys and values are parallel arrays: entry i of keys pairs with entry i of
                // values. Example: a map {5=1, 7=0} yields keys [5, 7] and values [1, 0], ordered
                // by the HashMap's iteration order.
                val index = intArrayOf(0)
                val keys = IntArray(videoConfigs.size)
                val values = IntArray(videoConfigs.size)
                for (type in videoConfigs.keys) {
                    keys[index[0]] = type
                    // The key was taken from the map's own key set while the lock is held, so the
                    // lookup finds a value and the assertion does not throw.
                    values[index[0]] = videoConfigs[type]!!
                    index[0]++
                }
                video.setConfigs(keys, values)
            }
        }

        video.setAppType(appType, AppSubType.MultiConferenceParty)
        // Broadcasters (speaker on) play the interactive role and everyone else the plain user
        // role; setClientRole can change this later.
        val role = if (config.isSpeakerOn) PlayerRole.UserInteractive else PlayerRole.User
        video.setPlayerRole(role)
        YYVideoInterface.setProxy(false, 0, 0.toShort())
        video.setFixGameOrientation(true)
        video.enableCamera2API(false)
        video.initHardwareCodec()
        // Hardware decode and encode are turned off unless the app config says the device supports
        // them.
        video.setHWDocederForceDisable(!avContext.clientConfig.appConfig.mSupportHardwareDecoder)
        video.setHWEncoderForceDisable(!avContext.clientConfig.appConfig.mSupportHardwareEncoder)
        // Bitrate bounds and starting point, and a starting frame rate of 8, in the units the
        // engine expects; the engine adapts within these later.
        video.setCodeRateRange(1000, 1000000)
        video.setInitCodeRate(400000)
        video.setInitFrameRate(8)
        video.setPeerDecoderCfg(0)
        video.enableP2pInServer(false)
        video.enableFecVideo(false)
        video.enableVideoP2pModify(false)
        video.enableVideoDataWithAck(false)
        video.remoteVideoIsClosed(false)
        video.enableGroup(true)
        video.setIsCaller(false)
        video.setCallAccepted(true)
        video.enableCongestionControl(true)
        video.enableModifiedCongestionControl(true)
        video.setPeerSupportNewAlgo(false)
        video.setPeerSupportLongGop(false)
        video.enableVideoInterleave(false)
        video.setCameraIndex(cameraIndex)
        video.setSdkDataListener(this)
        video.setVideoStatusListener(this)
        // Uid 0 is only a placeholder; the real uid arrives through prepare() in firstJoin and
        // updatePreviewUid in joinChannel.
        video.setUid(0)
        video.setCountry(DeviceUtils.getCountryCode(context))
        var operator = ""
        // Locks on the DeviceUtils class object, sharing that monitor with any other code that
        // synchronizes on it. A failed service lookup or cast is caught and leaves operator empty.
        synchronized(DeviceUtils::class.java) {
            try {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                operator = manager.networkOperator
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        video.setOperator(operator, 1)
        video.setVideoFrameObserver(frameObserver)
        VideoCrossPlatformApi.instance().setLocalVideoStatsListener(localStatsListener)
        VideoCrossPlatformApi.instance().setVideoRoomStatsListener(roomStatsListener)
        // Broadcasters get the current resolutionType and start capture only when autoSubscribe is
        // set; audience members get a fixed 360p type and no capture here.
        if (config.isSpeakerOn) {
            video.setConfigResolutionType(resolutionType)
            if (config.autoSubscribe) {
                video.resumeCapture()
            }
        } else {
            video.setConfigResolutionType(VideoResolutionConfigType.Resolution_1to2_ratio9to8_360p.value)
        }
        XlogFacade.info(
            LOG_TAG, "VideoService preapre livemode -> " + true
                + ", isBroadcaster -> " + config.isSpeakerOn
        )
    }

    /**
     * Undoes resume: leaves the PK channel for any non-null mediaConfig (sid 0 included), stops
     * capture, restores centre-crop portrait display and unbinds. Engine exceptions are only
     * logged, and started is cleared either way, so the next joinChannel goes through firstJoin
     * again.
     */
    override fun pause() {
        var mediaConfig: MediaChannelInfo2?
        synchronized(config) { mediaConfig = config.mediaConfig }
        if (mediaConfig != null) {
            video.leavePKChannel(mediaConfig!!.sid)
        }
        try {
            video.pauseCapture()
            video.setShowViewRenderMode(YYVideo.RenderMode.CENTER_CROP)
            video.setDisplayOrientation(YYVideo.Orientation.PORTRAIT)
            video.unbindForResident()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "VideoService unPrepare stop video failed", e)
        }
        started = false
        XlogFacade.info(LOG_TAG, "VideoService unPrepare")
    }

    /**
     * Binds the engine, registers the mic-seat listener and turns engine debug off; it returns
     * true on every call.
     */
    override fun isConnected(): Boolean {
        XlogFacade.info(LOG_TAG, "VideoService bindService.")
        video.bind()

        VideoCrossPlatformApi.instance().setMicSeatChangeListener(micSeatListener)
        video.enableDebug(false, -1)
        return true
    }

    /**
     * Pre-sets the join timestamp and preview uid before either join path. started takes
     * firstJoin's result; a failed reJoin leaves started true, so later calls keep taking the
     * reJoin path.
     */
    override fun joinChannel(info: ChannelJoinInfo): Boolean {
        VideoCrossPlatformApi.instance().preSetJoinChannelInfo(VideoChannelInfo(info.joinChannelTs))
        video.updatePreviewUid(info.msInfo.uid)
        val suc: Boolean
        if (!started) {
            suc = firstJoin(info)
            started = suc
        } else {
            suc = reJoin(info)
        }
        XlogFacade.info(LOG_TAG, "VideoService start suc -> " + suc)
        return suc
    }

    /**
     * Skips everything unless a first join succeeded. connectState is set directly without the
     * statistics event that updateConnectState sends, and started stays true, so a later
     * joinChannel goes through reJoin rather than firstJoin.
     */
    override fun leaveChannel() {
        XlogFacade.info(LOG_TAG, "VideoService stop mStarted -> $started")
        if (!started) return
        var mediaConfig: MediaChannelInfo2?
        synchronized(config) { mediaConfig = config.mediaConfig }
        // A sid of 0 means no PK channel to leave.
        if (mediaConfig != null && mediaConfig!!.sid != 0L) {
            video.leavePKChannel(mediaConfig!!.sid)
        }
        video.EnableFaceBeautify(false)
        connectState = LiveConnectState.VS_DISCONNECTED
        CameraIds.loadCameraInfo()
        // Camera info is reloaded before each id is read, so a camera added or removed since
        // construction is seen; the front camera is again preferred.
        cameraIndex =
            if (CameraIds.frontCameraId != -1) {
                CameraIds.loadCameraInfo()
                CameraIds.frontCameraId
            } else {
                CameraIds.loadCameraInfo()
                CameraIds.backCameraId
            }
        video.clearBlackFrameStat()
        video.leaveChannel()
    }

    /**
     * Joins a PK channel as an interactive user with seat -1. The seventh argument is the sid
     * narrowed with toInt(), which keeps only its low 32 bits.
     */
    override fun setChannelInfo(info: ChannelInfo2) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService startPk pkSid -> " + info.sid + ", pkUid -> " + info.uid
        )
        video.setJoinPKChannelTs(info.msInfo.joinChannelTs)
        video.setLiveType(0)
        video.setPlayerRoleAndSeatId(PlayerRole.UserInteractive, -1)
        video.joinPKChannel(
            info.sid,
            info.uid,
            info.msInfo.timestamp,
            info.msInfo.cookie,
            EntityTransverter.toIpInfoList(info.msInfo.videoProxyInfo),
            null,
            info.sid.toInt(),
            0
        )
    }

    /**
     * Only leaves a PK channel with a non-zero sid; the engine, listeners and started flag are
     * left as they are.
     */
    override fun destroy() {
        var mediaConfig: MediaChannelInfo2?
        synchronized(config) { mediaConfig = config.mediaConfig }
        if (mediaConfig != null && mediaConfig!!.sid != 0L) {
            XlogFacade.info(
                LOG_TAG,
                "VideoService stopPk pkSid -> " + mediaConfig!!.sid
            )
            video.leavePKChannel(mediaConfig!!.sid)
        }
    }

    /**
     * Sends the buffer through the engine's media-side-info path, not an audio pipeline.
     */
    override fun pushAudioFrame(frame: ByteBuffer) {
        video.sendMediaSideInfo(frame)
    }

    /**
     * A null callback clears the engine's side-info callback; otherwise it is wrapped so the
     * engine holds it only weakly.
     */
    override fun setMediaSideCallback(callback: BigoMediaSideCallback?) {
        XlogFacade.info(LOG_TAG, "setBigoMediaSideCallback")
        video.setMediaSideCallback(if (callback != null) MediaSideCallbackAdapter(callback) else null)
    }

    /**
     * Keeps the caller's callback behind a WeakReference so the engine's reference does not keep
     * it alive; once it has been collected, incoming side info is dropped without notice.
     */
    inner class MediaSideCallbackAdapter(callback: BigoMediaSideCallback) :
        YYVideo.IMediaSideCallback {
        val callbackRef: WeakReference<BigoMediaSideCallback> = WeakReference(callback)
        override fun onRecvMediaSideInfo(peerUid: Long, buffer: ByteBuffer, inferFrameType: Int) {
            if (callbackRef.get() != null) {
                callbackRef.get()!!.onRecvMediaSideInfo(peerUid, buffer, inferFrameType)
            }
        }
    }

    /**
     * Value 1 makes the user interactive: capture follows autoSubscribe and the multi-conference
     * live policy is turned off. Every other value means audience: capture paused and the policy
     * on. Both paths unmute video first.
     */
    override fun setClientRole(clientRole: Int) {
        XlogFacade.info(LOG_TAG, "VideoService markClientRole role -> $clientRole")
        if (clientRole == 1) {
            video.muteVideo(false)
            video.setPlayerRole(PlayerRole.UserInteractive)
            if (config.autoSubscribe) {
                video.resumeCapture()
            } else {
                video.pauseCapture()
            }
            video.enableMultiConferenceLivePolicy(false)
        } else {
            video.muteVideo(false)
            video.setPlayerRole(PlayerRole.User)
            video.pauseCapture()
            video.enableMultiConferenceLivePolicy(true)
        }
    }

    /**
     * Looks up extra info stored for the uid in ChannelManager; a missing entry is sent as an
     * empty string, since the engine call takes a non-null value.
     */
    override fun setRemoteMediaState(uid: Long, state: Boolean, remoteMicNo: Int) {
        var extraInfo = ChannelManager.sChannelExtraInfos[uid]
        if (null == extraInfo) {
            extraInfo = ""
        }
        XlogFacade.info(
            LOG_TAG,
            "enableMic: $uid,enable: $state,micNum: $remoteMicNo,extraInfo: $extraInfo"
        )
        video.enableMic(uid, state, remoteMicNo, extraInfo)
    }

    /**
     * Requests one page of the room user list. The engine answers with OP_VIDEO_ROOM_USER_LIST or
     * OP_VIDEO_GET_USER_ROOM_LIST_FAILED, which handleVideoStatusArray routes to channelManager.
     */
    override fun setRemoteStreamType(uid: Long, pageIdx: Int) {
        XlogFacade.info(
            LOG_TAG,
            "queryChannelUserList: " + uid + ",pageIdx: " + pageIdx
        )
        video.getRoomUserList(uid, pageIdx)
    }

    /**
     * Logs every call but passes the proxy list to the engine only when the list is present and
     * the sid is non-zero.
     */
    override fun setServerIpList(sid: Long, proxyInfo: List<IpInfo>?) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onRegetChannelRes sid -> $sid"
        )
        if (proxyInfo != null && sid != 0L) {
            video.handleReget(EntityTransverter.toIpInfoList(proxyInfo), sid, 0)
        }
    }

    /**
     * The value goes to the engine's setAppId.
     */
    override fun setPlayoutMode(value: Int) {
        video.setAppId(value)
    }

    /**
     * The value goes to the engine's setStatId.
     */
    override fun setPublishMode(value: Int) {
        video.setStatId(value)
    }

    override fun setRenderView(surfaceView: GLSurfaceView?) {
        XlogFacade.info(LOG_TAG, "VideoService attachRendererView. ")
        video.setShowView(surfaceView)
    }

    /**
     * Copies the bitmap into a buffer of width*height*4 bytes, four bytes per pixel; for 100x50
     * that is 20000 bytes. Android's copyPixelsToBuffer throws when the buffer is smaller than the
     * bitmap's pixel data, so width and height must match the bitmap. A null bitmap clears the
     * background display.
     */
    override fun setWatermarkBitmap(bitmap: Bitmap?, width: Int, height: Int) {
        if (bitmap != null) {
            val pixels = ByteArray(width * height * 4)
            // wrap shares the array, so the pixels copied into the buffer land in pixels.
            val buffer = ByteBuffer.wrap(pixels)
            bitmap.copyPixelsToBuffer(buffer)
            video.setBackgroundDisplay(pixels, width, height)
        } else {
            video.clearBackgroundDisplay()
        }
    }

    /**
     * Null is ignored; there is no removal, so listeners stay registered for the life of this
     * object.
     */
    override fun setSwitchListener(listener: SwitchCallback?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * Rebuilds renderUids, logs every seat, then passes the engine an ordered seat-to-user map
     * holding only the entries EntityTransverter can convert. Entries that convert to null are
     * left out of the engine's layout but still appear in renderUids.
     */
    override fun updateRenderInfos(
        renderInfos: Map<Int, VideoRenderInfo>,
        renderWidth: Short,
        renderHeight: Short
    ) {
        val logBuffer = StringBuilder()
        renderUids.clear()
        logBuffer.append("setupVideoRenderInfo: w -> ")
            .append(renderWidth)
            .append(" h -> ")
            .append(renderHeight)
            .append(" size -> ")
            .append(renderInfos.size)
            .append("\n")
        for ((key, value) in renderInfos) {
            logBuffer.append("seat: ")
                .append(key)
                .append(",canvas: ")
                .append(value)
                .append("\n")
            renderUids[key] = value.uid
        }
        XlogFacade.info(LOG_TAG, logBuffer.toString())
        // Insertion order follows renderInfos' iteration order, so the engine receives the seats
        // in that order.
        val interUserList = LinkedHashMap<Int, InteractiveUserInfo?>()
        for (entry in renderInfos) {
            if (EntityTransverter.toInteractiveUserInfo(entry.value) != null) {
                interUserList[entry.key] = EntityTransverter.toInteractiveUserInfo(entry.value)
            }
        }
        video.setInteractiveUids(interUserList, renderWidth, renderHeight, 0)
        val micCount =
            avContext.channelManager.channelUser.size
        val videoMicCount = interUserList.size
        val recommentRate = when (videoMicCount) {
            1, 2 -> VideoResolutionConfigType.Resolution_multiUser_1to2_360p.value
            3, 4 -> VideoResolutionConfigType.Resolution_multiUser_3to4_360p.value
            5, 6 -> VideoResolutionConfigType.Resolution_multiUser_5to6_240p.value
            7, 8, 9 -> VideoResolutionConfigType.Resolution_multiUser_7to9_240p.value
            else -> VideoResolutionConfigType.Resolution_multiUser_7to9_240p.value
        }
        val type = if (config.mode == 0) resolutionType else resolutionType
        XlogFacade.info(
            LOG_TAG,
            "updateVideoRate micCount -> $micCount, videoMicCount -> $videoMicCount, type -> $type"
        )
        // Re-applies the current resolutionType on every layout change, whatever the seat count.
        video.setConfigResolutionType(type)
    }

    override fun startPreview() {
        XlogFacade.info(LOG_TAG, "VideoService startPreview. ")
        // Capture resumes only when autoSubscribe is set; otherwise this only logs.
        if (config.autoSubscribe) {
            video.resumeCapture()
        }
    }

    override fun stopPreview() {
        XlogFacade.info(LOG_TAG, "VideoService stopPreview. ")
        video.pauseCapture()
    }

    /**
     * Toggles relative to the front camera: when the current id is the front one the target is the
     * back one, otherwise the front one, which also covers an index that matches neither. Example:
     * front 1, back 0, current 1 gives target 0. A target of -1 leaves cameraIndex and the engine
     * unchanged.
     */
    override fun switchCamera() {
        val current = cameraIndex
        CameraIds.loadCameraInfo()
        val target =
            if (current == CameraIds.frontCameraId) {
                CameraIds.loadCameraInfo()
                CameraIds.backCameraId
            } else {
                CameraIds.loadCameraInfo()
                CameraIds.frontCameraId
            }
        if (target != -1) {
            cameraIndex = target
            video.switchCamera(target)
            XlogFacade.info(
                LOG_TAG,
                "VideoService switchCamera -> $cameraIndex"
            )
        } else {
            Log.e(LOG_TAG, "VideoService get swtich camera idx error, maybe there is only one camera")
        }
    }

    /**
     * Both engine mute calls are made, keeping the video mute state and the local stream mute
     * state in step.
     */
    override fun muteLocalVideoStream(muted: Boolean) {
        video.muteVideo(muted)
        video.muteLocalVideoStream(muted)
    }

    override fun muteAllRemoteVideoStreams(muted: Boolean) {
        video.muteAllRemoteVideoStreams(muted)
    }

    override fun muteRemoteVideoStream(uid: Long, muted: Boolean) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService muteRemoteVideoStream uid -> $uid, muted -> $muted"
        )
        video.muteRemoteVideoStream(uid, muted)
    }

    override fun setDefaultMuteAllRemoteVideoStreams(muted: Boolean) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService setDefaultMuteAllRemoteVideoStreams muted -> $muted"
        )
        video.setDefaultMuteAllRemoteVideoStreams(muted)
    }

    /**
     * 0x01 turns front-camera mirroring on and 0x02 turns it off; any other value leaves the
     * mirror setting unchanged.
     */
    override fun setLocalVideoMirrorMode(mirrorOrientation: Int) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService setLocalVideoMirrorMode mode -> $mirrorOrientation"
        )
        if (mirrorOrientation == 0x01) {
            video.enableFrontCameraMirrorImage(true)
        } else if (mirrorOrientation == 0x02) {
            video.enableFrontCameraMirrorImage(false)
        }
    }

    override fun setOrientation(orientation: LorleliaOrientation?) {
        Log.i(LOG_TAG, "VideoService setLocalVideoOrientation orientation -> $orientation")
        // The current resolutionType goes with the orientation, so the engine can set capture size
        // and rotation together.
        video.setVideoCaptureOrientation(resolutionType, orientation)
    }

    override fun setVideoEncodeMode(mode: Int) {
        video.setShowViewRenderMode(YYVideo.RenderMode.valueOf(mode))
    }

    override fun enableBeautyMode(enable: Boolean) {
        video.EnableFaceBeautify(enable)
    }

    override fun setBeautifyStrength(value: Int) {
        video.setBeautifyStrength(value)
    }

    /**
     * Does nothing when initVideoRate is null or empty; the other arrays are forwarded as given,
     * nulls included.
     */
    override fun setVideoRateArrays(
        initVideoRate: IntArray?,
        minVideoRate1xN: IntArray?,
        maxVideoRate1xN: IntArray?,
        initFrameRate: IntArray?,
        initBigFrameRate: IntArray?,
        videoBitRateBase1xN: IntArray?,
        minVideoBitRateBase1xN: IntArray?
    ) {
        if (initVideoRate == null || initVideoRate.size <= 0) return
        video.setVideoInfoList2(
            initVideoRate,
            minVideoRate1xN,
            maxVideoRate1xN,
            initFrameRate,
            initBigFrameRate,
            videoBitRateBase1xN,
            minVideoBitRateBase1xN
        )
    }

    /**
     * Only stores the pairs; they reach the engine on the next resume().
     */
    override fun setVideoConfigs(configs: Map<Int, Int>) {
        synchronized(videoConfigs) {
            videoConfigs.clear()
            videoConfigs.putAll(configs)
        }
    }

    override fun setSmoothStatusListener(
        smoothStatusListener: VideoPlaySmoothStatusListener?
    ) {
        video.setOnVideoPlaySmoothStatusListener(smoothStatusListener)
    }

    override fun getVideoPlaySmoothStatus(): Boolean {
        return video.getVideoPlaySmoothStatus()
    }

    override fun clearRenderView() {
        video.clearRenderData()
    }

    override fun snapshot(uid: Int, stream: OutputStream?): Boolean {
        return video.snapshot(uid, stream)
    }

    override fun isCameraTorchSupported(): Boolean {
        return video.cameraSupportTorch()
    }

    override fun setCameraTorchOn(on: Boolean) {
        video.enableTorch(on)
    }

    /**
     * The three UDP-port members keep no state, and getGlobalRecvUdpPortMap returns a new empty
     * map on each call.
     */
    override fun insertGlobalRecvUdpPort(reqId: Int, uid: Long) {
        // no use
    }

    override fun eraseGlobalRecvUdpPort(reqId: Int) {
        // no use
    }

    override fun clearGlobalRecvUdpPortMap() {
        // no use
    }

    override fun getGlobalRecvUdpPortMap(): Map<Int, Long> {
        return HashMap()
    }

    /**
     * This overload handles the status on the engine's calling thread, while the other handling
     * overloads post to the media handler. For status 6005 it passes
     * avContext.mediaSdkState.startTimeMs as the first parameter; every other status gets zeros.
     */
    override fun onVideoStatusChange(statusCode: Int) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onStatusChange -> status($statusCode)"
        )
        if (6005 == statusCode) {
            handleVideoStatus(
                statusCode,
                avContext.mediaSdkState.startTimeMs,
                0
            )
        } else {
            handleVideoStatus(statusCode, 0, 0)
        }
    }

    /**
     * Posting to the media handler runs the handling on that handler's thread, in the order the
     * statuses arrive.
     */
    override fun onVideoStatusChange(statusCode: Int, param: Long) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onStatusChange -> status($statusCode) param($param)"
        )
        SdkHandlers.getMediaHandler().post {
            handleVideoStatus(
                statusCode,
                param,
                0
            )
        }
    }

    override fun onVideoStatusChange(statusCode: Int, param1: Long, param2: Long) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onStatusChange -> status($statusCode)"
                + " param($param1) param2($param2)"
        )
        SdkHandlers.getMediaHandler().post {
            handleVideoStatus(
                statusCode,
                param1,
                param2
            )
        }
    }

    /**
     * Only logs; none of these arguments are acted on.
     */
    override fun onVideoStatusChange(
        status: Int,
        ipList: List<IPInfo>,
        timestamp: Long,
        sid: Long,
        data: ByteArray,
        mediaType: Int,
        param: Int
    ) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onStatusChange -> status($status)"
                + " timestamp($timestamp) sid($sid) mediaType($mediaType)"
        )
    }

    /**
     * Only logs; uid, sid and resCode are not acted on.
     */
    override fun onVideoStatusChange(statusCode: Int, uid: Long, sid: Long, resCode: Short) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onStatusChange -> status($statusCode) uid($uid)"
                + " sid($sid) resCode($resCode)"
        )
    }

    /**
     * The array form is posted and decoded by handleVideoStatusArray, which either handles the
     * array itself or reduces it to two scalars.
     */
    override fun onVideoStatusChange(statusCode: Int, params: LongArray) {
        XlogFacade.info(
            LOG_TAG,
            "VideoService onStatusChange -> status($statusCode) params" + PrintUtils.toString(
                params
            )
        )
        SdkHandlers.getMediaHandler().post { handleVideoStatusArray(statusCode, params) }
    }

    /**
     * Reloads camera info first so the comparison uses the current front id.
     */
    override fun isFrontCamera(): Boolean {
        val current = cameraIndex
        CameraIds.loadCameraInfo()
        return current == CameraIds.frontCameraId
    }

    /**
     * Builds a multi-line diagnostics text from engine getters. Each seat in renderUids whose uid
     * differs from avContext.mediaSdkState.startTimeMs adds a decode section; a matching seat adds
     * an encode section and advances the frame-rate counters. After these come codec types and the
     * stored video configs.
     */
    override fun getVersion(): String {
        val builder = StringBuilder()
        val decodeBuilder = StringBuilder()
        val encodeBuilder = StringBuilder()
        val videoConfigBuilder = StringBuilder()
        val audioConfigBuilder = StringBuilder()
        // -1 marks that no seat of that kind was seen; the matching codec line is then left out.
        var encodeAsmDisable = -1
        var hwDecoderDisable = -1
        val myUid = avContext.mediaSdkState.startTimeMs
        for ((key, value) in renderUids) {
            if (myUid != value) {
                hwDecoderDisable = video.getDeccodeType()
                video.getPlayFrameRate(value)
                decodeBuilder.append("Mic").append(key).append(" , ").append(value).append("\n")
                    .append("decWidth: ").append(video.getRemoteWidth())
                    .append(" decHieght: ").append(video.getRemoteHeight())
                    .append(" PlayFrameRate: ").append(video.getPlayFrameRate(value))
                    .append("\n")
            } else {
                encodeAsmDisable = video.getCodecType()
                // The rates stay 0 until getVersion has been called twice at least a second apart
                // with the matching seat present.
                encodeStats.update(video.getEncodeCount())
                captureStats.update(video.getCameraCapCount())
                encodeBuilder.append("captureWidth: ").append(video.getCameraOpenWidth())
                    .append(" captureHeight: ").append(video.getCameraOpenHeight()).append("\n")
                    .append("encodeWidth: ").append(video.getEncodeWidth())
                    .append(" encodeHieght: ").append(video.getEncodeHeight()).append("\n")
                    .append("codeRate: ").append(video.getCodeRate()).append(" CodecType: ")
                    .append(video.getCodecType()).append(" FrameRate: ").append(video.getFrameRate())
                    .append("\n").append("captureFrameRate: ").append(captureStats.frameRate.toInt())
                    .append(" encodeFrameRate: ").append(encodeStats.frameRate.toInt()).append("\n")
                    .append("encodeCount: ").append(video.getEncodeCount()).append("\n")
            }
        }
        // Joins the optional codec lines. Example: encodeAsmDisable 2 and hwDecoderDisable -1 give
        // "codecType: 2\n"; both -1 give an empty string.
        val codecTypes = (if (encodeAsmDisable != -1) "codecType: $encodeAsmDisable\n" else "") +
            if (hwDecoderDisable != -1) "decodecType: $hwDecoderDisable\n" else ""
        audioConfigBuilder.append(codecTypes)
        if (!videoConfigs.isEmpty()) {
            videoConfigBuilder.append("VideoConfig: ")
            // Each pair is written as key-value followed by two spaces, for example "VideoConfig:
            // 5-1  7-0  ".
            for ((key, value) in videoConfigs) {
                videoConfigBuilder.append(key).append("-").append(value).append("  ")
            }
            videoConfigBuilder.append("\n")
        }
        builder
            .append("----------Video statistics----------\n")
            .append("VideoDataFlow: ")
            .append("read ")
            .append(video.getReadCodeRate())
            .append(" kbps, ")
            .append("write ")
            .append(video.getWriteCodeRate())
            .append(" kbps ")
            .append("rtt: ")
            .append(video.getRtt())
            .append("\n")
            .append("LossPkgCount: ")
            .append(video.getLossPackageCount())
            .append(" LossRate: ")
            .append(video.getLossRate())
            .append("\n")
            .append(encodeBuilder.toString())
            .append("video bandwidth: ")
            .append(video.getBandwidth())
            .append("\n")
            .append("remote width: ")
            .append(video.getRemoteWidth())
            .append(" remote height: ")
            .append(video.getRemoteHeight())
            .append("\n")
            .append("send Byte: ")
            .append(video.getBytesSend())
            .append(" recv byte: ")
            .append(video.getBytesRecv())
            .append("\n")
            .append("loss rate: ")
            .append(video.getLossRate())
            .append(" loss rate count: ")
            .append(video.getLossPackageCount())
            .append("\n")
            .append("playFrameRate: ")
            .append(video.getPlayFrameRate(myUid))
            .append("\n")
            .append("EncodeOutputDelayed: ")
            .append(video.mEncodeOutputDelayed)
            .append(" DecodeOutputDelayed: ")
            .append(video.mDecodeOutputDelayed)
            .append("\n")
            .append("EncodeASMDisabled: ")
            .append(video.mEncodeASMDisabled)
            .append("\n")
            .append("DecoderConfig: ")
            .append(video.getDecoderConfig())
            .append("\n")
            .append("socketType: ")
            .append(video.getSocketType())
            .append("\n")
            .append(decodeBuilder.toString())
            .append(audioConfigBuilder.toString())
            .append(videoConfigBuilder.toString())
        return builder.toString()
    }

    /**
     * Only the read and write rates are reported, under the keys videoReadKbps and videoWriteKbps.
     */
    override fun getVideoStats(): Map<String, Any> {
        val statistics: MutableMap<String, Any> = HashMap()
        statistics["videoReadKbps"] = video.readCodeRate
        statistics["videoWriteKbps"] = video.writeCodeRate
        return statistics
    }

    /**
     * Runs on the media handler with the raw array from the engine. Statuses the SDK managers
     * consume take the array as it is, which may be null. Every other status is reduced to its
     * first two entries, with missing entries read as 0. Example: [42] becomes
     * handleVideoStatus(status, 42, 0).
     */
    private fun handleVideoStatusArray(status: Int, params: LongArray?) {
        when (status) {
            YYVideo.OP_FIRST_IFRAME_ARRIVE -> {
                var param = 0L
                var param1 = 0L
                var param2 = 0L
                // Fewer than three entries leave the uid and both int values at 0 in the callback.
                if (params != null && params.size >= 3) {
                    param = params[0]
                    param1 = params[1]
                    param2 = params[2]
                    if (params.size >= 4) {
                        val param3 = params[3]
                    }
                }
                val elapse = avContext.statisticsManager.elapsedTsFromJoinChannel
                XlogFacade.info(
                    "AV_SDK",
                    "OnVideoStatusListener [OP_FIRST_IFRAME_ARRIVE] -> " + PrintUtils.toString(status, params)
                        + ", elapse:" + elapse
                )
                // The first entry is passed as the long first argument and the next two are
                // narrowed to Int.
                avContext.avEngineCallback.onFirstRemoteVideoFrame(param, param1.toInt(), param2.toInt(), elapse)
            }
            // statuses without handling here
            YYVideo.OP_VIDEO_MIC_INFO_UPDATE, YYVideo.OP_VIDEO_ENABLE_MIC_RES -> {}
            YYVideo.OP_VIDEO_ROOM_USER_LIST -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_ROOM_USER_LIST] -> " + PrintUtils.toString(status, params)
                )
                avContext.channelManager.onQueryChannelUserListResult(params)
            }
            YYVideo.OP_VIDEO_ENABLE_MIC_FAILED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_ENABLE_MIC_FAILED] -> " + PrintUtils.toString(status, params)
                )
                // The failure is reported to userMicConnector as a client-role timeout, with the
                // raw params and 1.
                avContext.userMicConnector.onSendClientRoleTimeout(params, 1)
            }
            YYVideo.OP_VIDEO_GET_USER_ROOM_LIST_FAILED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_GET_USER_ROOM_LIST_FAILED] -> " + PrintUtils.toString(
                        status,
                        params
                    )
                )
                avContext.channelManager.onQueryChannelUserListTimeout(params)
            }
            else -> {
                var param = 0L
                var param2 = 0L
                if (params != null) {
                    if (params.size > 0) {
                        param = params[0]
                    }
                    if (params.size > 1) {
                        param2 = params[1]
                    }
                }
                handleVideoStatus(status, param, param2)
            }
        }
    }

    /**
     * Central dispatcher for scalar statuses, reached both from the engine thread and from the
     * media handler. Statuses outside the listed group go through updateConnectState first, so
     * connectState is updated before listeners or callbacks see the status. Most branches only
     * log; the others notify switch listeners, avContext callbacks, the channel manager or the
     * statistics manager.
     */
    fun handleVideoStatus(status: Int, param: Long, param2: Long) {
        // First-frame statuses do not change the connection state
        if (status == 6003 || status == 5022 || status == 5002 || status == 6005) {
            PrintUtils.toString(status, param, param2)
        } else {
            updateConnectState(status)
        }
        when (status) {
            YYVideo.OP_NETWORK_RECONNECTING -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_NETWORK_RECONNECTING]"
                )
            }
            YYVideo.OP_NETWORK_DISCONNECTED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_NETWORK_DISCONNECTED]"
                )
                // Listeners are called in HashSet order with no lock held, on whichever thread is
                // running this method.
                for (l in listeners) {
                    l.onServiceSwitched(false)
                }
            }
            YYVideo.OP_NETWORK_CONNECTED, YYVideo.OP_NETWORK_CONNECTED_TCP -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_NETWORK_CONNECTED] -> " + status + " " + param +
                        " " + param2
                )
                for (l in listeners) {
                    l.onServiceSwitched(true)
                }
            }
            YYVideo.OP_REMOTE_VIDEO_RESOLUTION_CHANGED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_REMOTE_VIDEO_RESOLUTION_CHANGED]"
                )
            }
            YYVideo.OP_FIRST_IFRAME_ARRIVE -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_FIRST_IFRAME_ARRIVE] -> " + PrintUtils.toString(
                        status,
                        param,
                        param2
                    )
                )
                val elapse = avContext.statisticsManager.elapsedTsFromJoinChannel
                avContext.avEngineCallback
                    .onFirstRemoteVideoFrame(param2, param.toInt(), param2.toInt(), elapse)
            }
            YYVideo.OP_FIRST_PACKET_RECEIVED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_FIRST_PACKET_RECEIVED] -> " + PrintUtils.toString(
                        status,
                        param,
                        param2
                    )
                )
                avContext.avEngineCallback.onFirstRemoteVideoPkgReceived(param)
            }
            YYVideo.OP_FIRST_IFRAME_ASSEMBLED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_FIRST_IFRAME_ASSEMBLED] -> " + PrintUtils.toString(
                        status,
                        param,
                        param2
                    ) + ", myUid -> " + avContext.mediaSdkState.startTimeMs
                )
                val elapseTs = avContext.statisticsManager.elapsedTsFromJoinChannel
                // The elapsed time since joining is narrowed to Int for this callback.
                avContext.avEngineCallback.onFirstRemoteVideoDecoded(param, elapseTs.toInt())
            }
            YYVideo.OP_CAMERA_OPEN_ERROR -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_CAMERA_OPEN_ERROR] -> $status"
                )
                // A camera open failure is reported as local video state 2 followed by error -14,
                // in that order.
                avContext.avEngineCallback.onLocalVideoStateChanged(2)
                avContext.avEngineCallback.onError(-14)
            }
            YYVideo.OP_CAMERA_PREVIEW_DRAWN -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_CAMERA_PREVIEW_DRAWN] -> $status"
                )
                // The first drawn preview frame is reported as local video state 1.
                avContext.avEngineCallback.onLocalVideoStateChanged(1)
            }
            YYVideo.OP_CAMERA_RESOLUTION_SET -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_CAMERA_RESOLUTION_SET]"
                )
            }
            YYVideo.OP_INVALID_CAMERA_INDEX -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_INVALID_CAMERA_INDEX]"
                )
            }
            YYVideo.OP_VIDEO_MIX_INFO_CHANGED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_MIX_INFO_CHANGED] video mix info -> $param"
                )
            }
            YYVideo.OP_VIDEO_CROP_INFO_CHANGED -> {
                XlogFacade.info(LOG_TAG, "OnVideoStatusListener [OP_VIDEO_CROP_INFO_CHANGED]")
            }
            YYVideo.OP_VIDEO_ORIENTATION_CHANGED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_ORIENTATION_CHANGED]"
                )
            }
            YYVideo.OP_VIDEO_BLEND_UID_CHANGED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_BLEND_UID_CHANGED] -> blend uid changed"
                )
            }
            YYVideo.OP_UPSTREAM_BANDWIDTH_LOW -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_UPSTREAM_BANDWIDTH_LOW] -> upstream bandwidth low"
                )
            }
            YYVideo.OP_UPSTREAM_BANDWIDTH_NORMAL -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_UPSTREAM_BANDWIDTH_NORMAL] -> upstream bandwidth normal"
                )
            }
            YYVideo.OP_PLAY_RECORD_PROCESS_DONE -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_PLAY_RECORD_PROCESS_DONE] -> video process done"
                )
            }
            YYVideo.OP_PLAY_RECORD_PROCESS_PERCENT -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_PLAY_RECORD_PROCESS_PERCENT] -> video process percentage $param"
                )
            }
            YYVideo.OP_VIDEO_RENDER_MODE_CHANGED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_VIDEO_RENDER_MODE_CHANGED] -> render mode changed $param"
                )
            }
            YYVideo.OP_RENDER_ENV_INIT_FAILED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_RENDER_ENV_INIT_FAILED]"
                )
            }
            YYVideo.OP_CONNECT_ERROR -> {
                XlogFacade.info(LOG_TAG, "OnVideoStatusListener [OP_CONNECT_ERROR]")
            }
            YYVideo.OP_STATE_P2P_CONNECTED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_STATE_P2P_CONNECTED]"
                )
            }
            YYVideo.OP_STATE_P2P_DISCONNECTED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_STATE_P2P_DISCONNECTED]"
                )
            }
            YYVideo.OP_PK_STREAM_STATE_CHANGED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_PK_STREAM_STATE_CHANGED] pk mark -> " + (param == 1L)
                )
            }
            YYVideo.OP_NETWORK_REQUEST_REGET -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_NETWORK_REQUEST_REGET] sid -> $param"
                )
                // Asks the channel manager to fetch the channel again, using config's uid and
                // startTimeMs rather than the sid carried in param.
                avContext.channelManager.regetChannelReq(config.uid, config.startTimeMs)
            }
            YYVideo.OP_VIDEO_FIRST_PACKET_SENDED -> {
                val elapseTs = avContext.statisticsManager.elapsedTsFromJoinChannel
                Log.i(LOG_TAG, "OnVideoStatusListener [OP_VIDEO_FIRST_PACKET_SENDED] -> " + PrintUtils.toString(status, param, param2))
                // Reports the time since joining at which the first local video packet was sent.
                avContext.avEngineCallback.onFirstLocalVideoPkgSend(elapseTs)
            }
            YYVideo.OP_KICKED -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [TEST_OP_KICKED]"
                )
                avContext.avEngineCallback.onKicked()
            }
            YYVideo.OP_SUCCESS_VS_IP_REPORT -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_SUCCESS_VS_IP_REPORT]"
                )
                val statisticsManager = avContext.statisticsManager
                // Success and failure both send event 21 with the same keys; only isConnected
                // differs, and param is recorded as the ip.
                val event = SDKEvent(21)
                event.put("isConnected", true)
                event.put("ip", param)
                statisticsManager.notifyEvent(event)
            }
            YYVideo.OP_FAIL_VS_IP_REPORT -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_FAIL_VS_IP_REPORT]"
                )
                val statisticsManager = avContext.statisticsManager
                val event = SDKEvent(21)
                event.put("isConnected", false)
                event.put("ip", param)
                statisticsManager.notifyEvent(event)
            }
            YYVideo.OP_MEDIA_VIDEO_FLAG_REPORT -> {
                XlogFacade.info(
                    LOG_TAG,
                    "OnVideoStatusListener [OP_MEDIA_VIDEO_FLAG_REPORT]"
                )
            }
            else -> {}
        }
    }

    /**
     * Works only when Flags.DEBUG is on; -1 is passed for the face-lift level that this setter
     * does not change.
     */
    override fun setBeautifyBigEye(progress: Int) {
        if (!DEBUG) return
        video.setFaceliftLevel(progress, -1)
    }

    override fun setBeautifyThinFace(progress: Int) {
        if (!DEBUG) return
        video.setFaceliftLevel(-1, progress)
    }

    override fun setBeautifyFilter(filerName: String, progress: Int) {
        video.setFilterProgress(filerName, progress)
    }

    /**
     * Works only in debug builds; a null or empty name unloads the current material instead of
     * loading one.
     */
    override fun setSticker(stcikerName: String?) {
        if (DEBUG) {
            if (stcikerName != null && stcikerName.isNotEmpty()) {
                video.loadStickerMaterial(stcikerName)
            } else {
                video.unloadMaterial()
            }
        }
    }

    override fun getFaceNum() {
        video.getFaceNum()
    }

    override fun setBeautifySkinWhite(filerName: String, progress: Int) {
        video.setWhitenProgress(filerName, progress)
    }

    /**
     * Works only in debug builds; the same package string is passed as both arguments.
     */
    override fun enableVenusEngine(venusPackage: String) {
        if (DEBUG) {
            video.enableVenusEngine(venusPackage, venusPackage)
        }
    }

    override fun setDrawFrameCallback(callback: BigoBeautifyDrawFrameCallback?) {
        // no use
    }

    /**
     * The body is empty, so frames passed here are dropped.
     */
    override fun onDrawFrame(
        data: ByteArray, texId: Int, width: Int, height: Int, videoRotation: Int
    ) {
    }

    /**
     * Clamps the request before storing it. A type below mDefaultResolution, or at or above
     * Resolution_num, falls back to mDefaultResolution; on a low-end device the default becomes
     * the 540p type. The result is applied as both max encode params and config type, and the true
     * argument is passed with the latter.
     */
    override fun setAllVideoMaxEncodeParams(resolutionType: Int, fps: Int) {
        var mResolutionType = resolutionType
        // The comparison uses the enum's integer values, so it relies on their numeric order.
        if (mResolutionType < mDefaultResolution || mResolutionType >= VideoResolutionConfigType.Resolution_num.value) {
            mResolutionType = mDefaultResolution
        }
        if (mResolutionType == mDefaultResolution && isLowEndDevice()) {
            mResolutionType = VideoResolutionConfigType.Resolution_1User_540p.value
        }
        this.resolutionType = mResolutionType
        video.setVideoMaxEncodeParams(mResolutionType, fps)
        video.setConfigResolutionType(this.resolutionType, true)
    }

    override fun enableCustomVideoCapture(enable: Boolean) {
        video.enableCustomVideoCapture(enable)
    }

    override fun setVideoParams(
        id: Int, width: Int, height: Int,
        format: Int, flipH: Boolean, applicationTime: Double
    ) {
        video.sendCustomVideoCaptureTextureData(
            id, width, height, format, flipH,
            applicationTime
        )
    }

    override fun pushVideoFrame(
        data: ByteBuffer, format: Int,
        extra: LorleliaVideoFrameParam?, presentTimeUs: Double
    ): Int {
        return video.sendCustomVideoCaptureDrawData(data, format, extra, presentTimeUs)
    }

    /**
     * Forwards to the engine's setupLocalView with the given uid and view.
     */
    override fun setRemoteRenderView(
        uid: Long, renderView: GLSurfaceView?,
        renderMode: Int
    ) {
        video.setupLocalView(uid, renderView, renderMode)
    }

    /**
     * Forwards to the engine's setupRemoteView with the given uid and view.
     */
    override fun setRemoteRenderLayer(
        uid: Long, renderView: GLSurfaceView?,
        renderMode: Int
    ) {
        video.setupRemoteView(uid, renderView, renderMode)
    }

    override fun getVideoFrameData(
        indexType: Int,
        invertIndex: Long?
    ): ByteArray {
        // A null invertIndex throws NullPointerException here, before the engine is called.
        return video.getVideoStatsEventsData(indexType, invertIndex!!)
    }

    /**
     * A null options object removes the watermark; either way the engine's integer result is
     * returned to the caller.
     */
    override fun setWatermark(options: WatermarkOptions?): Int {
        if (options == null) {
            return video.removeWaterMark()
        }
        return video.addWatermark(
            options.watermarkUrl,
            options.x,
            options.y,
            options.width,
            options.height
        )
    }

    /**
     * Null is ignored, so whatever callback was set before stays in place.
     */
    override fun setFaceNumListener(listener: IntEventListener?) {
        if (listener != null) {
            video.setFaceNumCallback(listener)
        }
    }

    /**
     * Returns the engine's black-frame ratio.
     */
    override fun getFrameRate(): Float {
        return video.blackFrameRatio()
    }

    /**
     * Clears the engine's first-video-frame flag for this uid.
     */
    override fun setRemoteOrientation(uid: Long) {
        video.clearFirstVideoFrameFlag(uid)
    }

    /**
     * Returns VideoCrossPlatformApi's inChannel() state.
     */
    override fun isInBackground(): Boolean {
        return VideoCrossPlatformApi.instance().inChannel()
    }

    /**
     * Last connection state derived by updateConnectState and reset by leaveChannel; like the
     * objects below, it is set only after the init block has run.
     */
    var connectState = LiveConnectState.VS_DISCONNECTED
    /**
     * Installed in resume(); passes every captured frame unchanged to avEngineCallback on the
     * engine's capture thread, so that callback must return quickly.
     */
    val frameObserver: YYVideo.IVideoFrameObserver =
        object : YYVideo.IVideoFrameObserver {
            override fun onCaptureVideoFrame(
                data: ByteArray, width: Int, height: Int, format: Int, strideWidth: Int,
                rotation: Int, timestamp: Long
            ) {
                avContext.avEngineCallback.onCaptureVideoFrame(
                    data, width, height, format, strideWidth,
                    rotation, timestamp
                )
            }
        }

    /**
     * Registered in isConnected(). Both events are posted to the media handler, then turned into a
     * uid-to-ChannelMicUser map tagged with the channel name for the event's sid. If two seats
     * share a uid, the later seat overwrites the earlier one.
     */
    val micSeatListener =
        object : OnVsMicSeatChangeListener() {
            override fun onMicSeatsUpdate(micSeats: VsMicSeats) {
                SdkHandlers.getMediaHandler().post { handleMicSeatsUpdate(micSeats) }
            }

            override fun onEnableMicRes(res: VsEnableMicRes) {
                SdkHandlers.getMediaHandler().post { handleEnableMicRes(res) }
            }

            private fun handleEnableMicRes(res: VsEnableMicRes) {
                XlogFacade.info(
                    LOG_TAG,
                    "onEnableMicRes" + " " + " res = [" + res + "] "
                )
                val channelName =
                avContext.userMicConnector.getNowChannelNameBySid(res.sid)
                // The enable-mic result is reported with a leading 1 and the sid, sequence id,
                // result code and order version from the response, plus the rebuilt seat map.
                avContext.userMicConnector.onSendClientRoleResult(
                    1,
                    res.sid,
                    res.seqId,
                    res.resCode,
                    res.orderVersion,
                    HashMap<Long, ChannelMicUser>().apply {
                        for (seat in res.micSeats) {
                            val micUser = ChannelMicUser(
                                channelName,
                                res.sid,
                                seat.uid,
                                seat.micNum,
                                seat.videoMuted,
                                seat.audioMuted,
                                seat.timestamp,
                                seat.extraInfo
                            )
                            this[micUser.uid] = micUser
                        }
                    }
                )
            }

            private fun handleMicSeatsUpdate(micSeats: VsMicSeats) {
                XlogFacade.info(
                    LOG_TAG,
                    "onMicSeatsUpdate" + " " + " micSeats = [" + micSeats + "] "
                )
                val channelName =
                avContext.userMicConnector.getNowChannelNameBySid(micSeats.sid)
                // Seat updates carry the sid and version, plus the rebuilt seat map.
                avContext.userMicConnector.onMicStatusUpdate(1, micSeats.sid, micSeats.version,
                    HashMap<Long, ChannelMicUser>().apply {
                        for (seat in micSeats.micSeats) {
                            val micUser = ChannelMicUser(
                                channelName,
                                micSeats.sid,
                                seat.uid,
                                seat.micNum,
                                seat.videoMuted,
                                seat.audioMuted,
                                seat.timestamp,
                                seat.extraInfo
                            )
                            this[micUser.uid] = micUser
                        }
                    }
                )
            }
        }

    /**
     * Maps network and P2P statuses to LiveConnectState; states are compared by their state field.
     * Reconnecting becomes RECONNECTING after CONNECTED, CONNECTFAILED or P2PDISCONNECTED, and
     * CONNECTING otherwise. Example: after OP_CONNECT_ERROR a reconnect status gives RECONNECTING;
     * from DISCONNECTED it gives CONNECTING. Only recognised statuses send event 20 with the new
     * state, and the return value tells whether the status was recognised.
     */
    fun updateConnectState(statusCode: Int): Boolean {
        var isValidMsg = false
        val currentState = connectState
        when (statusCode) {
            YYVideo.OP_NETWORK_CONNECTED, YYVideo.OP_NETWORK_CONNECTED_TCP -> {
                connectState = LiveConnectState.VS_CONNECTED
                isValidMsg = true
            }
            YYVideo.OP_NETWORK_RECONNECTING -> {
                if (currentState.state == LiveConnectState.VS_CONNECTED.state || currentState.state == LiveConnectState.VS_CONNECTFAILED.state || currentState.state == LiveConnectState.VS_P2PDISCONNECTED.state
                ) {
                    connectState = LiveConnectState.VS_RECONNECTING
                } else {
                    connectState = LiveConnectState.VS_CONNECTING
                }
                isValidMsg = true
            }
            YYVideo.OP_NETWORK_DISCONNECTED -> {
                connectState = LiveConnectState.VS_DISCONNECTED
                isValidMsg = true
            }
            YYVideo.OP_STATE_P2P_DISCONNECTED -> {
                connectState = LiveConnectState.VS_P2PDISCONNECTED
                isValidMsg = true
            }
            YYVideo.OP_STATE_P2P_CONNECTED -> {
                connectState = LiveConnectState.VS_P2PCONNECTED
                isValidMsg = true
            }
            YYVideo.OP_CONNECT_ERROR -> {
                connectState = LiveConnectState.VS_CONNECTFAILED
                isValidMsg = true
            }
            else -> {
            }
        }
        if (isValidMsg) {
            val sc = avContext.statisticsManager
            val et: BaseEvent = SDKEvent(20)
            et.put("stat", connectState)
            sc.notifyEvent(et)
        }
        return isValidMsg
    }

    /**
     * Prepares the engine with the join info: uid, sid, timestamps, cookie, token, half of
     * info.rtt, a fixed version string, the device model and the fingerprint. It then sets the
     * live policy by role, hands over the proxy list, and starts video only when autoSubscribe is
     * set. Any exception is logged and gives false; a null fingerprint fails at the assertion and
     * takes the same path. The local started shadows the property, which joinChannel sets from the
     * result.
     */
    fun firstJoin(info: ChannelJoinInfo): Boolean {
        var started = false
        val sid = info.sid
        val token = info.token
        val msInfo = info.msInfo
        try {
            video.prepare(
                msInfo.uid, sid, 0, msInfo.sidTimestamp.toLong(),
                msInfo.reserved3.toInt(),
                msInfo.timestamp, info.rtt / 2, msInfo.cookie, token,
                "1.7.0.2".toByteArray(),
                Build.MODEL.toByteArray(),
                MediaUtil.getDeviceFingerprint()!!.toByteArray()
            )
            // Non-broadcasters get the multi-conference live policy turned on, matching
            // setClientRole's audience branch.
            video.enableMultiConferenceLivePolicy(!config.isSpeakerOn)
            video.networkOP(EntityTransverter.toIpInfoList(msInfo.videoProxyInfo), 0)
            if (config.autoSubscribe) {
                video.startVideo()
            }
            started = true
            XlogFacade.info(
                LOG_TAG,
                "VideoService firstJoin sid=" + sid + " mVideoProxyInfo=" + msInfo
            )
            return started
        } catch (e: Exception) {
            Log.w(LOG_TAG, "VideoService start video failed", e)
        }
        return started
    }

    /**
     * Rejoins an engine that firstJoin has already prepared, passing the sid, timestamp, half of
     * info.rtt, proxies and token. It returns true unless the engine throws; an exception is
     * logged and gives false.
     */
    fun reJoin(info: ChannelJoinInfo): Boolean {
        var reJoined = false
        val sid = info.sid
        val token = info.token
        val mediaInfo = info.msInfo
        try {
            XlogFacade.info(
                LOG_TAG, "VideoService reJoin sid=" + sid + " mVideoProxyInfo=" +
                    mediaInfo
            )
            video.joinChannel(
                sid, 0, mediaInfo.timestamp, info.rtt / 2, EntityTransverter.toIpInfoList(
                    mediaInfo.videoProxyInfo
                ), token, 0
            )
            return true
        } catch (e: Exception) {
            Log.w(LOG_TAG, "VideoService reJoin failed", e)
        }
        return reJoined
    }

    /**
     * Installed in resume(); forwards local video statistics to avEngineCallback unchanged.
     */
    val localStatsListener = object : OnLocalVideoStatsListener() {
        override fun onLocalVideoStats(stats: LocalVideoStats) {
            avContext.avEngineCallback.onLocalVideoStats(stats)
        }
    }

    /**
     * Installed in resume(); forwards room video statistics to avEngineCallback unchanged.
     */
    val roomStatsListener = object : OnVideoRoomStatsListener() {
        override fun onVideoRoomStats(stats: VideoStats) {
            avContext.avEngineCallback.onVideoRoomStats(stats)
        }
    }

    /**
     * JvmField exposes these as static fields for Java callers. DEBUG gates big-eye, thin-face,
     * sticker and engine features.
     */
    companion object {
        @JvmField
        val LOG_TAG: String = Constants.getLogTag(VideoService::class.java)

        @JvmField
        val DEBUG: Boolean = Flags.DEBUG
    }
}
