/*
 * Wraps a numeric result code, optional JSON payload and message; code zero means success.
 */
package app.device

import org.json.JSONObject

data class Response(
    val code: Int,
    val result: JSONObject?,
    val message: String?
) {
    fun isSuccess(): Boolean {
        return code == 0
    }

    override fun toString(): String {
        return "Response[code = $code, result ：$result]"
    }
}
