/*
 * Serializes one named, typed report parameter into a ByteBuffer and reads it back. A type byte
 * from 0 to 5 picks which single value field goes on the wire: an 8, 16, 32 or 64-bit integer, a
 * string, or a byte list. The secondary constructors set the name, the tag and the matching value
 * together for tags 0 to 4. marshall, size and unmarshall all switch on the same tag, so the count
 * from size must equal what marshall writes and unmarshall reads.
 */
package sg.bigo.opensdk.libreport.proto

import app.audio2.MediaUtil
import app.config.protocol.Marshallable
import java.nio.ByteBuffer

class ParamInfo() : Marshallable {
    var paramName: String? = ""
    var paramType: Byte = 0
    var u8Val: Byte = 0
    var u16Val: Short = 0 //s16
    var u32Val = 0 //s32
    var u64Val: Long = 0 //s64
    var strVal: String? = ""
    /**
     * Only used for tag 5, which no constructor sets; callers assign arrVal and set paramType to 5
     * directly.
     */
    var arrVal: List<Byte> = ArrayList()

    constructor(name: String, value: Byte): this() {
        this.paramName = name
        paramType = 0
        this.u8Val = value
    }

    constructor(name: String, value: Short): this() {
        this.paramName = name
        paramType = 1
        this.u16Val = value
    }

    constructor(name: String, value: Int): this() {
        this.paramName = name
        paramType = 2
        this.u32Val = value
    }

    constructor(name: String, value: Long): this() {
        this.paramName = name
        paramType = 3
        this.u64Val = value
    }

    constructor(name: String, value: String): this() {
        this.paramName = name
        paramType = 4
        this.strVal = value
    }

    /**
     * Writes the name, then the tag byte, then only the field that matches the tag; an unknown tag
     * writes nothing after the tag byte.
     */
    override fun marshall(out: ByteBuffer): ByteBuffer {
        MediaUtil.putString(out, paramName)
        out.put(paramType)
        when (paramType) {
            (0).toByte() -> out.put(u8Val)
            (1).toByte() -> out.putShort(u16Val) //16
            (2).toByte() -> out.putInt(u32Val)
            (3).toByte() -> out.putLong(u64Val)
            (4).toByte() -> MediaUtil.putString(out, strVal)
            (5).toByte() -> MediaUtil.putBytes(out, arrVal.toByteArray())
        }
        return out
    }

    override fun size(): Int {
        var size = 0
        // The name's encoded size plus one byte for the tag; for example, an Int parameter totals
        // sizeOfString(name) + 1 + 4.
        size += MediaUtil.sizeOfString(paramName) + 1
        size += when (paramType) {
            (0).toByte() -> 1
            (1).toByte() -> 2 //16
            (2).toByte() -> 4 //32
            (3).toByte() -> 8 //64
            (4).toByte() -> MediaUtil.sizeOfString(strVal)
            (5).toByte() -> MediaUtil.sizeOfBytes(arrVal.toByteArray())
            else -> 0
        }
        return size
    }

    override fun unmarshall(bb: ByteBuffer?) {
        // A null buffer leaves every field as it was.
        if (bb != null) {
            paramName = MediaUtil.getString(bb)
            paramType = bb.get()
            // Tag 5 with a null byte array decodes to an empty list.
            when (paramType) {
                (0).toByte() -> u8Val = bb.get()
                (1).toByte() -> u16Val = bb.getShort() //16
                (2).toByte() -> u32Val = bb.getInt()
                (3).toByte() -> u64Val = bb.getLong()
                (4).toByte() -> strVal = MediaUtil.getString(bb)
                (5).toByte() -> arrVal = MediaUtil.getBytes(bb)?.toMutableList() ?: ArrayList()
            }
        }
    }

    override fun toString(): String {
        return "ParamInfo(paramName='$paramName', paramType=$paramType," + when (paramType) {
            (0).toByte() -> "u8Val=$u8Val"
            (1).toByte() -> "u16Val=$u16Val"
            (2).toByte() -> "u32Val=$u32Val"
            (3).toByte() -> "u64Val=$u64Val"
            (4).toByte() -> "strVal='$strVal'"
            (5).toByte() -> "arrVal=$arrVal"
            else -> Unit
        }
    }
}
