package sg.bigo.opensdk.api

/**
 * Receives the finishing result code of a log upload through onCompletion.
 */
interface IUpLoadLogCallBack {
    /**
     * Log upload completion result
     *
     * @param code  The upload result code
     */
    fun onCompletion(code: Int)
}
