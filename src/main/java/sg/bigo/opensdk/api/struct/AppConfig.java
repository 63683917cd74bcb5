package sg.bigo.opensdk.api.struct;

/**
 * App-level settings handed to {@link sg.bigo.opensdk.api.IClientConfig#setAppConfig}: the channel
 * country code that goes into the join request, and whether hardware video coding and the best
 * data channel policy may be used.
 */
@DataClass
public class AppConfig {
    public String mChannelCountryCode = "";     // 频道国家码，空表示不指定
    /**
     * Both hardware flags default to true. Setting one to false keeps that direction of video
     * coding off the hardware.
     */
    public boolean mSupportHardwareEncoder = true;
    public boolean mSupportHardwareDecoder = true;
    public boolean mEnablePickBestDataChannelPolicy = false;
}
