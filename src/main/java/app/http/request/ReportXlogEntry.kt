/*
 * Holds the uploaded file's details and callback for ReportXlogRequest.
 */
package app.http.request

import app.device.Response

data class ReportXlogEntry(
    val appidstr: String,
    val fileUrl: String,
    val expire: String,
    val fileSize: Int,
    val type: Int,
    val callBack: ((Response) -> Unit)?
)
