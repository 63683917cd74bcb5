/*
 * Keyed store of Marshallable values, holding one value or an array per key, with instert adding
 * one value.
 */
package sg.bigo.opensdk.libreport.cache

import app.config.protocol.Marshallable

interface ICache<T : Marshallable> {
    fun load(key: String): T?

    fun save(key: String, value: T?): Int

    fun getLastModifyTime(key: String): Long

    fun loadArr(key: String): Array<T>?

    fun saveArr(key: String, value: Array<T>?): Int

    fun instert(key: String, value: T)
}
