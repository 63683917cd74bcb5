package app.media.core.channel;

/**
 * The identity of the video channel that prepare and joinChannel store and networkOP hands to the
 * native layer.
 */
public class VideoIdInfo {
    public long mUid;
    public long mSid;
    public long mSubId;
    public long mChannelCreateTs;
    public int mNetType;
    public int mLoginStamp;
    /**
     * Fields that are never set stay 0, or null for the arrays.
     */
    public byte[] mEncryptKey;
    public int mEncryptType;
    public byte[] mTinyID;
    public byte[] mSubSid;
    public byte[] mAppId;
    public byte[] mPVar;
}
