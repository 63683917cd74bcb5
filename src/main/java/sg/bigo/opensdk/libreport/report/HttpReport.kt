/*
 * Posts an SDKReportInfo to a statistics endpoint and turns the outcome into an
 * IReport.ReportResult code. The public report marshals the info into little-endian bytes and
 * wraps them as a JSON array under "data", with "showbody" set to 0. It then hands the JSON text
 * to the private report, which opens a connection to getReportUrl, writes the body and reads the
 * reply. The shared httpConnect field is cleared after every attempt, so each call opens a fresh
 * connection.
 */
package sg.bigo.opensdk.libreport.report

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.utils.Log

const val TEST_URL = "http://203.0.113.10:48161"
const val PRODEUCT_URL = "https://stats.reporting.example"
const val TAG = "HttpReport"

class HttpReport : IReport {

    /**
     * Lives only for one private report call, because the finally block disconnects it and sets it
     * to null.
     */
    var httpConnect: HttpURLConnection? = null

    private val baseLocalUrl = PRODEUCT_URL

    /**
     * When this is null or empty, getReportUrl falls back to baseLocalUrl.
     */
    var baseRemoteUrl: String? = null
      set(value) {
        field = value
            Log.i(TAG, "set baseRemoteUrl : $value")
      }

    private fun getReportUrl(): String {
        return if (baseRemoteUrl.isNullOrEmpty()) {
            "$baseLocalUrl/statsapi/upreport"
        } else {
            "$baseRemoteUrl/statsapi/upreport"
        }
    }

    /**
     * Returns CODE_NOERR only for an HTTP 200 reply whose JSON "code" is 0. Another code in a 200
     * reply gives CODE_DATAERR. A non-200 status or any exception, such as unparsable JSON, leaves
     * CODE_NETWORK.
     */
    private fun report(data: ByteArray): Int {
        var reportResult = IReport.ReportResult.CODE_NETWORK
        try {
            Log.d(TAG, "report url : ${getReportUrl()}")
            if (httpConnect == null) {
                val url = URL(getReportUrl())
                httpConnect = url.openConnection() as HttpURLConnection
                httpConnect?.apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                    doOutput = true
                    doInput = true
                    useCaches = false
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json;charset=utf-8")
                    setRequestProperty("Content-Length", data.size.toString())
                    connect()
                }
            }
            httpConnect?.apply {
                outputStream.write(data)
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    reportResult = IReport.ReportResult.CODE_NETWORK
                } else {
                    val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    var line: String? = reader.readLine()
                    val sb = StringBuffer("")
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    val jsonObject = JSONObject(sb.toString())
                    val code: Int = jsonObject.getInt("code")
                    Log.d(TAG, "result:" + sb.toString())
                    reportResult = if (code == 0) {
                        IReport.ReportResult.CODE_NOERR
                    } else {
                        IReport.ReportResult.CODE_DATAERR
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "report() called with: reportInfo = $data ${e.message}")
        } finally {
            try {
                httpConnect?.disconnect()
            } catch (e: IOException) {
                Log.d(TAG, "关闭HTTP连接!", e)
            }
            // Setting it to null makes the next call build a new connection rather than reuse a
            // closed one.
            httpConnect = null
        }
        return reportResult
    }

    override fun report(reportInfo: SDKReportInfo): Int {
        try {
            // The buffer is sized exactly by reportInfo.size(). If marshall overflows it, the
            // exception makes this call return CODE_DATAERR.
            val byteBuffer = ByteBuffer.allocate(reportInfo.size())
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            reportInfo.marshall(byteBuffer)
            // Resets the position to 0, so remaining() equals the full marshalled length.
            byteBuffer.rewind()
            val byteArray = ByteArray(byteBuffer.remaining())
            byteBuffer.get(byteArray)
            val jsonObject = JSONObject()
            // Each byte becomes a signed JSON number; for example, 0xFF is sent as -1.
            jsonObject.putOpt("data", JSONArray(byteArray.toList()))
            jsonObject.put("showbody", 0)
            Log.d(TAG, "send info ！-> $reportInfo")
            return report(jsonObject.toString().toByteArray())
        } catch (e: Exception) {
            Log.d(TAG, "report: ", e)
            // Marshalling or JSON-building failures count as data errors, unlike network failures.
            return IReport.ReportResult.CODE_DATAERR
        }
    }

}
