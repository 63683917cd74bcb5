/*
 * Carries one SDK report: session and device identity, network and room state, a list of extra
 * ParamInfo parameters, the LibOpenEvents record and optional audio and video payload bytes.
 * marshall writes the fields in a fixed order, and unmarshall reads them back in that same order.
 * size predicts the byte count so a buffer can be allocated before marshall runs. Any field that
 * is added, removed or reordered must be changed in all three methods together. merge refills one
 * instance from another, and reset clears the per-report payloads.
 */
package sg.bigo.opensdk.libreport.proto

import android.util.Log
import app.audio2.MediaUtil
import app.config.protocol.Marshallable
import sg.bigo.opensdk.proto.InvalidProtocolData
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

class SDKReportInfo : Marshallable {
    var appInt = 0
    var appIdStr: String? = ""
    var countryCode: String? = ""
    var debug: Short = 0
    var isp: String? = ""
    var timeZone: String? = ""
    var tobVersion: String? = ""
    var mediaSdkVersion: String? = ""
    var model: String? = ""
    var vendor: String? = ""
    var os_version: String? = ""
    var platform: Byte = 1
    var sid: Long = 0
    var channel: String? = ""

    /**
     * Unsigned on the Kotlin side but sent as a signed 64-bit long; toLong and toULong keep the
     * bit pattern, so the value round-trips exactly.
     */
    var traceId: ULong = 0u

    var interval: Short = 0
    var uid: Long = 0
    var user: String? = ""
    var net: Short = 0 //s16
    var roomType: Byte = 0 //s8
    var curState: Byte = 0
    var joinChannelTime: Long = 0
    var createChannelTs: Int = 0
    var extraInfo: MutableList<ParamInfo> = mutableListOf()

    var cEvents = LibOpenEvents()
    var audioData: ByteArray? = null
    var videoData: ByteArray? = null

    override fun size(): Int {
        var size = 0
        // Fixed-width fields: debug 2 + platform 1 + interval 2 + net 2 + appInt 4 + uid 8 +
        // roomType 1 + curState 1 + sid 8 + traceId 8 + joinChannelTime 8 + createChannelTs 4 = 49
        // bytes.
        size += 49
        // Every string that marshall writes (eleven, including channel below) is counted by its
        // encoded size.
        size += MediaUtil.sizeOfString(appIdStr)
        size += MediaUtil.sizeOfString(countryCode)
        size += MediaUtil.sizeOfString(isp)
        size += MediaUtil.sizeOfString(timeZone)
        size += MediaUtil.sizeOfString(tobVersion)
        size += MediaUtil.sizeOfString(mediaSdkVersion)
        size += MediaUtil.sizeOfString(model)
        size += MediaUtil.sizeOfString(vendor)
        size += MediaUtil.sizeOfString(os_version)
        size += MediaUtil.sizeOfString(user)

        size += cEvents.size()
        size += MediaUtil.sizeOfString(channel)

        size += MediaUtil.sizeOfBytes(audioData)
        size += MediaUtil.sizeOfBytes(videoData)

        size += MediaUtil.calcListSize(extraInfo)

        return size
    }

