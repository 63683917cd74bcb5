/*
 * Reads url, expire and size from an upload response JSON. Missing keys give empty strings. A
 * parse failure, including a non-numeric size, is logged, and fields set before it keep their
 * values.
 */
package app.upload.model

import app.log.AppLogFacade
import org.json.JSONObject
import sg.bigo.opensdk.api.impl.Constants

class UploadResult(val rawData: String) {
    var url: String = ""

    var expire: String = ""

    var sizeKb: Int = 0

    init {
        try {
            val jObj = JSONObject(rawData)
            url = jObj.optString("url")
            expire = jObj.optString("expire")
            val md5 = jObj.optString("md5")
            jObj.optString("size")?.takeIf {
                it.isNotEmpty()
            }?.also {
                // byte --> kb
                sizeKb = (it.toLong() / 1000).toInt()
            }
        } catch (e: Exception) {
            AppLogFacade.errorWithThrowable(logTag, "XlogUploadResult parse error,", e)
        }
    }

    companion object {
        private val logTag = Constants.getLogTag("TraceLog_UploadResult")
    }
}
