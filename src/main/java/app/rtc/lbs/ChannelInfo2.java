/*
 * Plain holder for a channel's sid, uid, join response and token, with a string form suited to
 * logging.
 */
package app.rtc.lbs;

import app.pcs.proto.SdkJoinChannelRes;

public class ChannelInfo2 {
    public long sid;
    public long uid;
    public SdkJoinChannelRes msInfo;
    public byte[] token;

    public ChannelInfo2(long sid1, long uid1, SdkJoinChannelRes msinfo, byte[] token1) {
        sid = sid1;
        uid = uid1;
        msInfo = msinfo;
        token = null;
    }

    @Override
    public String toString() {
        // Only the token's length is printed, 0 when it is null, so the token bytes do not reach
        // logs.
        return "ChannelInfo{" +
                "sid=" + sid +
                ", uid=" + uid +
                ", msinfo=" + msInfo +
                ", token len =" + (token != null ? token.length : 0) +
                '}';
    }
}
