/*
 * Plain holder for the result of joining a channel: sid, join response, token, round-trip time and
 * join timestamp, all set by the constructor.
 */
package app.rtc.lbs;

import java.util.Arrays;

import app.pcs.proto.SdkJoinChannelRes;

public class ChannelJoinInfo {
    public long sid;
    public SdkJoinChannelRes msInfo;
    public byte[] token;
    public int rtt;
    public long joinChannelTs;

    public ChannelJoinInfo(long sid1, SdkJoinChannelRes msinfo, byte[] token1, int rtt1, long joinChannelTs1) {
        sid = sid1;
        msInfo = msinfo;
        token = token1;
        rtt = rtt1;
        joinChannelTs = joinChannelTs1;

    }


    @Override
    public String toString() {
        // Unlike ChannelInfo2, this prints the whole token byte by byte, or null when it is
        // absent.
        return "ChanInfo{" +
                "sid=" + sid +
                ", msinfo=" + msInfo +
                ", token=" + Arrays.toString(token) +
                ", rtt=" + rtt +
                ", joinChannelTs=" + joinChannelTs +
                '}';
    }
}
