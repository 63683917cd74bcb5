/*
 * Schedules two one-shot tasks on the SDK timer handler for the current token: a warning
 * MIN_TOKEN_EXPIRE_TIME seconds before expiry and an expiry action at expiry. Every update or stop
 * first removes both tasks, so at most one of each stays queued. The warning calls
 * onTokenPrivilegeWillExpire and reports a type 26 user event with tokenType 3. The expiry calls
 * onRequestToken, reports tokenType 2, then leaves the channel.
 */
package sg.bigo.opensdk.api.impl

import app.device.SdkHandlers
import app.stats.event.UserEvent
import sg.bigo.opensdk.api.ITokenManager

class TokenManager(@JvmField var mAvContext: AVContext) : ITokenManager {
    /**
     * Warns that the token will expire soon, or handles the expired token.
     */
    class TokenTimer(@JvmField var mIsWarning: Boolean, @JvmField var mToken: String, @JvmField var mAvContext: AVContext) : Runnable {
        fun setToken(token: String) {
            mToken = token
        }

        override fun run() {
            if (mIsWarning) {
                mAvContext.avEngineCallback.onTokenPrivilegeWillExpire(mToken)
                val event = UserEvent(26)
                event.data.put("token", mToken)
                event["tokenType"] = 3.toShort()
                event["tokenLeftTs"] = 30
                mAvContext.statisticsManager.notifyEvent(event)
            } else {
                mAvContext.avEngineCallback.onRequestToken()
                val event = UserEvent(26)
                event.data.put("token", mToken)
                event["tokenType"] = 2.toShort()
                event["tokenLeftTs"] = 0
                mAvContext.statisticsManager.notifyEvent(event)
                mAvContext.channelManager.leaveChannel()
            }
        }
    }

    companion object {
        const val MIN_TOKEN_EXPIRE_TIME = 30
    }

    /**
     * will expire timer task
     */
    @JvmField
    val mTokenWillExpireTask = TokenTimer(true, "", mAvContext)

    /**
     * expire timer task
     */
    @JvmField
    val mTokenExpireTask = TokenTimer(false, "", mAvContext)

    /**
     * Cancels both tasks but keeps the new token in them; nothing is rescheduled until
     * updateTokenExpireTask is called.
     */
    override fun onTokenVerifyError(token: String) {
        SdkHandlers.getTimerHandler().removeCallbacks(mTokenWillExpireTask)
        SdkHandlers.getTimerHandler().removeCallbacks(mTokenExpireTask)
        mTokenWillExpireTask.setToken(token)
        mTokenExpireTask.setToken(token)
    }

    override fun updateTokenExpireTask(token: String, expireTime: Int) {
        SdkHandlers.getTimerHandler().removeCallbacks(mTokenWillExpireTask)
        SdkHandlers.getTimerHandler().removeCallbacks(mTokenExpireTask)
        mTokenExpireTask.setToken(token)
        mTokenWillExpireTask.setToken(token)
        // With expireTime 120, the warning is posted after 90,000 ms and the expiry after 120,000
        // ms; an expireTime below 30 gives the warning a negative delay.
        SdkHandlers.getTimerHandler().postDelayed(mTokenWillExpireTask, ((expireTime - MIN_TOKEN_EXPIRE_TIME) * 1000).toLong())
        SdkHandlers.getTimerHandler().postDelayed(mTokenExpireTask, (expireTime * 1000).toLong())
    }

    override fun stopCheckTask() {
        SdkHandlers.getTimerHandler().removeCallbacks(mTokenWillExpireTask)
        SdkHandlers.getTimerHandler().removeCallbacks(mTokenExpireTask)
    }
}
