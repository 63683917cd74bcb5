/*
 * Periodic timer that runs ITimerRunner.onTick on the given Handler's thread, timed with
 * elapsedRealtime. start, startDelay and stop are themselves posted to the handler, so they take
 * effect in call order on that thread.
 */
package sg.bigo.opensdk.libreport.biz

import android.os.Handler
import android.os.SystemClock

/*
*  基于Handler的定时器，以elapsedRealtime计时，精确到毫秒
 */
class Timer(
        /**
         * 定时间隔（毫秒）
         */
        val interval: Long,
        /**
         * 定时回调
         */
        val timerRunner: ITimerRunner?,
        /**
         * 指定handler确定运行的线程
         */
        val handler: Handler
) {
    /**
     * elapsedRealtime的时间，用作下次定时的开始时间
     */
    var lastTomeStamp: Long = SystemClock.elapsedRealtime()

    /**
     * Each tick corrects for lateness so ticks stay on a fixed grid: with interval 1000 and
     * lastTomeStamp 0, a run at 1200 gives lateness 200, moves lastTomeStamp to 1000 and reposts
     * after 800, aiming at 2000. An on-time run gives lateness 0.
     */
    private var ticker: Runnable = object : Runnable {
        override fun run() {
            val timeStamp = SystemClock.elapsedRealtime()

            // 本次触发相对预期时间的延迟
            val triggerSeveralTimes = Math.max(0, timeStamp - lastTomeStamp - interval)
            timerRunner?.onTick()

            lastTomeStamp = timeStamp - triggerSeveralTimes

            handler.postDelayed(this, interval - triggerSeveralTimes)
        }
    }

    /**
     * 开始定时
     */
    fun start() {
        handler.post(object : Runnable {
            override fun run() {
                lastTomeStamp = SystemClock.elapsedRealtime()
                handler.post(ticker)
            }
        })
    }

    /**
     * 延迟一个定时间隔后开始定时
     */
    fun startDelay() {
        handler.post(object : Runnable {
            override fun run() {
                lastTomeStamp = SystemClock.elapsedRealtime()
                handler.postDelayed(ticker, interval)
            }
        })
    }


    /**
     * 停止定时器
     */
    fun stop() {
        handler.post(object : Runnable {
            override fun run() {
                handler.removeCallbacks(ticker)

            }
        })

    }


}
