/*
 * Request message naming a uid and an app id under a sequence id. marshall and unmarshall both use
 * the order seqId, uid, appId, and size() counts the same three fields.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class UserInfoByUidRequest implements ProtocolMessage {

    @Override
    public int uri() {
        return 28815;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seq) {
        this.seqId = seq;
    }

    @Override
    public int size() {
        // 4 bytes for seqId and 8 for uid make a 12-byte fixed part, followed by the app id
        // string.
        return 4 + 8 + MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetUserInfoByUid{");
        sb.append("seqId=" + seqId);
        sb.append(",uid=" + uid);
        sb.append(",appId=" + appId);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        // The uid is written before the string, so both fixed fields sit at known positions, 0 and
        // 4 from where the message starts.
        data.putInt(seqId);
        data.putLong(uid);
        MediaUtil.putString(data, appId);
        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        try {
            this.seqId = data.getInt();
            this.uid = data.getLong();
            this.appId = MediaUtil.getString(data);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public int seqId;
    public long uid;
    public String appId;
}
