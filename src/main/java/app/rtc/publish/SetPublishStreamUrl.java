/*
 * Request message, sent with uri 18434, that sets a publish stream URL for a user in a channel.
 * size, marshall and unmarshall must agree field for field: a 4-byte sequence id, appId and token
 * strings, 8-byte uid and sid, channelName, an 8-byte join timestamp, a 1-byte type, url, and a
 * 1-byte cert type.
 */
package app.rtc.publish;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import app.config.protocol.ProtocolMessage;

public class SetPublishStreamUrl implements ProtocolMessage {
    public int seqId;
    public String appId;
    public String token;
    public long uid;
    public long sid;
    public String channelName;
    public long joinChannelTs;
    public byte type;
    public String url;
    public byte certType;

    @Override
    public int uri() {
        return 18434;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int i) {
        seqId = i;
    }

    @Override
    public int size() {
        // Starts at 4 for seqId, and each string's size comes from MediaUtil.sizeOfString. Adding
        // or reordering a field needs the same change here, in marshall and in unmarshall, or
        // buffers will be sized wrong.
        int size = 4;
        size += MediaUtil.sizeOfString(appId);
        size += MediaUtil.sizeOfString(token);
        size += 8 + 8;
        size += MediaUtil.sizeOfString(channelName);
        size += 8 + 1;
        size += MediaUtil.sizeOfString(url);
        size += 1;
        return size;
    }

    @Override
    public String toString() {
        return "PCS_SetPublishStreamUrl{" +
                "seqId=" + seqId +
                ",appId=" + appId +
                ",token=" + token +
                ",uid=" + uid +
                ",sid=" + sid +
                ",channelName=" + channelName +
                ",joinchannelTs=" + joinChannelTs +
                ",type=" + type +
                ",url=" + url +
                ",certType=" + certType +
                "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        MediaUtil.putString(out, appId);
        MediaUtil.putString(out, token);
        out.putLong(uid);
        out.putLong(sid);
        MediaUtil.putString(out, channelName);
        out.putLong(joinChannelTs);
        out.put(type);
        MediaUtil.putString(out, url);
        out.put(certType);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        // A short buffer surfaces as InvalidProtocolData instead of BufferUnderflowException;
        // fields read before the failure keep their new values.
        try {
            seqId = out.getInt();
            appId = MediaUtil.getString(out);
            token = MediaUtil.getString(out);
            uid = out.getLong();
            sid = out.getLong();
            channelName = MediaUtil.getString(out);
            joinChannelTs = out.getLong();
            type = out.get();
            url = MediaUtil.getString(out);
            certType = out.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
