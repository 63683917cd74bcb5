/*
 * Event with source 1 and a numeric type, stamped with the current time when built. Its factory
 * turns a join-channel response into a type 24 event, adding only the result code when the
 * response failed and, on success, the session, server, proxy and timing fields.
 */
package app.stats.event

import app.device.NetworkUtils
import app.pcs.proto.SdkJoinChannelRes

class UserEvent(val type: Int) : BaseEvent(1) {

    init {
        put("time", NetworkUtils.getCurrentTimeMillis())
    }

    companion object UserEventFactory {
        fun create(
            response: SdkJoinChannelRes?,
            elapsedTime: Long,
            isPk: Boolean
        ): BaseEvent {
            val event = UserEvent(24).apply {
                if (response == null) {
                    // A null response yields an event holding only its time field.
                    return@apply
                }

                put("resCode", response.resCode)
                if (!response.isSuccess) {
                    // Failed responses stop after the result code.
                    return@apply
                }

                put("uid", response.uid)
                put("channelName", response.channelName)
                put("sid", response.sid)
                put("elapsedTime", elapsedTime)
                put("appId", response.appId)
                put("serverTs", response.timestamp)
                put("tokenRemainSeconds", response.tokenRemainSeconds)
                put("msIp", response.mediaProxyInfo)
                put("vsIp", response.videoProxyInfo)
                put("ispk", isPk)
                // A reserved3 of zero or below is stored as 3; e.g. -1 stores 3, while 5 stores 5.
                put("reportInterval", if (response.reserved3 <= 0) 3.toByte() else response.reserved3)

                // Without a millisecond value, fall back to the coarser timestamp scaled by 1000
                val createChannelTs = if (response.createChannelTs > 0) {
                    response.createChannelTs
                } else {
                    // E.g. createChannelTs 0 with sidTimestamp 42 stores 42000.
                    response.sidTimestamp * 1000L
                }
                put("createChannelTs", createChannelTs)

                // Same fallback as above, using the response timestamp when joinChannelTs is not
                // positive.
                val joinChannelTs = if (response.joinChannelTs > 0) {
                    response.joinChannelTs
                } else {
                    response.timestamp * 1000L
                }
                put("joinChannelTs", joinChannelTs)
            }
            return event
        }
    }

    override fun toString(): String {
        return "UserEvent(type=$type)${super.toString()}"
    }
}
