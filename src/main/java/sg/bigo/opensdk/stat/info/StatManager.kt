/*
 * Collects the common and per-session fields used in statistics reports as one mutable record.
 * Device fields come from Build and a few system lookups at construction. Registration, channel,
 * network and render fields start at defaults, and callers set them as the session goes on.
 * toString renders most of them for logging and formats the IP lists through MediaUtil.
 */
package sg.bigo.opensdk.stat.info

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import app.audio2.MediaUtil
import app.device.DeviceUtils
import app.device.NetworkUtils

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.rtm.IpInfo

class StatManager(context: IAVContext) {

    /**
     * 公共字段
     */
    var timeZone = NetworkUtils.getTimezoneOffsetHours().toString()
    var appIdInt = 0
    var appIdStr = ""
    var countryCode = ""
    var debug: Short = 0
    var isp = ""
    var mediaSdkVersion = 5055.toString()
    var model: String = Build.MODEL
    var osVersion: String = Build.VERSION.RELEASE
    var platform = 1.toByte()
    var vendor: String = Build.BRAND

    // 通道变化
    var linkType: Byte = 0
    var linkState = 3
    // 注册
    var regisResCode = 0
    var uid: Long = 0
    var userAccount = ""
    var registTime = 0
    // 登录频道
    var channelName = ""
    var sid: Long = 0
    var statId = 0
    var joinChannelTs = 0.toLong()
    var localJoinTs = 0.toLong()
    var lastLeaveTs = 0.toLong()
    var leaveChannelTs: Long = 0
    var joinTime = 0
    var joinResCode = 0
    var serverTs = 0
    var serverCreateTs: Long = 0
    var serverUpdateTs: Long = 0
    var totalTs = 0
    var isPK = false
    var roleType: Byte = 0

    /**
     * Reports 3 whenever isPK is set, whatever roleType holds; otherwise it returns roleType as
     * stored, so 2 stays 2.
     */
    val roleTypeReal: Byte
        get() = if (isPK) 3 else roleType

    // 网络状态
    var netType: Short = 0

    var netState = 0
    /**
     * Unsigned 64-bit, so it cannot go negative and wraps to 0 past its maximum.
     */
    var sequence: ULong = 0UL
    var lastSDKErr = 0
    var retryCount = 0
    var statusCode = 0

    var mediaPort = 0
    var callbackCount = 0
    var serverPort = 0
    var renderCount = 0
    var frameCount = 0
    var renderStatus = 0
    var rendererViewHashCode = 0
    var enableCustomVideoCapture = false
    var tokenRemainSeconds = 0
    var msIpList: List<IpInfo>? = null
    var vsIpList: List<IpInfo>? = null
    var extraString = ""
    var errorCode = -1

    /**
     * Also printed at the end of toString, so that output includes the context's own string form.
     */
    var avContext: IAVContext = context

    init {
        NetworkUtils.getCurrentTimeMillis()
        // Reads the SIM operator, network type and country code once; these fields do not follow
        // later changes unless reassigned.
        val tm = context.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        isp = tm.simOperator
        netType = NetworkUtils.getNetworkType(context.context).toShort()
        countryCode = DeviceUtils.getCountryCode(context.context)
    }

    /**
     * The role=0 and extraInfo=null parts are fixed text, not field values. linkType, linkState,
     * sequence and several counters are left out.
     */
    override fun toString(): String {
        return "StatManager(timeZone='$timeZone', appIdInt=$appIdInt, appIdStr='$appIdStr', " +
                "countryCode='$countryCode', debug=$debug, isp='$isp', mediaSdkVersion='$mediaSdkVersion', " +
                "model='$model', osVersion='$osVersion', platform=$platform, vendor='$vendor', " +
                "regisResCode=$regisResCode, uid=$uid, userAccount='$userAccount', role=0, " +
                "registTime=$registTime, channelName='$channelName', sid=$sid, statId=$statId, " +
                "joinChannelTs=$joinChannelTs, leavelChannelTs=$leaveChannelTs, joinTime=$joinTime, joinResCode=$joinResCode, " +
                "ServerTs=$serverTs, serverCreateTs=$serverCreateTs, totalTs=$totalTs, extraInfo=null, " +
                "isPK=$isPK, rendererViewHashCode=$rendererViewHashCode, enableCustomVideoCapture=$enableCustomVideoCapture, " +
                "tokenRemainSeconds=$tokenRemainSeconds, vsIp=${MediaUtil.joinIps(vsIpList)}, vsIpList=${MediaUtil.toIpStrings(vsIpList)}, " +
                "msIp=${MediaUtil.joinIps(msIpList)}, msIpList=${MediaUtil.toIpStrings(msIpList)}, " +
                "netType=$netType, lastSDKErr=$lastSDKErr, context=$avContext)"
    }
}
