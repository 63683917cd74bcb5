/*
 * Holds the app configuration and country code, and reports each applied configuration to the
 * statistics manager. setAppConfig puts a default AppConfig in place of null. It packs three
 * switches into a bit flag and posts a type 44 user event with that flag and the channel country
 * code, then stores the config. getCountryCode prefers the configured channel country code and
 * otherwise falls back to the device locale's country.
 */
package sg.bigo.opensdk.api.impl

import android.content.Context
import android.text.TextUtils
import app.stats.event.BaseEvent
import app.stats.event.UserEvent
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IClientConfig
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.api.struct.AppConfig

class ClientConfig(@JvmField var mAVContext: IAVContext, @JvmField var mContext: Context) : IClientConfig {
    /**
     * country code
     */
    @JvmField
    var mCountryCode: String? = null
    override fun getCountryCode(): String? {
        // A non-empty channel country code wins every time and overwrites any locale value cached
        // earlier.
        if (!TextUtils.isEmpty(mAppConfig.mChannelCountryCode)) {
            mCountryCode = mAppConfig.mChannelCountryCode
            return mCountryCode
        }
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = mContext.resources.configuration.locale.country
        }
        return mCountryCode
    }

    /**
     * app config
     */
    @JvmField
    var mAppConfig = AppConfig()
    override fun setAppConfig(mAppConfig: AppConfig?) {
        val config = mAppConfig ?: AppConfig()
        val statisticsManager: IStatisticsManager = mAVContext.getStatisticsManager()
        val mChannelCountryCode: String = config.mChannelCountryCode
        // bit 0: hardware encoder, bit 1: hardware decoder, bit 2: pick best data channel policy
        val flag = (if (config.mSupportHardwareEncoder) 1 else 0) +
                ((if (config.mSupportHardwareDecoder) 1 else 0) shl 1) +
                ((if (config.mEnablePickBestDataChannelPolicy) 1 else 0) shl 2)
        // With the encoder on, the decoder off and pick-best on, flag is 1 + 0 + 4 = 5.
        // StatisticsManager keeps it in errorCode and the country code in extraString.
        statisticsManager.notifyEvent(UserEvent(44).also { event: BaseEvent ->
            event as UserEvent
            event["mChannelCountryCode"] = mChannelCountryCode
            event["flag"] = flag
        })
        this.mAppConfig = config
    }

    override fun getAppConfig(): AppConfig? {
        return mAppConfig
    }
}
