/*
 * Request message holding a sequence id, an app id string and a user account string, written and
 * read in that order. size() adds up the same three fields.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class UserInfoByAccountRequest implements ProtocolMessage {
    
    @Override
    public int uri() {
        return 28303;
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
        // 4 bytes for seqId, plus the encoded size of each string as MediaUtil computes it.
        return 4 + MediaUtil.sizeOfString(appId) + MediaUtil.sizeOfString(userAccount);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetUserInfoByUserAccount{");
        sb.append("seqId=" + seqId);
        sb.append(",appId=" + appId);
        sb.append(",userAccount=" + userAccount);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        data.putInt(seqId);
        MediaUtil.putString(data, appId);
        MediaUtil.putString(data, userAccount);
        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        // Unlike the response messages here, an underflow is not logged; it is only wrapped in
        // InvalidProtocolData.
        try {
            this.seqId = data.getInt();
            this.appId = MediaUtil.getString(data);
            this.userAccount = MediaUtil.getString(data);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public int seqId;
    public String appId;
    public String userAccount;
}
