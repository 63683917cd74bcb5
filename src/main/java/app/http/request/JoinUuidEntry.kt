/*
 * Holds the channel fields and callback that JoinUuidRequest sends and reports to.
 */
package app.http.request

import app.device.Response

data class JoinUuidEntry(
    val appidstr: String,
    val channelName: String,
    val sid: String,
    val uid: Long,
    val callBack: ((Response) -> Unit)?
)
