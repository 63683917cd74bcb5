/*
 * Static helpers for the media code, grouped into four areas. A command dispatcher reads or
 * changes media and audio-parameter settings. Native libraries are loaded with a fallback that
 * extracts them from the APK, and OpenGL ES helpers upload YUV textures and compile shaders.
 * ByteBuffer marshalling writes length-prefixed strings, byte arrays, lists and maps; each writer
 * has a matching reader and a size function that count the same bytes, so the size result can be
 * used to allocate the buffer before writing. writeFileSafely and readFileSafely share a .bak
 * file, so a write that was cut short is rolled back on the next read.
 */
package app.audio2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import app.config.protocol.Marshallable
import app.sdk.core.env.context.AppContext
import app.config.platform.runtime.loader.FallbackLoader
import app.config.platform.runtime.loader.LoaderSource
import app.config.platform.runtime.loader.NativeLoader
import app.device2.DeviceIdUtils
import app.log.XlogFileFilter
import app.log2.Logger
import app.stats.event.BaseEvent
import app.stats.event.SDKEvent
import com.ralbevan.mobile.audio.AudioParams
import com.ralbevan.mobile.mediasdk.YYMedia
import com.ralbevan.mobile.mediasdk.YYMediaJniProxy
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.proto.InvalidProtocolData
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.utils.Log as SdkLog
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object MediaUtil {
    @JvmField
    var daemonThread: HandlerThread? = null

    /**
     * Bound to daemonThread's looper; if it is ever cleared, getDaemonHandler builds a new one on
     * the same looper.
     */
    @JvmField
    var daemonHandler: Handler? = null

    /**
     * A null argument does nothing, so callers can pass a stream that was never opened; only
     * IOException from close is swallowed.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (unused: IOException) {
            }
        }
    }

    /**
     * Dispatches by numeric range: below 999 are named media commands, 999 does nothing,
     * 1000..1063 read or write AudioParams slot command-1000, 1064..9999 return an error text, and
     * 10000 and up set call-config key command-10000. When isQuery is true the current value comes
     * back as text; otherwise the setting is changed and the empty string is returned. Negative or
     * unknown small commands return the empty string.
     */
    @JvmStatic
    fun handleMediaCommand(media: YYMedia, command: Int, value: Int, isQuery: Boolean): String {
        val audioParams: AudioParams?
        if (command < 999) {
            // Builds a multi-line diagnostic text from version and build info, the device model,
            // the audio manager's mode and speaker state, both device controllers and every
            // streamVolumes entry as "key:k->v; "; it is empty when no AudioDeviceManager exists.
            if (command == 11) {
                if (AudioDeviceManager.getInstance() == null) {
                    return ""
                }
                val instance: AudioDeviceManager = AudioDeviceManager.getInstance()!!
                var dump = "" + "Version:" + YYMedia.getVersion() + " " + YYMedia.getVersionCode() + " " + YYMedia.getVersionTag() + "; Sdk " + YYMediaJniProxy.yymedia_get_build_time() + " ADM " + "160725 allinone lianmai" + "\n"
                var dumpWithMode =
                    (dump + "Model:" + Build.MODEL + ", Android:" + Build.VERSION.RELEASE + ", Manu:" + Build.MANUFACTURER + "\n") + "Mode:" + instance.audioManager.mode + ", Speaker:" + (if (instance.audioManager.isSpeakerphoneOn) "on" else "off") + "\n"
                var dumpWithPlayback = dumpWithMode + AudioDeviceManager.playDeviceController.describe() + "\n"
                dump = dumpWithPlayback + AudioDeviceManager.recordDeviceController.describe() + "\n"
                dump = dump + "CallConfigs: "
                for ((key, configValue) in instance.streamVolumes) {
                    dump = dump + "key:" + key + "->" + configValue + "; "
                }
                return dump
            } else if (command == 15) {
                // Only a set changes call mode: a value of 1 or more means on, 0 or less means
                // off; a query returns nothing.
                if (!isQuery) {
                    media.switchToCallMode(value > 0)
                }
                return ""
            } else if (command == 17) {
                if (!isQuery) {
                    // value is mapped onto two flags: 1 gives (true, false), 2 or more gives
                    // (true, true), -1 or less gives (false, true), and 0 gives (false, false).
                    media.adjustSystemVol(
                        value > 0,
                        value > 1 || value <= -1
                    )
                }
                return ""
            } else {
                when (command) {
                    // Query only: answers "1" while isKaraokeHost is true; a set does nothing and
                    // returns "".
                    1 -> {
                        return if (isQuery) {
                            if (media.isKaraokeHost()) {
                                "1"
                            } else {
                                "0"
                            }
                        } else ""
                    }
                    2 -> {
                        // The query answer is the inverse of command 1: "0" while hosting, "1"
                        // otherwise.
                        if (isQuery) {
                            return if (media.isKaraokeHost()) {
                                "0"
                            } else {
                                "1"
                            }
                        }
                        // Any non-query call stops karaoke; value itself is ignored.
                        media.stopKaraoke()
                        return ""
                    }
                    3 -> {
                        return if (isQuery) {
                            media.getKaraokeVolume().toString() + ""
                        } else {
                            media.setKaraokeVolume(value)
                            ""
                        }
                    }
                    4 -> {
                        return if (isQuery) {
                            media.getMicVolume().toString() + ""
                        } else {
                            media.setMicVolume(value)
                            ""
                        }
                    }
                    5 -> {
                        return if (isQuery) {
                            media.getKaraokeTone().toString() + ""
                        } else {
                            media.setKaraokeTone(value)
                            ""
                        }
                    }
                    6 -> {
                        return if (isQuery) {
                            "" + media.getKaraokeEqualizerPreset()
                        } else {
                            media.setKaraokeEqualizerPreset(value)
                            ""
                        }
                    }
                    else -> return ""
                }
            }
        } else if (command >= 10000) {
            // Example: command 10003 with value 7 passes key [3] and value [7]. Queries in this
            // range are not answered and return the empty string.
            val iArr = intArrayOf(command - 10000)
            val iArr2 = intArrayOf(value)
            if (!isQuery) {
                media.setCallConfig(iArr, iArr2)
            }
            return ""
        } else if (command < 1000) {
            // Only command 999 reaches this branch, the gap between the named commands and the
            // parameter range.
            return ""
        } else {
            // Example: command 1005 addresses slot 5, while command 1070 gives index 70 and
            // returns "Error:70/64" without touching AudioParams.
            val i = command - 1000
            if (i < 0 || i >= 64) {
                return "Error:" + i + "/64"
            }
            // With no AudioParams instance, both reads and writes return the empty string.
            val inst =
                AudioParams.inst() ?: return ""
            if (isQuery) {
                audioParams = inst
            } else {
                audioParams = inst
                audioParams.setParamsFromIndex(i, value)
                return ""
            }
            // Only queries reach this line, since a set returns above.
            return audioParams.getParamsFromIndex(i).toString() + ""
        }
    }

    /**
     * Loads nine libraries in a fixed order, then pollyvideo only when requested and only if
     * everything before it succeeded; true means every attempted library loaded.
     */
    @JvmStatic
    fun loadAllNativeLibs(context: Context, load_pollyvideo: Boolean): Boolean {
        // Stops at the first library that fails to load.
        var loadNativeLib9: Boolean =
            loadNativeLib(context, "c++_shared") && loadNativeLib(context, "audiotools") && loadNativeLib(
                context,
                "bigovoipcc"
            ) && loadNativeLib(context, "bigoopus") && loadNativeLib(context, "mp3") && loadNativeLib(
                context,
                "silk"
            ) && loadNativeLib(context, "openssl") && loadNativeLib(context, "pollyaudio") && loadNativeLib(
                context,
                "FraunhoferAAC"
            )
        if (load_pollyvideo) {
            loadNativeLib9 = loadNativeLib9 && loadNativeLib(context, "pollyvideo")
        }
        return loadNativeLib9
    }

    @JvmStatic
    fun loadNativeLib(context: Context, libName: String): Boolean {
        // libName is the bare name, so "mp3" is looked up as libmp3.so.
        val file = File(
            File(context.applicationInfo.nativeLibraryDir),
            "lib$libName.so"
        )
        var libPath: String? = null
        if (file.exists()) {
            libPath = file.absolutePath
        }
        // A file that exists but fails System.load falls through to System.loadLibrary instead of
        // returning false.
        if (libPath != null && loadNativeLibPath(libPath)) {
            Logger.logInfo("LibraryLoader", "$libPath loaded")
            return true
        }
        val isLoaded = try {
            System.loadLibrary(libName)
            true
        } catch (th: Throwable) {
            Logger.logError("LibraryLoader", "Fail to load library " + th.message)
            Log.e("LibraryLoader", "Fail to load library ", th)
            false
        }
        if (isLoaded) {
            // libPath may be null here, since this path was reached through System.loadLibrary.
            Logger.logInfo("LibraryLoader", "$libPath loaded")
            return true
        }
        // Fall back to extracting the library from the APK into the private lib_ext directory.
        var zipFile: ZipFile? = null
        try {
            // getDir creates lib_ext if it is absent; the extracted copy and its marker both live
            // there.
            val extractedLib = File(context.getDir("lib_ext", Context.MODE_PRIVATE), "lib$libName.so")
            val apk = File(context.applicationInfo.sourceDir)
            // Only a marker with exactly this name counts as proof of a finished extraction for
            // this library.
            val marker =
                File(context.getDir("lib_ext", Context.MODE_PRIVATE), "" + libName + "_5055.txt")
            // Extraction is redone when either the .so or its marker is missing; with both
            // present, the existing copy is loaded without opening the APK, and zipFile stays
            // null.
            if (!extractedLib.exists() || !marker.exists()) {
                val listFiles = context.getDir("lib_ext", Context.MODE_PRIVATE).listFiles()
                if (listFiles != null) {
                    // Deletes every .txt entry whose name starts with libName, which clears old
                    // markers before a new copy is written.
                    for (staleMarker in listFiles) {
                        if (staleMarker.name.startsWith(libName) && staleMarker.name.endsWith("txt")) {
                            try {
                                staleMarker.delete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // The APK at sourceDir is read as a zip archive; every exit path below closes it
                // through closeQuietly.
                zipFile = ZipFile(apk)
                if (!extractNativeLib(
                        zipFile,
                        libName,
                        extractedLib,
                        marker
                    )
                ) {
                    closeQuietly(zipFile)
                    return false
                }
            }
            // If this load fails, control falls through to the error log after the try block.
            if (loadNativeLibPath(extractedLib.absolutePath)) {
                Logger.logInfo(
                    "LibraryLoader",
                    extractedLib.absolutePath + " loaded"
                )
                closeQuietly(zipFile)
                return true
            }
        } catch (th: Throwable) {
        }
        closeQuietly(zipFile)
        Logger.logError("LibraryLoader", "$libName load failed")
        return false
    }

    /**
     * Loads by absolute path; any Throwable, including UnsatisfiedLinkError, is logged to both
     * logs and turned into false.
     */
    @JvmStatic
    fun loadNativeLibPath(str: String): Boolean {
        return try {
            System.load(str)
            true
        } catch (th: Throwable) {
            Logger.logErrorWithThrowable("LibraryLoader", "Fail to load library ", th)
            Log.e("LibraryLoader", "Fail to load library ", th)
            false
        }
    }

    /**
     * Copies lib/armeabi-v7a/lib<libName>.so from the archive to outFile. The marker is created
     * only after the copy and both closes, so an interrupted copy leaves no marker and
     * loadNativeLib extracts again next time. Returns false when the entry is absent or a read or
     * write throws.
     */
    @JvmStatic
    fun extractNativeLib(
        zipFile: ZipFile,
        libName: String,
        outFile: File,
        marker: File
    ): Boolean {
        val entry: ZipEntry = zipFile.getEntry("lib/armeabi-v7a/lib$libName.so") ?: return false
        if (outFile.exists()) {
            outFile.delete()
        }
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            inputStream = zipFile.getInputStream(entry)
            fileOutputStream = FileOutputStream(outFile)
            // Copies in 2048-byte chunks until read returns -1; each write uses the count actually
            // read, so a short last chunk is not padded.
            val buffer = ByteArray(2048)
            while (true) {
                val read = inputStream!!.read(buffer)
                if (read == -1) {
                    break
                }
                fileOutputStream.write(buffer, 0, read)
            }
        } catch (th: Throwable) {
            // On failure both streams are closed but no marker is created; a partial outFile may
            // remain and is replaced on the next extraction.
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                fileOutputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            fileOutputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Marker file showing the extraction finished.
        try {
            marker.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Synchronized on the MediaUtil object, so concurrent first calls create exactly one thread
     * and one handler. The thread is started before its looper is read, and nothing in this object
     * quits it, so the handler stays usable after creation.
     */
    @JvmStatic
    @Synchronized
    fun getDaemonHandler(): Handler {
        if (daemonThread == null) {
            val handlerThread = HandlerThread("daemon")
            daemonThread = handlerThread
            handlerThread.start()
        }
        if (daemonHandler == null) {
            daemonHandler = Handler(daemonThread!!.looper)
        }
        return daemonHandler!!
    }

    /**
     * Reads one pending GL error flag; any error is logged and thrown as RuntimeException, for
     * example GL_INVALID_VALUE becomes "op: glError 0x501". Must run on a thread with a current GL
     * context.
     */
    @JvmStatic
    fun checkGlError(op: String) {
        val glGetError = GLES20.glGetError()
        if (glGetError != GLES20.GL_NO_ERROR) {
            val message = "$op: glError 0x${Integer.toHexString(glGetError)}"
            Log.e("preproc", message)
            throw RuntimeException(message)
        }
    }

    /**
     * Uploads one planar YUV frame as three single-channel luminance textures: Y at full size, U
     * and V at half width and half height (integer division, so 641x481 gives 320x240 chroma).
     * Pass -1 in textures[0] on the first frame to create the textures; afterwards pass back the
     * array this returns, and the textures are updated in place. Each plane array must hold at
     * least its plane's width times height bytes.
     */
    @JvmStatic
    fun uploadYuvTextures(
        y: ByteArray,
        u: ByteArray,
        v: ByteArray,
        width: Int,
        height: Int,
        textures: IntArray
    ): IntArray {
        val result = IntArray(3)
        val planes = arrayOf(y, u, v)
        val widths = intArrayOf(width, width / 2, width / 2)
        val heights = intArrayOf(height, height / 2, height / 2)
        // -1 in the first slot means the Y/U/V textures have not been created yet.
        if (textures[0] == -1) {
            // New names go into result, not into textures, so the caller must keep the returned
            // array to reach the update path next time.
            GLES20.glGenTextures(3, result, 0)
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                Log.e("preproc", "First loading textures error ")
            } else {
                Log.e(
                    "preproc",
                    "First loading textures" + result.get(0) + " " + result.get(1) + " " + result.get(
                        2
                    )
                )
            }
            // Texture i is bound on unit GL_TEXTURE0 + i, so Y, U and V sit on units 0, 1 and 2.
            // An unpack alignment of 1 suits tightly packed rows such as a 45-byte chroma row from
            // width 90, which is not a multiple of the default 4-byte alignment.
            for (i3 in 0..2) {
                GLES20.glActiveTexture(i3.plus(GLES20.GL_TEXTURE0))
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, result[i3])
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                // Allocates storage and uploads the plane in one call; the sizes fixed here bound
                // every later glTexSubImage2D call.
                GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    GLES20.GL_LUMINANCE,
                    widths[i3],
                    heights[i3],
                    0,
                    GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(planes[i3])
                )
            }
        } else {
            // Update path: the frame size must match the first upload, because glTexSubImage2D
            // cannot grow a texture.
            for (i4 in 0..2) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i4])
                GLES20.glTexSubImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    widths[i4],
                    heights[i4],
                    GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(planes[i4])
                )
                result[i4] = textures[i4]
            }
        }
        return result
    }

    /**
     * Creates and compiles one shader of the given type and returns its name, or 0 after logging
     * the info log when compilation fails. A GL error at any step throws through checkGlError
     * instead of returning 0.
     */
    @JvmStatic
    fun compileShader(source: String, type: Int): Int {
        val iArr = IntArray(1)
        val glCreateShader = GLES20.glCreateShader(type)
        checkGlError("glCreateShader error :$glCreateShader")
        GLES20.glShaderSource(glCreateShader, source)
        checkGlError("glShaderSource error :$source")
        GLES20.glCompileShader(glCreateShader)
        checkGlError("glCompileShader error :$glCreateShader")
        GLES20.glGetShaderiv(glCreateShader, GLES20.GL_COMPILE_STATUS, iArr, 0)
        checkGlError("glGetShaderiv error :$glCreateShader")
        // Any compile status other than GL_FALSE counts as success.
        if (iArr.get(0) != GLES20.GL_FALSE) {
            return glCreateShader
        }
        Log.d("preproc", "Compilation\n" + GLES20.glGetShaderInfoLog(glCreateShader))
        return 0
    }

    /**
     * Hashes the lowercase string "manufacturer/model/product/device/sdk/os.version" with MD5 and
     * returns 32 lowercase hex digits, so the result changes whenever one of those fields changes.
     * If the digest throws, the error is logged and the empty string is returned, never null.
     */
    @JvmStatic
    fun getDeviceFingerprint(): String? {
        var fingerprintSource =
            StringBuilder().append(Build.MANUFACTURER).append("/").append(Build.MODEL).append("/")
                .append(Build.PRODUCT).append("/").append(Build.DEVICE).append("/")
                .append(Build.VERSION.SDK_INT).append("/").append(System.getProperty("os.version"))
                .toString().lowercase(Locale.getDefault())
        val buildId = Build.ID
        val compile = Pattern.compile(".*[A-Z][A-M][0-9]$")
        val brand = Build.BRAND
        // Applies only when all of these hold: the brand matches one fixed brand, the device name
        // starts with cs02, the SDK is 19, and the build ID does not end in an uppercase letter, a
        // letter from A to M and a digit. A fixed prefix then replaces manufacturer and model, and
        // this string is not lowercased.
        if (brand.lowercase(Locale.getDefault()).equals("samsung") && Build.DEVICE.lowercase(Locale.getDefault())
                .startsWith("cs02") && !compile.matcher(buildId).find() && Build.VERSION.SDK_INT == 19
        ) {
            fingerprintSource =
                "yeshen/simulator/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.VERSION.SDK_INT + "/" + System.getProperty(
                    "os.version"
                )
        }
        val bytes = fingerprintSource.toByteArray()
        val stringBuilder = StringBuilder()
        try {
            val digest: ByteArray = MessageDigest.getInstance("MD5").digest(bytes)
            val stringBuilder2 = StringBuilder()
            for (b in digest) {
                // Masks the signed byte to 0..255 and left-pads with 0, so 0x0a becomes "0a" and
                // -1 becomes "ff"; without the pad the result would not always be 32 characters.
                val hexString = Integer.toHexString(b.toInt() and 255)
                if (hexString.length == 1) {
                    stringBuilder2.append("0")
                }
                stringBuilder2.append(hexString)
            }
            stringBuilder.append(stringBuilder2.toString())
        } catch (e: Exception) {
            SdkLog.e("BigoSysUtils", "md5", e)
        }
        return stringBuilder.toString()
    }

    /**
     * Returns an empty array for a null or empty path, or for a path that is missing, not a
     * directory or unreadable. Otherwise it returns the entries the XlogFileFilter accepts, or
     * null if File.listFiles fails.
     */
    @JvmStatic
    fun listReadableFiles(path: String?): Array<File>? {
        var listFiles: Array<File>? = emptyArray()
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)
            if (file.exists() && file.isDirectory && file.canRead()) {
                listFiles = file.listFiles(XlogFileFilter())
            }
        }
        return listFiles
    }

    /**
     * Returns days dates as yyyyMMdd strings, today first and each one day earlier, so days = 3
     * gives today, yesterday and the day before. A value of 0 or less gives an empty list.
     * Calendar is lenient, so a day of year below 1 rolls back: the first day of a year is
     * followed by the last day of the year before.
     */
    @JvmStatic
    fun getRecentDates(days: Int): List<String> {
        val arrayList = ArrayList<String>()
        for (i in 0 until days) {
            // A fresh Calendar each pass, so each subtraction counts back from now rather than
            // from the previous entry.
            val calendar = Calendar.getInstance()
            calendar[Calendar.DAY_OF_YEAR] = calendar[Calendar.DAY_OF_YEAR] - i
            val time = calendar.getTime()
            // Formatted with the default time zone and locale.
            val format = SimpleDateFormat("yyyyMMdd").format(time)
            arrayList.add(format)
        }
        return arrayList
    }

    /**
     * Sends one SDKEvent(28) through the context's statistics manager, carrying the device id as
     * uuid plus the request type, upload type and result code. A null device id is sent as the
     * empty string.
     */
    @JvmStatic
    fun reportUploadEvent(
        iAVContext: IAVContext,
        requestType: Byte,
        uploadType: Byte,
        resultCode: Int
    ) {
        val statisticsManager: IStatisticsManager = iAVContext.getStatisticsManager()
        var deviceId: String? = DeviceIdUtils.getDeviceId(AppContext.context)
        if (deviceId == null) {
            deviceId = ""
        }
        val sDKEvent: BaseEvent = SDKEvent(28)
        // uuid goes straight into the data map, while the other fields go through put.
        sDKEvent.data.put("uuid", deviceId)
        sDKEvent.put("request_type", requestType)
        sDKEvent.put("upload_type", uploadType)
        sDKEvent.put("result_code", resultCode)
        statisticsManager.notifyEvent(sDKEvent)
    }

    /**
     * On API 21 and above this tries the system loader first and falls back to a recursive
     * NativeLoader only on UnsatisfiedLinkError; below 21 it goes straight to a NativeLoader with
     * force set. Other errors from System.loadLibrary propagate.
     */
    @JvmStatic
    fun loadLibraryCompat(libName: String) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                System.loadLibrary(libName)
            } catch (unused: UnsatisfiedLinkError) {
                if (Build.VERSION.SDK_INT >= 21) {
                    createNativeLoader().loadLibrary(AppContext.context, libName)
                } else {
                    val nativeLoader: NativeLoader = createNativeLoader()
                    nativeLoader.force = true
                    nativeLoader.loadLibrary(AppContext.context, libName)
                }
            }
        } else {
            val nativeLoader2: NativeLoader =
                NativeLoader(LoaderSource(), FallbackLoader())
            nativeLoader2.force = true
            nativeLoader2.loadLibrary(AppContext.context, libName)
        }
    }

    @JvmStatic
    fun createNativeLoader(): NativeLoader {
        // Each call builds a new loader with recursive set; no loader is cached.
        val nativeLoader =
            NativeLoader(LoaderSource(), FallbackLoader())
        nativeLoader.recursive = true
        return nativeLoader
    }

    @JvmStatic
    fun isNullOrEmpty(charSequence: CharSequence?): Boolean {
        // Checks length only, so a string of spaces counts as non-empty.
        return charSequence == null || charSequence.length == 0
    }

    /**
     * Reads the 32-bit little-endian int at absolute index 4 without moving the position; bytes
     * 4..7 = 01 00 00 00 give 1. The buffer stays switched to little-endian for any later reads by
     * the caller.
     */
    @JvmStatic
    fun readHeaderInt(byteBuffer: ByteBuffer): Int {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        return byteBuffer.getInt(4)
    }

    /**
     * Writes a 2-byte length in the buffer's byte order, then the bytes. Null and an empty array
     * both write length 0 and read back through getBytes as null. Lengths above 32767 wrap to a
     * negative short, which getBytes rejects.
     */
    @JvmStatic
    fun putBytes(byteBuffer: ByteBuffer, bArr: ByteArray?) {
        if (bArr != null) {
            byteBuffer.putShort(bArr.size.toShort())
            byteBuffer.put(bArr)
            return
        }
        byteBuffer.putShort(0.toShort())
    }

    /**
     * Encodes as UTF-8 behind the same 2-byte length as putBytes; the length counts bytes, not
     * characters, so "é" writes length 2. Null and "" both write 0 and come back from getString as
     * null.
     */
    @JvmStatic
    fun putString(byteBuffer: ByteBuffer, value: String?) {
        if (value == null || value.length <= 0) {
            byteBuffer.putShort(0.toShort())
            return
        }
        val bytes = value.toByteArray()
        byteBuffer.putShort(bytes.size.toShort())
        byteBuffer.put(bytes)
    }

    /**
     * Reads a length prefix written by putBytes: a negative length throws InvalidProtocolData, 0
     * returns null, and otherwise that many bytes are copied out. A buffer too short for the
     * prefix or the body also throws InvalidProtocolData.
     */
    @JvmStatic
    @Throws(InvalidProtocolData::class)
    fun getBytes(byteBuffer: ByteBuffer): ByteArray? {
        try {
            val s = byteBuffer.getShort()
            if (s < 0) {
                throw InvalidProtocolData("byteLen < 0")
            } else if (s <= 0) {
                return null
            } else {
                val bArr = ByteArray(s.toInt())
                byteBuffer.get(bArr)
                return bArr
            }
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        }
    }

    /**
     * Counts what putBytes writes: 2 for the length plus the array size, so null gives 2.
     */
    @JvmStatic
    fun sizeOfBytes(value: ByteArray?): Int {
        if (value != null) {
            return value.size + 2
        }
        return 2
    }

    /**
     * Counts UTF-8 bytes as putString does: "abc" gives 5, and null or "" gives 2.
     */
    @JvmStatic
    fun sizeOfString(value: String?): Int {
        if (value != null) {
            return value.toByteArray().size + 2
        }
        return 2
    }

    /**
     * Writes a 4-byte element count, then each element encoded by elemClass: fixed-width numbers,
     * length-prefixed strings and byte arrays, or the element's own marshall. Null or empty input
     * writes just the count 0. A Marshallable may return a different buffer, so callers must
     * continue with the returned one. An unsupported type throws RuntimeException, after the
     * earlier elements have already been written.
     */
    @JvmStatic
    fun <T> marshallList(
        byteBuffer: ByteBuffer,
        collection: Collection<T>?,
        elemClass: Class<T>
    ): ByteBuffer {
        var byteBuffer = byteBuffer
        if (collection == null || collection.size == 0) {
            byteBuffer.putInt(0)
            return byteBuffer
        }
        byteBuffer.putInt(collection.size)
        for (next in collection) {
            when {
                // Classes are compared by identity, so callers pass Int::class.javaObjectType
                // (java.lang.Integer); the primitive Int::class.java would fall through to the
                // Marshallable check.
                elemClass === Int::class.javaObjectType -> byteBuffer.putInt(next as Int)
                elemClass === Short::class.javaObjectType -> byteBuffer.putShort(next as Short)
                elemClass === Byte::class.javaObjectType -> byteBuffer.put(next as Byte)
                elemClass === Long::class.javaObjectType -> byteBuffer.putLong(next as Long)
                elemClass === String::class.java -> putString(byteBuffer, next as String)
                elemClass === ByteArray::class.java -> putBytes(byteBuffer, next as ByteArray?)
                next is Marshallable -> byteBuffer = next.marshall(byteBuffer)
                else -> throw RuntimeException("unable to marshal element of class " + elemClass.name)
            }
        }
        return byteBuffer
    }

    /**
     * Reads the count written by marshallList and appends that many elements to list, which is not
     * cleared first. Other classes are built with their no-arg constructor and then read
     * themselves through unmarshall. Underflow and reflection failures are rethrown as
     * InvalidProtocolData, and elements read before the failure stay in list.
     */
    @JvmStatic
    @Throws(InvalidProtocolData::class)
    fun <T> unmarshallList(byteBuffer: ByteBuffer, list: MutableCollection<T>, elemClass: Class<T>) {
        try {
            val intValue = byteBuffer.getInt()
            for (i in 0 until intValue) {
                var element: Any?
                when {
                    elemClass === Int::class.javaObjectType -> element = byteBuffer.getInt() as Any
                    elemClass === Short::class.javaObjectType -> element = byteBuffer.getShort() as Any
                    elemClass === Byte::class.javaObjectType -> element = byteBuffer.get() as Any
                    elemClass === Long::class.javaObjectType -> element = byteBuffer.getLong() as Any
                    elemClass === String::class.java -> element = getString(byteBuffer)
                    elemClass === ByteArray::class.java -> element = getBytes(byteBuffer)
                    else -> {
                        val newInstance = elemClass.newInstance()
                        element = newInstance
                        if (newInstance is Marshallable) {
                            newInstance.unmarshall(byteBuffer)
                        } else {
                            Log.e(
                                "ProtoHelper",
                                "IProtoHelper::unMarshall invalid elemClass type " + elemClass.name
                            )
                        }
                    }
                }
                list.add(element as T)
            }
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        } catch (e: InstantiationException) {
            throw InvalidProtocolData(e)
        } catch (e: IllegalAccessException) {
            throw InvalidProtocolData(e)
        }
    }

    /**
     * Predicts marshallList's output: 4 for the count plus each element's encoded size, chosen by
     * the element's runtime type. Example: two Ints and the string "ab" give 4 + 4 + 4 + 4 = 16.
     * An unsupported element, including a null one, throws IllegalStateException.
     */
    @JvmStatic
    fun <T> calcListSize(collection: Collection<T>?): Int {
        var size = 4
        if (collection != null) {
            val it = collection.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next is Int) {
                    size += 4
                } else if (next is Short) {
                    size += 2
                } else if (next is Byte) {
                    size += 1
                } else if (next is Long) {
                    size += 8
                } else if (next is Marshallable) {
                    size += next.size()
                } else if (next is String) {
                    size += sizeOfString(next)
                } else if (next is ByteArray) {
                    size += sizeOfBytes(next)
                } else throw IllegalStateException("IProtoHelper::calcMarshallSize invalid T type:$next")
            }
        }
        return size
    }

    /**
     * Writes a 4-byte entry count, then each key encoded by its runtime type and each value by
     * elemClass for Int, Short, Byte and Long, or else by its runtime type. As with marshallList,
     * a Marshallable value may return a new buffer, which must be used from then on.
     */
    @JvmStatic
    fun <K, T> marshallMap(
        byteBuffer: ByteBuffer,
        map: Map<K?, T?>?,
        elemClass: Class<T>
    ): ByteBuffer {
        var byteBuffer = byteBuffer
        if (map == null || map.size == 0) {
            byteBuffer.putInt(0)
            return byteBuffer
        }
        byteBuffer.putInt(map.size)
        for ((key, value) in map) {
            if (key is Short) {
                byteBuffer.putShort(key.toShort())
            } else if (key is Int) {
                byteBuffer.putInt(key.toInt())
            } else if (key is Byte) {
                byteBuffer.put(key.toByte())
            } else if (key is Long) {
                byteBuffer.putLong(key.toLong())
            } else if (key is String) {
                putString(byteBuffer, key)
            } else {
                if (key is ByteArray) {
                    putBytes(byteBuffer, key)
                } else throw IllegalStateException("marshall Map but unknown key type: " + key!!.javaClass.name)
            }
            when {
                elemClass === Int::class.javaObjectType -> byteBuffer.putInt(value as Int)
                elemClass === Short::class.javaObjectType -> byteBuffer.putShort(value as Short)
                elemClass === Byte::class.javaObjectType -> byteBuffer.put(value as Byte)
                elemClass === Long::class.javaObjectType -> byteBuffer.putLong(value as Long)
                value is Marshallable -> byteBuffer = value.marshall(byteBuffer)
                value is String -> putString(byteBuffer, value)
                value is ByteArray -> putBytes(byteBuffer, value)
                else -> throw IllegalStateException("marshall Map but unknown value type: " + value!!.javaClass.name)
            }
        }
        return byteBuffer
    }

    /**
     * Reverses marshallMap: reads the entry count, then for each entry a key by keyClass and a
     * value by valueClass, and puts them into map; a repeated key overwrites the earlier value.
     * Other value classes need a no-arg constructor and must be Marshallable, or
     * IllegalStateException is thrown. Buffer underflow and reflection failures become
     * InvalidProtocolData.
     */
    @JvmStatic
    @SuppressLint("UseSparseArrays")
    @Throws(InvalidProtocolData::class)
    fun <K, T> unmarshallMap(
        byteBuffer: ByteBuffer,
        map: MutableMap<K, T>,
        keyClass: Class<K>,
        valueClass: Class<T>
    ) {
        try {
            val intValue = byteBuffer.getInt()
            for (i in 0 until intValue) {
                var key: Any?
                when {
                    keyClass === Short::class.javaObjectType -> key = byteBuffer.getShort() as Short
                    keyClass === Int::class.javaObjectType -> key = byteBuffer.getInt() as Int
                    keyClass === Byte::class.javaObjectType -> key = byteBuffer.get() as Byte
                    keyClass === Long::class.javaObjectType -> key = byteBuffer.getLong() as Long
                    // ByteArray keys compare by identity in a map, so a lookup needs the same
                    // array instance.
                    keyClass === ByteArray::class.java -> key = getBytes(byteBuffer)
                    keyClass === String::class.java -> key = getString(byteBuffer)
                    else -> throw IllegalStateException("unMarshall Map but unknown key type: " + keyClass.name)
                }
                var value: Any?
                when {
                    valueClass === Int::class.javaObjectType -> value = byteBuffer.getInt() as Int
                    valueClass === Short::class.javaObjectType -> value = byteBuffer.getShort() as Short
                    valueClass === Byte::class.javaObjectType -> value = byteBuffer.get() as Byte
                    valueClass === Long::class.javaObjectType -> value = byteBuffer.getLong() as Long
                    valueClass === ByteArray::class.java -> value = getBytes(byteBuffer)
                    valueClass === String::class.java -> value = getString(byteBuffer)
                    else -> {
                        value = valueClass.newInstance()
                        if (value is Marshallable) {
                            value.unmarshall(byteBuffer)
                        } else {
                            throw IllegalStateException("unMarshall Map but unknown value type: " + valueClass.name)
                        }
                    }
                }
                map.put(key as K, value as T)
            }
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        } catch (e: InstantiationException) {
            throw InvalidProtocolData(e)
        } catch (e: IllegalAccessException) {
            throw InvalidProtocolData(e)
        }
    }

    /**
     * Predicts marshallMap's output: 4 for the count plus each key and value size by runtime type.
     * Example: one entry of Int 7 to "ab" gives 4 + 4 + 4 = 12. A null key, or a null or
     * unsupported value, throws.
     */
    @JvmStatic
    fun <K, T> calcMapSize(map: Map<K?, T?>?): Int {
        var i = 4
        if (map != null) {
            for ((key, value) in map) {
                if (key is Short) {
                    i += 2
                } else if (key is Int) {
                    i += 4
                } else if (key is Long) {
                    i += 8
                } else if (key is ByteArray) {
                    i += sizeOfBytes(key)
                } else if (key is String) {
                    i += sizeOfString(key)
                } else if (key is Byte) {
                    i++
                } else {
                    throw IllegalStateException("calcMarshallSize Map but unknown key type: " + key!!.javaClass.name)
                }
                if (value is Int) {
                    i += 4
                } else if (value is Short) {
                    i += 2
                } else if (value is Long) {
                    i += 8
                } else if (value is Marshallable) {
                    i += value.size()
                } else if (value is String) {
                    i += sizeOfString(value)
                } else if (value is ByteArray) {
                    i += sizeOfBytes(value)
                } else if (value is Byte) {
                    i++
                } else {
                    throw IllegalStateException("calcMarshallSize Map but unknown value type: $value")
                }
            }
        }
        return i
    }

    /**
     * Reads a field written by putString and decodes the bytes as UTF-8; length 0 gives null, and
     * a negative length or too little data throws InvalidProtocolData.
     */
    @JvmStatic
    @Throws(InvalidProtocolData::class)
    fun getString(byteBuffer: ByteBuffer): String? {
        try {
            val s = byteBuffer.getShort()
            if (s < 0) {
                throw InvalidProtocolData("byteLen < 0")
            } else if (s <= 0) {
                return null
            } else {
                val bArr = ByteArray(s.toInt())
                byteBuffer.get(bArr)
                return String(bArr)
            }
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        }
    }

    /**
     * Returns true when the package's lastUpdateTime differs from the value saved last time, and
     * saves the new value, so each install or update is reported once. A first call after a clean
     * install returns true because nothing has been saved yet. If the package lookup fails, the
     * time is taken as 0, which matches the unsaved default and returns false on a first call.
     */
    @JvmStatic
    fun checkInstallTimeChanged(context: Context): Boolean {
        val defaultSharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        val storedTime = defaultSharedPreferences.getLong("key_bigo_tob_last_install_time", 0)
        val packageName = context.packageName
        var lastUpdateTime = 0L
        try {
            lastUpdateTime = context.packageManager.getPackageInfo(packageName, 0).lastUpdateTime
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (storedTime == lastUpdateTime) {
            return false
        }
        // commit writes synchronously, so the new time is stored before true is returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("key_bigo_tob_last_install_time", lastUpdateTime).commit()
        return true
    }

    /**
     * Creates at most one directory level under filesDir and returns a File for the name inside
     * it; the file itself is not created, and a failed mkdir is not reported.
     */
    @JvmStatic
    fun getOrCreateFile(ctx: Context, dirName: String, fileName: String): File {
        val file = File(ctx.filesDir, dirName)
        if (!file.exists()) {
            file.mkdir()
        }
        return File(file, fileName)
    }

    /**
     * Returns the file's full contents. It returns null when neither the file nor its backup
     * exists, and throws when reading fails or the data is empty. Before reading, it rolls back an
     * unfinished writeFileSafely by moving the .bak copy into place.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun readFileSafely(file: File): ByteArray? {
        // A leftover backup means the last write did not finish; restore it first.
        val backup = File(file.path + ".bak")
        if (backup.exists()) {
            file.delete()
            backup.renameTo(file)
        }
        if (!file.exists()) {
            return null
        }
        var stream: FileInputStream? = null
        try {
            // Fast path: one read of the whole length. A zero length or a short read falls through
            // to reading in 1024-byte chunks until the end of the stream.
            val length = file.length().toInt()
            if (length != 0) {
                val fileInputStream = FileInputStream(file)
                stream = fileInputStream
                val bArr = ByteArray(length)
                if (fileInputStream.read(bArr) == length) {
                    return bArr
                }
            }
            SdkLog.i(
                "FileUtils",
                "readFileLocked length=" + length + ", fileName=" + file.getName()
            )
            val byteArrayOutputStream = ByteArrayOutputStream()
            val fileInputStream2 = FileInputStream(file)
            stream = fileInputStream2
            val chunk = ByteArray(1024)
            while (true) {
                val read = fileInputStream2.read(chunk)
                if (read == -1) {
                    break
                }
                byteArrayOutputStream.write(chunk, 0, read)
            }
            val byteArray = byteArrayOutputStream.toByteArray()
            SdkLog.i(
                "FileUtils",
                "readFileLocked data=" + byteArray.size + ", fileName=" + file.getName()
            )
            // An empty file is treated as an error, not as empty content.
            if (byteArray.size == 0) {
                SdkLog.e(
                    "FileUtils",
                    "read " + file.name + " failed, data's length is 0."
                )
                throw Exception("read " + file.name + " failed, data's length is 0.")
            }
            return byteArray
        } catch (e: Exception) {
            // Every failure, including the empty-data case above, is rethrown wrapped with the
            // file path.
            SdkLog.e("FileUtils", "read file " + file.path + " failed", e)
            throw Exception("read file " + file.path + " failed", e)
        } finally {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: IOException) {
                    SdkLog.w("FileUtils", "close file " + file.path + " failed", e)
                }
            }
        }
    }

    /**
     * Replaces the file's contents with bArr and keeps a .bak copy of the last good version until
     * the new data is synced. If a .bak already exists, the current file comes from an unfinished
     * write, so it is deleted rather than backed up and the older copy is kept. On any failure the
     * partial file is deleted, leaving the backup for readFileSafely to restore; errors are
     * logged, not thrown.
     */
    @JvmStatic
    fun writeFileSafely(file: File, bArr: ByteArray?) {
        // The previous content is kept as .bak until the new data is synced.
        val backup = File(file.path + ".bak")
        if (file.exists()) {
            if (!backup.exists()) {
                if (!file.renameTo(backup)) {
                    SdkLog.e("FileUtils", "rename locked file failed: " + file.name)
                }
            } else {
                if (!file.delete()) {
                    SdkLog.e("FileUtils", "delete locked file failed: " + file.name)
                }
            }
        }
        var stream: FileOutputStream? = null
        try {
            val fileOutputStream = FileOutputStream(file)
            stream = fileOutputStream
            fileOutputStream.write(bArr)
            // The backup is removed only after sync has forced the new bytes to storage.
            fileOutputStream.fd.sync()
            if (backup.exists() && !backup.delete()) {
                SdkLog.e("FileUtils", "delete backup file failed: " + backup.name)
            }
        } catch (e: Exception) {
            SdkLog.e("FileUtils", "write file " + file.path + " failed", e)
            if (file.exists() && !file.delete()) {
                SdkLog.e(
                    "FileUtils",
                    "delete locked file with exception failed: " + file.name
                )
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    @JvmStatic
    fun intToIp(ip: Int): String {
        val array = ByteBuffer.allocate(4).putInt(ip).array()
        return String.format(
            "%d.%d.%d.%d",
            array[3].toInt() and 255,
            array[2].toInt() and 255,
            array[1].toInt() and 255,
            array[0].toInt() and 255
        )
    }

    @JvmStatic
    fun joinIps(ips: List<IpInfo>?): String {
        var ipsStr = ""
        if (ips == null) return ipsStr
        for (ip in ips) {
            if (TextUtils.isEmpty(ipsStr)) {
                ipsStr += intToIp(ip.ip)
            } else {
                ipsStr = ipsStr + "|" + intToIp(ip.ip)
            }
        }
        return ipsStr
    }

    /**
     * Uses the same conversion as joinIps, one string per entry; null gives an empty list.
     */
    @JvmStatic
    fun toIpStrings(ips: List<IpInfo>?): List<String> {
        val list: MutableList<String> = ArrayList()
        if (ips == null) return list
        for (ip in ips) {
            list.add(intToIp(ip.ip))
        }
        return list
    }

    /**
     * Adds file to zipOut under baseDir + name and recurses into directories, applying filter at
     * each level. Directories get no entry of their own; their children are named baseDir + dir +
     * "/" + child. Returns false for a missing or unreadable file or for a directory with no
     * accepted entries, and true for a directory even if some children fail. The caller owns
     * zipOut and must finish and close it.
     */
    @JvmStatic
    fun compressFile(
        file: File?,
        zipOut: ZipOutputStream,
        baseDir: String,
        tag: String?,
        filter: FileFilter?
    ): Boolean {
        if (file!!.isDirectory) {
            Log.d("CompressTool", "compress：$baseDir${file.name}")
            val files: Array<File>? =
                if (!file.exists()) null else file.listFiles(filter)
            if (files == null || files.size == 0) {
                return false
            }
            for (i in files.indices) {
                compressFile(files[i], zipOut, baseDir + file.name + "/", tag, filter)
            }
            return true
        }
        Log.d("CompressTool", "compress：$baseDir${file.name}")
        if (!file.exists()) return false
        var inputStream: BufferedInputStream
        try {
            inputStream = BufferedInputStream(FileInputStream(file))
        } catch (e: Exception) {
            Log.e("CompressTool", "comPressFileEx", e)
            return false
        }
        try {
            // putNextEntry closes the previous open entry, so no explicit closeEntry is needed
            // between files.
            zipOut.putNextEntry(ZipEntry(baseDir + file.name))
            val bArr = ByteArray(1024)
            while (true) {
                val read: Int = inputStream.read(bArr, 0, 1024)
                if (read == -1) {
                    closeQuietly(inputStream)
                    return true
                }
                zipOut.write(bArr, 0, read)
            }
        } catch (e: Exception) {
            Log.e("CompressTool", "comPressFileEx", e)
            closeQuietly(inputStream)
            return false
        } catch (th: Throwable) {
            closeQuietly(inputStream)
            throw th
        }
    }
}
