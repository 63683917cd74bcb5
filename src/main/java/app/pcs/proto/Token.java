/*
 * Encodes and decodes a token request for a uid and channel, carrying an app id and a cert string.
 * Both marshall() and unmarshall() use the order seqId, uid, appid, cert, channelName, and size()
 * counts the same parts.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class Token implements ProtocolMessage {
    public static final int URI = 0x728F;
    public int seqId;
    public long uid;
    public String appid;
    public String cert;
    public String channelName;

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
        // 12 fixed bytes for seqId and uid, plus each of the three strings as MediaUtil sizes it.
        return 4 + 8 + MediaUtil.sizeOfString(appid) + MediaUtil.sizeOfString(cert) + MediaUtil.sizeOfString(channelName);
    }

    @Override
    public String toString() {
        return "PCS_Token{" +
                "seqId=" + seqId +
                ",uid=" + uid +
                ",appid=" + appid +
                ",cert=" + cert +
                ",channelName=" + channelName +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(uid);
        MediaUtil.putString(out,appid);
        MediaUtil.putString(out,cert);
        MediaUtil.putString(out,channelName);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // A short buffer becomes InvalidProtocolData; fields read before the failure keep their
        // new values.
        try {
            seqId = in.getInt();
            uid = in.getLong();
            appid = MediaUtil.getString(in);
            cert = MediaUtil.getString(in);
            channelName = MediaUtil.getString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
