/*
 * Holds one reported event (a timestamp, a node type, an event id and a list of ParamInfo entries)
 * and writes and reads it in a fixed binary order through the Marshallable methods. Because of
 * that, marshall, size and unmarshall must keep the same field order and widths.
 */
package sg.bigo.opensdk.libreport.proto

import app.audio2.MediaUtil
import app.config.protocol.Marshallable
import sg.bigo.opensdk.proto.InvalidProtocolData
import java.nio.ByteBuffer

class LibOpenEvent() : Marshallable {

    var timestamp: Int = 0
    var nodeType: Byte = 0
    var eventId: Short = 0
    var params: MutableList<ParamInfo> = mutableListOf()

    constructor(nodeType: Byte, eventId: Short, timestamp: Int) : this() {
        this.nodeType = nodeType
        this.eventId = eventId
        this.timestamp = timestamp
    }

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.run {
            putInt(timestamp)
            put(nodeType)
            putShort(eventId)
            MediaUtil.marshallList(this, params, ParamInfo::class.java)
        }
        return out
    }

    override fun size(): Int {
        // The 7 counts the fixed fields: 4 bytes for the Int timestamp, 1 for the Byte node type
        // and 2 for the Short event id. The rest is what MediaUtil.calcListSize reports for
        // params.
        return 7 + MediaUtil.calcListSize(params)
    }

    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        // A null buffer reads nothing and leaves every field unchanged.
        bb?.let { buffer ->
            timestamp = buffer.int
            nodeType = buffer.get()
            eventId = buffer.short
            MediaUtil.unmarshallList(buffer, params, ParamInfo::class.java)
        }
    }

    override fun toString(): String {
        return "ClientEvent(timestamp=$timestamp, nodeType=$nodeType, eventId=$eventId, params=$params)"
    }
}
