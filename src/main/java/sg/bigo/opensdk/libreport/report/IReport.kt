/*
 * Contract for sending one report, and the integer result codes it returns.
 */
package sg.bigo.opensdk.libreport.report

import sg.bigo.opensdk.libreport.proto.SDKReportInfo

interface IReport {
    fun report(reportInfo: SDKReportInfo): Int

    object ReportResult {
        val CODE_NOERR = 0
        val CODE_NETWORK = 1
        val CODE_DATAERR = 2
    }
}
