/*
 * Response to a uid lookup holding a result code, sequence id, uid, a numeric app id and two
 * strings: the account and a string form of the app id. The four fixed fields come first and the
 * strings last, in the same order in marshall, unmarshall and size.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class UserInfoByUidResponse extends CommonRes {

    @Override
    public int uri() {
        return 29071;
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
        // Fixed part: resCode 4 + seqId 4 + uid 8 + appId 4 = 20 bytes, followed by the two
        // encoded strings.
        return 4 + 4 + 8 + 4 + MediaUtil.sizeOfString(userAccount) + MediaUtil.sizeOfString(appIdStr);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetUserInfoByUidRes{");
        sb.append("resCode=" + resCode);
        sb.append(",seqId=" + seqId);
        sb.append(",uid=" + uid);
        sb.append(",appId=" + appId);
        sb.append(",userAccount=" + userAccount);
        sb.append(",appIdStr=" + appIdStr);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        data.putInt(resCode);
        data.putInt(seqId);
        data.putLong(uid);
        // appId is the int field; the string form is written separately as appIdStr, after
        // userAccount.
        data.putInt(appId);
        MediaUtil.putString(data, userAccount);
        MediaUtil.putString(data, appIdStr);

        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        try {
            this.resCode = data.getInt();
            this.seqId = data.getInt();
            this.uid = data.getLong();
            this.appId = data.getInt();
            this.userAccount = MediaUtil.getString(data);
            this.appIdStr = MediaUtil.getString(data);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }


    public int seqId;
    public long uid;
    public int appId;
    public String userAccount;
    public String appIdStr;
}
