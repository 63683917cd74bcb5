/*
 * Event with source 2 and a numeric type, stamped with the current time at creation.
 */
package app.stats.event

import app.device.NetworkUtils

class SDKEvent(val type: Int) : BaseEvent(2) {

    init {
        put("time", NetworkUtils.getCurrentTimeMillis())
    }

    companion object SDKEventFactory {
    }

    override fun toString(): String {
        return "SDKEvent(type=$type)${super.toString()}"
    }
}
