/*
 * Holds the log tag that SDKReportInfo uses for its unmarshall debug output.
 */
package sg.bigo.opensdk.libreport.proto

const val TAG = "SDKReportInfo"
