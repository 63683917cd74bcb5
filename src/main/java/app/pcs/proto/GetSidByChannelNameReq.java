/*
 * Packs a message holding a channel name, a uid, an app id, a device id and a token, keyed by a
 * sequence number. marshall and unmarshall walk one order: seqId, channelName, uid, appId,
 * deviceId, token. size() mirrors that order with 12 fixed bytes for seqId and uid plus
 * MediaUtil's length for each of the four strings.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class GetSidByChannelNameReq implements ProtocolMessage {
    public int seqId;
    public String channelName;  // 频道名称
    public long uid;
    public String appId;
    public String deviceId;
    public String token;


    @Override
    public int uri() {
        return 0xde8f;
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
        return 4 + MediaUtil.sizeOfString(channelName) + 8 + MediaUtil.sizeOfString(appId)
            + MediaUtil.sizeOfString(deviceId) + MediaUtil.sizeOfString(token);
    }

    @Override
    public String toString() {
        return "PCS_GetSidByChannelNameReq{" +
            "seqId=" + seqId +
            ",channelName=" + channelName +
            ",uid=" + uid +
            ",appId=" + appId +
            ",deviceId=" + deviceId +
            ",token=" + token +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        // channelName comes before uid, so the 8-byte uid sits between two variable-length
        // strings. unmarshall has to read the strings and the long in exactly this sequence.
        MediaUtil.putString(in, channelName);
        in.putLong(uid);
        MediaUtil.putString(in, appId);
        MediaUtil.putString(in, deviceId);
        MediaUtil.putString(in, token);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getInt();
            channelName = MediaUtil.getString(out);
            uid = out.getLong();
            appId = MediaUtil.getString(out);
            deviceId = MediaUtil.getString(out);
            token = MediaUtil.getString(out);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
