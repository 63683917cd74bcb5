/*
 * Reads token and saveDay from the "bfstoken" and "saveday" JSON keys. Null or empty input skips
 * parsing. A parse error is logged and leaves the defaults, null and 0.
 */
package app.upload.model

import app.log.AppLogFacade
import org.json.JSONObject
import sg.bigo.opensdk.api.impl.Constants

class TokenInfo(val rawJson: String?) {
    var token: String? = null

    var saveDay: Int = 0


    init {
        rawJson?.takeIf {
            it.isNotEmpty()
        }?.also {
            try {
                val jObj = JSONObject(it)
                // optString gives an empty string, not null, when the key is missing.
                token = jObj.optString("bfstoken")
                saveDay = jObj.optInt("saveday")
            } catch (e: Exception) {
                AppLogFacade.errorWithThrowable(logTag, "XlogUploadResult parse error,", e)
            }
        }
    }


    companion object {
        private val logTag = Constants.getLogTag("TraceLog_GetToken")
    }
}
