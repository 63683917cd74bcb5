/*
 * Picks a stats endpoint URL from a China-region flag; the field stays reassignable afterwards.
 */
package xlog

class LocalXLogUrl(isChinaGeo: Boolean) {

    var xLogUrl: String = if (isChinaGeo) {
        "https://stats-cn.sdk-host.example"
    } else {
        "https://stats.sdk-host.example"
    }

    override fun toString(): String {
        return "LocalXLogUrl[xLogUrl : $xLogUrl]"
    }
}
