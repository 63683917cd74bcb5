/*
 * Response to an account lookup carrying a result code, sequence id, app id, account and uid.
 * marshall writes resCode before seqId, the reverse of GetSidByChannelNameRes, so each message's
 * own order must be kept.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class UserInfoByAccountResponse extends CommonRes {

    @Override
    public int uri() {
        return 28559;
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
        // resCode and seqId take 4 bytes each and uid takes 8, so the fixed part is 16 bytes on
        // top of the two strings.
        return 4 + 4 + MediaUtil.sizeOfString(appId) + MediaUtil.sizeOfString(userAccount) +
                8;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetUserInfoByUserAccountRes{");
        sb.append("resCode=" + resCode);
        sb.append(",seqId=" + seqId);
        sb.append(",appId=" + appId);
        sb.append(",userAccount=" + userAccount);
        sb.append(",uid=" + uid);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        // The write order must match unmarshall exactly; swapping the first two ints would make
        // resCode and seqId trade values on the reading side.
        data.putInt(resCode);
        data.putInt(seqId);
        MediaUtil.putString(data, appId);
        MediaUtil.putString(data, userAccount);
        data.putLong(uid);
        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        try {
            this.resCode = data.getInt();
            this.seqId = data.getInt();
            this.appId = MediaUtil.getString(data);
            this.userAccount = MediaUtil.getString(data);
            this.uid = data.getLong();
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    public int seqId;
    public String appId;
    public String userAccount;
    public long uid;
}
