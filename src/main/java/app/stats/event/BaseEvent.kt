/*
 * Stores event fields in a mutable string-keyed map tagged with a source number; callers fill it
 * through put or indexing, and typed getters read values back with defaults.
 */
package app.stats.event

abstract class BaseEvent(val source: Int) {
    val data: MutableMap<String, Any> = mutableMapOf()

    fun put(key: String, value: Any) {
        data[key] = value
    }

    operator fun set(key: String, value: Any) = put(key, value)

    /**
     * Returns a fresh copy of the stored list, or an empty list when the key is missing or not a
     * list; element types are not checked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getList(key: String): List<T> {
        val list = mutableListOf<T>()
        val value = data[key]
        if (value is List<*>) {
            list.addAll(value as List<T>)
        }
        return list
    }

    fun getInt(key: String): Int {
        // Getters return zero, empty or false when the key is absent or holds another type, e.g. a
        // Long stored here yields 0.
        return data[key] as? Int ?: 0
    }

    fun getString(key: String): String {
        return data[key] as? String ?: ""
    }

    fun getLong(key: String): Long {
        return data[key] as? Long ?: 0
    }

    fun getULong(key: String): ULong {
        return data[key] as? ULong ?: 0uL
    }

    fun getShort(key: String): Short {
        return data[key] as? Short ?: 0
    }

    fun getByte(key: String): Byte {
        return data[key] as? Byte ?: 0
    }

    fun getBoolean(key: String): Boolean {
        return data[key] as? Boolean ?: false
    }

    fun getBooleanAsByte(key: String): Byte {
        return if (data[key] as? Boolean == true) 1 else 0
    }

    override fun toString(): String {
        return "IEvent(source=$source, data=$data)"
    }
}
