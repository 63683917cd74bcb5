package sg.bigo.opensdk.api.callback;

/**
 * 美颜上报信息回调
 */
public interface BigoBeautifyDrawFrameCallback {
    /**
     *
     * @param keys, 上报信息的key
     * @param values， 上报信息对应的value
     */
    void getBeautifyReportInfo(String[] keys, String[] values);
}
