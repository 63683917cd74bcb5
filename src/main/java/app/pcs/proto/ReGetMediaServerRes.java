/*
 * Carries the reply to the media-server refetch: ids, then the audio and video proxy address
 * lists, then a short result code. marshall() and unmarshall() share one field order, which puts
 * sid before uid unlike the request, and size() sums the same parts. The trailing result code is
 * optional on decode, so a shorter reply without it still parses.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

/**
 * 重新获取媒体服务返回协议
 */
public class ReGetMediaServerRes extends CommonRes {
    /***
     * 消息序列号
     */
    public int seqId;

    /***
     * 频道id
     */
    public long sid;

    /***
     * 用户uid
     */
    public long uid;

    public int appIdInt;

    // short result code carried at the end of this message
    public short shortResCode = 200;

    /***
     * 音频节点地址列表
     */
    public List<IpInfo> mediaProxyInfo = new ArrayList<>();

    /***
     * 视频节点地址列表
     */
    public List<IpInfo> videoProxyInfo = new ArrayList<>();

    @Override
    public int uri() {
        return URI;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seq) {
        seqId = seq;
    }

    @Override
    public int size() {
        // The fixed part is seqId 4, sid 8, uid 8 and appIdInt 4, and the final 2 is the trailing
        // short result code; each list adds MediaUtil's computed size.
        return 4 + 8 + 8 + 4
                + MediaUtil.calcListSize(mediaProxyInfo)
                + MediaUtil.calcListSize(videoProxyInfo)
                + 2;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(sid);
        out.putLong(uid);
        out.putInt(appIdInt);
        // The buffer returned from writing the audio list is the one the video list goes into, and
        // the buffer returned from that receives the result code.
        ByteBuffer buffer = MediaUtil.marshallList(MediaUtil.marshallList(out, mediaProxyInfo, IpInfo.class),
                videoProxyInfo, IpInfo.class);

        buffer.putShort(shortResCode);

        return buffer;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            sid = in.getLong();
            uid = in.getLong();
            appIdInt = in.getInt();
            // MediaUtil fills the existing list instances given to it; no new lists are assigned
            // here.
            MediaUtil.unmarshallList(in, mediaProxyInfo, IpInfo.class);
            MediaUtil.unmarshallList(in, videoProxyInfo, IpInfo.class);

            // Reads the result code only if bytes remain; otherwise shortResCode keeps its current
            // value.
            if (in.hasRemaining()) {
                shortResCode = in.getShort();
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("resCode:").append(shortResCode);
        // Masking with 0xFFFFFFFFL prints seqId as unsigned, so -1 shows as 4294967295.
        sb.append(" mReqId:").append(seqId & 0xFFFFFFFFL);
        sb.append(" uid:").append(uid);
        sb.append(" sid:").append(sid);
        sb.append(" mMediaProxyInfo size:").append(mediaProxyInfo.size());
        sb.append(" mVideoProxyInfo size:").append(videoProxyInfo.size()).append("\n");
        for (IpInfo ipInfo : mediaProxyInfo) {
            sb.append("[MS]").append(ipInfo.toString()).append("\n");
        }
        for (IpInfo ipInfo : videoProxyInfo) {
            sb.append("[VS]").append(ipInfo.toString()).append("\n");
        }

        return sb.toString();
    }

    public static final int URI = 0x758F;
}
