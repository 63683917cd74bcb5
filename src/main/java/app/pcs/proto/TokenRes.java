/*
 * Encodes and decodes the token reply: sequence number, version, app id, channel name and the
 * token string, in that order on the wire. The inherited resCode is not written, read or printed
 * here, so it keeps whatever value it already holds.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class TokenRes extends CommonRes {
    public static final int URI = 0x738F;
    public int seqId;
    public int version;
    public String appid;
    public String channelName;
    public String token;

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
        // 8 fixed bytes for the two ints, seqId and version; the three strings add MediaUtil's
        // sizes.
        return 8 + MediaUtil.sizeOfString(appid) + MediaUtil.sizeOfString(channelName) + MediaUtil.sizeOfString(token);
    }

    @Override
    public String toString() {
        return "PCS_TokenRes{" +
                "seqId=" + seqId +
                ",version=" + version +
                ",appid=" + appid +
                ",channelName=" + channelName +
                ",token=" + token +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(version);
        MediaUtil.putString(out,appid);
        MediaUtil.putString(out,channelName);
        MediaUtil.putString(out,token);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Underflow is logged and then rethrown as InvalidProtocolData; fields read before the
        // failure keep their new values.
        try {
            seqId = in.getInt();
            version = in.getInt();
            appid = MediaUtil.getString(in);
            channelName = MediaUtil.getString(in);
            token = MediaUtil.getString(in);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
