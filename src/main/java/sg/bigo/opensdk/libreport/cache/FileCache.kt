/*
 * Disk cache of SDKReportInfo records under cachePath, with one file per key named by the key's
 * hashCode. load and save keep a single marshalled record as the whole file. saveArr, instert and
 * loadArr use a run of 4-byte length prefixes, each followed by a record body, and loadArr deletes
 * the file once read. Files whose modification time is 15 days old or more count as expired on
 * read. FileManager stamps files on write and tracks last-use times for removeNext.
 */
package sg.bigo.opensdk.libreport.cache

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import sg.bigo.opensdk.libreport.proto.SDKReportInfo

internal class FileCache(var cachePath: String, max_size: Long, max_count: Int) :
        ICache<SDKReportInfo> {
    private var vaildTime = 0
    private var fileManager: FileManager

    init {
        // 15 days in milliseconds: 1000*60*60*24*15 = 1,296,000,000, which still fits in an Int.
        this.vaildTime = 1000 * 60 * 60 * 24 * 15

        val destDir = File(this.cachePath)
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw RuntimeException("can't make dirs in " + this.cachePath)
        }
        this.fileManager = FileManager(File(cachePath))

    }

    override fun load(key: String): SDKReportInfo? {
        var f: RandomAccessFile? = null
        var ret: SDKReportInfo? = null
        var isRemove = false
        try {
            // The file's modified time is left as written, so the age check below measures time
            // since the entry was saved.
            val file = fileManager.newFile(key)
            fileManager.lastUsageDates[file] = System.currentTimeMillis()
            if (!file.exists()) {
                return null
            }

            f = RandomAccessFile(file, "r")
            val b = ByteArray(f!!.length().toInt())
            f.read(b)

            val modifyTime = file.lastModified()
            // An expired entry yields null and is deleted below, only after the stream is closed.
            // A read or unmarshall failure also yields null but keeps the file.
            if (System.currentTimeMillis() - modifyTime < vaildTime) {
                ret = SDKReportInfo()
                val buffer = ByteBuffer.wrap(b)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                buffer.rewind()
                ret.unmarshall(buffer)
            } else {
                ret = null
                isRemove = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ret = null
        } finally {
            try {
                if (null != f) {
                    f.close()
                }
            } catch (e2: IOException) {
                e2.printStackTrace()
            }

        }

        if (isRemove) {
            fileManager.remove(key)
        }

        return ret
    }

    override fun save(key: String, value: SDKReportInfo?): Int {
        var ret = 0
        if (value == null) {
            fileManager.remove(key)
            return ret
        }
        val file = fileManager.newFile(key)

        var fos: FileOutputStream? = null
        val size = value.size()
        try {
            // FileOutputStream truncates any older content, so the file holds just this record's
            // little-endian marshalled bytes.
            fos = FileOutputStream(file)
            val body = ByteBuffer.allocate(size)
            body.order(ByteOrder.LITTLE_ENDIAN)
            value.marshall(body)
            body.rewind()
            val bodyBuf = ByteArray(body.remaining())
            body.get(bodyBuf)
            fos.write(bodyBuf)
            // ret stays 0 if marshalling or writing throws, yet put in finally still stamps the
            // file.
            ret = size
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (null != fos) {
                    fos.flush()
                    fos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            fileManager.put(file)
        }

        return ret
    }

    override fun loadArr(key: String): Array<SDKReportInfo>? {
        val h = ArrayList<SDKReportInfo>()
        var isRemove = false
        var f: RandomAccessFile? = null
        try {
            val file = fileManager.newFile(key)
            if (!file.exists()) {
                return null
            }

            f = RandomAccessFile(file, "r")
            val modifyTime = file.lastModified()
            // Expired files are still walked record by record but nothing is decoded, so an
            // expired key yields an empty array, not null.
            isRemove = System.currentTimeMillis() - modifyTime >= vaildTime

            // Length prefixes use RandomAccessFile.readInt, which is big-endian, while bodies are
            // little-endian. At end of file readInt throws EOFException, which the catch absorbs,
            // so the records decoded so far are returned. A zero or negative length also ends the
            // loop.
            var len = f!!.readInt()
            while (len > 0) {
                val b = ByteArray(len)
                f.read(b)
                if (!isRemove) {
                    val info = SDKReportInfo()
                    val buffer = ByteBuffer.wrap(b)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.rewind()
                    info.unmarshall(buffer)
                    h.add(info)
                }
                len = f.readInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        } finally {
            try {
                if (null != f) {
                    f.close()
                }
            } catch (e2: IOException) {
                e2.printStackTrace()
            }

        }

        // Every read that found a file deletes it, so loadArr consumes the entry even when
        // decoding failed partway.
        fileManager.remove(key)

        return h.toTypedArray<SDKReportInfo>()
    }

    override fun saveArr(key: String, value: Array<SDKReportInfo>?): Int {
        var ret = 0
        if (value == null || 1 > value.size) {
            fileManager.remove(key)
            return ret
        }

        val file = fileManager.newFile(key)
        var f: RandomAccessFile? = null
        try {

            f = RandomAccessFile(file, "rw")
            // Truncating first makes saveArr replace the stored list; instert is the call that
            // appends.
            f.setLength(0)
            val size = value.size
            for (i in 0 until size) {
                val info = value[i]
                val infoSize = info.size()
                f.writeInt(infoSize)
                val body = ByteBuffer.allocate(infoSize)
                body.order(ByteOrder.LITTLE_ENDIAN)
                info.marshall(body)
                body.rewind()
                val bodyBuf = ByteArray(body.remaining())
                body.get(bodyBuf)
                f.write(bodyBuf)
                // The count excludes the 4-byte prefixes: records of 10 and 20 bytes give a
                // 38-byte file and a result of 30. If a write throws, the partial file stays.
                ret += infoSize
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {

            try {
                if (null != f) {
                    f.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            fileManager.put(file)
        }
        return ret
    }

    override fun instert(key: String, value: SDKReportInfo) {
        val file = fileManager.newFile(key)

        var f: RandomAccessFile? = null
        try {
            f = RandomAccessFile(file, "rw")
            // Seeking to the end appends one prefixed record in saveArr's layout, so repeated
            // calls grow a list that loadArr later drains.
            f!!.seek(f.length())

            val infoSize = value.size()
            f.writeInt(infoSize)
            val body = ByteBuffer.allocate(infoSize)
            body.order(ByteOrder.LITTLE_ENDIAN)
            value.marshall(body)
            body.rewind()
            val bodyBuf = ByteArray(body.remaining())
            body.get(bodyBuf)
            f.write(bodyBuf)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {

            try {
                if (null != f) {
                    f.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            fileManager.put(file)
        }
    }

    override fun getLastModifyTime(key: String): Long {
        val file = fileManager[key]
        return file.lastModified()
    }

    /**
     * 以每个文件的lastModified作为最后使用时间
     */
    internal inner class FileManager(var cacheDir: File) {
        /**
         * Wrapped by synchronizedMap, so single calls are synchronized but iteration must hold the
         * map's lock, as removeNext does.
         */
        val lastUsageDates: MutableMap<File, Long> = Collections.synchronizedMap(HashMap<File, Long>())

        init {
            val files = cacheDir.listFiles()
            if (null != files) {
                for (f in files) {
                    lastUsageDates[f] = f.lastModified()
                }
            }
        }

        fun put(file: File) {
            val currentTime = System.currentTimeMillis()
            file.setLastModified(currentTime)
            lastUsageDates[file] = currentTime
        }

        operator fun get(key: String): File {
            val file = newFile(key)

            val currentTime = System.currentTimeMillis()
            file.setLastModified(currentTime)
            lastUsageDates[file] = currentTime

            return file
        }

        @JvmOverloads
        fun newFile(key: String, empty: Boolean = false): File {
            // Keys map to files by String.hashCode, so two keys with equal hashes share one file.
            val file = File(cacheDir, key.hashCode().toString() + "")
            // For an existing file, or when empty is true, deleteOnExit is registered;
            // createNewFile only creates the file when it is missing.
            if (empty || file.exists()) {
                file.deleteOnExit()
                file.createNewFile()
            }
            return file
        }

        fun remove(key: String): Boolean {
            val f = get(key)
            lastUsageDates.remove(f)

            // get stamps the file before deletion; the result is false when there was no file to
            // delete.
            return f.delete()
        }

        fun clear() {
            lastUsageDates.clear()
            val files = cacheDir.listFiles() ?: return
            for (f in files) {
                f.delete()
            }
        }

        fun removeNext() {
            if (lastUsageDates.isEmpty()) {
                return
            }

            var temp: Long? = null
            var result: Any? = null
            // Finds the smallest last-use time under the map's lock. The file is deleted outside
            // the lock and dropped from the map only when delete succeeds, so an undeletable file
            // stays the next candidate.
            synchronized(lastUsageDates) {
                for ((key, value) in lastUsageDates) {
                    if (temp == null || value < temp!!) {
                        temp = value
                        result = key
                    }
                }
            }
            if (null == result) {
                throw NullPointerException()
            }

            val f = result as File
            if (f.delete()) {
                lastUsageDates.remove(f)
            }
        }

    }

}