    override fun unmarshall(bb: ByteBuffer) {
        // The field order here must mirror marshall exactly; a mismatch shifts every later read.
        try {
            debug = bb.getShort() //16
            platform = bb.get()
            interval = bb.getShort()
            net = bb.getShort()
            appInt = bb.getInt()
            uid = bb.getLong()
            roomType = bb.get()
            curState = bb.get()
            sid = bb.getLong()
            channel = MediaUtil.getString(bb)
            traceId = bb.getLong().toULong()
            appIdStr = MediaUtil.getString(bb)
            countryCode = MediaUtil.getString(bb)
            isp = MediaUtil.getString(bb)
            timeZone = MediaUtil.getString(bb)
            tobVersion = MediaUtil.getString(bb)
            mediaSdkVersion = MediaUtil.getString(bb)
            model = MediaUtil.getString(bb)
            vendor = MediaUtil.getString(bb)
            os_version = MediaUtil.getString(bb)
            user = MediaUtil.getString(bb)
            joinChannelTime = bb.getLong()

            // Reads the parameter list into the existing extraInfo instance rather than assigning
            // a new list.
            MediaUtil.unmarshallList(bb, extraInfo, ParamInfo::class.java)
            cEvents.unmarshall(bb)
            audioData = MediaUtil.getBytes(bb)
            videoData = MediaUtil.getBytes(bb)
            createChannelTs = bb.getInt()
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        }
        Log.d(TAG, "unmarshall() called with: info = ${toString()}")
    }

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putShort(debug)
        out.put(platform)
        out.putShort(interval)
        out.putShort(net)
        out.putInt(appInt)
        out.putLong(uid)
        out.put(roomType)
        out.put(curState)
        out.putLong(sid)
        MediaUtil.putString(out, channel)
        out.putLong(traceId.toLong())
        MediaUtil.putString(out, appIdStr)
        MediaUtil.putString(out, countryCode)
        MediaUtil.putString(out, isp)
        MediaUtil.putString(out, timeZone)
        MediaUtil.putString(out, tobVersion)
        MediaUtil.putString(out, mediaSdkVersion)
        MediaUtil.putString(out, model)
        MediaUtil.putString(out, vendor)
        MediaUtil.putString(out, os_version)
        MediaUtil.putString(out, user)
        out.putLong(joinChannelTime)

        MediaUtil.marshallList(out, extraInfo, ParamInfo::class.java)
        cEvents.marshall(out)

        MediaUtil.putBytes(out, audioData)
        MediaUtil.putBytes(out, videoData)
        // createChannelTs goes last, after the variable-length blocks, which matches its read
        // position in unmarshall.
        out.putInt(createChannelTs)
        return out
    }

    /**
     * Clears only the per-report events and media payloads; identity and session fields stay for
     * the next report. It assigns a fresh LibOpenEvents instead of mutating the old one, so an
     * instance that shared the old one through merge is unaffected.
     */
    fun reset() {
        cEvents = LibOpenEvents()
        audioData = null
        videoData = null
    }

    fun isValid(): Boolean {
        return true
    }

    override fun toString(): String {
        return "SDKReportInfo(" +
                "appInt=$appInt, appIdStr=$appIdStr, countryCode=$countryCode, " +
                "debug=$debug, isp=$isp, timeZone=$timeZone, tobVersion=$tobVersion, mediaSdkVersion=$mediaSdkVersion, " +
                "model=$model, vendor=$vendor, os_version=$os_version, platform=$platform, sid=$sid, " +
                "channel=$channel, traceId=$traceId, interval=$interval, uid=$uid, user=$user, net=$net, " +
                "roomType=$roomType, curState=$curState, createChannelTs=$createChannelTs" +
                "extraInfo=$extraInfo, cEvents=$cEvents, " +
                "joinChannelTime=$joinChannelTime, " +
                "audioData=${audioData?.contentToString()}, videoData=${videoData?.contentToString()})"
    }

    /**
     * Copies every field from it; extraInfo, cEvents and the byte arrays are shared by reference,
     * so a later change to those objects through either instance shows up in the other.
     */
    fun merge(it: SDKReportInfo) {
        appInt = it.appInt
        appIdStr = it.appIdStr
        countryCode = it.countryCode
        debug = it.debug
        isp = it.isp
        timeZone = it.timeZone
        tobVersion = it.tobVersion
        mediaSdkVersion = it.mediaSdkVersion
        model = it.model
        vendor = it.vendor
        os_version = it.os_version
        platform = it.platform
        sid = it.sid
        channel = it.channel
        traceId = it.traceId
        interval = it.interval
        uid = it.uid
        createChannelTs = it.createChannelTs
        user = it.user
        net = it.net
        roomType = it.roomType
        curState = it.curState
        joinChannelTime = it.joinChannelTime
        extraInfo = it.extraInfo
        cEvents = it.cEvents
        audioData = it.audioData
        videoData = it.videoData
    }


}
