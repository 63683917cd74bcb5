/*
 * Packs a message holding a sequence number, a uid, an app id, a channel name, a token and one
 * certType byte into a ByteBuffer, and reads it back. marshall and unmarshall walk the fields in
 * the same order, and size() adds up the bytes marshall writes so the two stay in step. seq() and
 * setSeq() expose seqId as the message's sequence number.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class CheckToken implements ProtocolMessage {
    public int seqId; //  请求序列号
    public long uid;
    public String appId;
    public String channelName;  //频道名
    public String token;
    public byte certType;   // 证书类型

    @Override
    public int uri() {
        return 0x768f;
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
        // The fixed part is 13 bytes: 4 for seqId, 8 for uid and 1 for certType. MediaUtil counts
        // the three strings. The terms are not summed in wire order; only the total has to match
        // marshall.
        return 4 + 8 + MediaUtil.sizeOfString(appId) + 1 + MediaUtil.sizeOfString(channelName) + MediaUtil.sizeOfString(token);
    }

    @Override
    public String toString() {
        return "PCS_CheckToken{" +
            "seqId=" + seqId +
            ",uid=" + uid +
            ",appId=" + appId +
            ",channelName=" + channelName +
            ",token=" + token +
            ",certType=" + certType +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putLong(uid);
        MediaUtil.putString(in, appId);
        MediaUtil.putString(in, channelName);
        MediaUtil.putString(in, token);
        in.put(certType);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId =  out.getInt();
            uid = out.getLong();
            appId = MediaUtil.getString(out);
            channelName = MediaUtil.getString(out);
            token = MediaUtil.getString(out);
            certType = out.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }

    }
}
