/*
 * Event with source 3 and a numeric type, stamped with the current time at creation.
 */
package app.stats.event

import app.device.NetworkUtils

class DeviceEvent(val type: Int) : BaseEvent(3) {

    init {
        put("time", NetworkUtils.getCurrentTimeMillis())
    }

    companion object DeviceEventFactory {
    }

    override fun toString(): String {
        return "DeviceEvent(type=$type)${super.toString()}"
    }
}
