package sg.bigo.opensdk.libreport.biz

/**
 * 定时器回调接口
 */
interface ITimerRunner {
    /**
     * 每次定时器触发（由elapsedRealtime进行计时，到定时间隔后回调这个方法）
     */
    fun onTick(
    )
}
