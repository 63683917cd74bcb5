/*
 * Encodes and decodes a request asking again for the media server addresses of a user in a
 * channel, as a fixed-order binary record. size() predicts how many bytes marshall() writes, and
 * unmarshall() reads the fields back in the same order. Any field added must go into all three
 * methods at the same position.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * 重新获取媒体服务协议
 */
public class ReGetMediaServer implements ProtocolMessage {
    /***
     * 消息序列号
     */
    public int seqId;

    /***
     * 用户uid
     */
    public long uid;

    /***
     * 频道id
     */
    public long sid;

    public short flag;

    public int appIdInt;

    public String appIdStr;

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
        // 26 fixed bytes: seqId 4, uid 8, sid 8, flag 2 and appIdInt 4, plus whatever MediaUtil
        // counts for appIdStr.
        return 4 + 8 + 8 + 2 + 4
                + MediaUtil.sizeOfString(appIdStr);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(uid);
        out.putLong(sid);
        out.putShort(flag);
        out.putInt(appIdInt);
        MediaUtil.putString(out, appIdStr);

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // A truncated buffer surfaces as InvalidProtocolData instead of a raw
        // BufferUnderflowException; fields read before the failure keep their new values.
        try {
            seqId = in.getInt();
            uid = in.getLong();
            sid = in.getLong();
            flag = in.getShort();
            appIdInt = in.getInt();
            appIdStr = MediaUtil.getString(in);
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }

    @Override
    public String toString() {
        return "PCS_SDKReGetMediaServer{" +
                "seqId=" + seqId +
                ", uid=" + uid +
                ", sid=" + sid +
                ", flag=" + flag +
                ", appIdInt=" + appIdInt +
                ", appIdStr='" + appIdStr + '\'' +
                '}';
    }

    public static final int URI = 0x748F;
}
