/*
 * Response carrying a sequence id, a result code, a uid and a list of UserInfo entries, in that
 * order on the wire. size() counts the same fields, and MediaUtil encodes the list.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class UserInfoListResponse extends CommonRes {

    @Override
    public int uri() {
        return 56719;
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
        // seqId 4 + resCode 4 + uid 8 = 16 fixed bytes before the list.
        return 4 + 4 + 8
                + MediaUtil.calcListSize(userList);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetUserListInfoRes{");
        sb.append("seqId=" + seqId);
        sb.append(",resCode=" + resCode);
        sb.append(",uid=" + uid);
        sb.append(",userList=" + userList);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        // Here seqId comes before resCode, unlike the by-account and by-uid responses, so the
        // order is set per message and must match unmarshall.
        data.putInt(seqId);
        data.putInt(resCode);
        data.putLong(uid);
        MediaUtil.marshallList(data, userList, UserInfo.class);
        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        try {
            this.seqId = data.getInt();
            this.resCode = data.getInt();
            this.uid = data.getLong();
            // Entries are decoded into the existing userList object that is passed in, which is
            // not reassigned; a failure part way through leaves the earlier fields set.
            MediaUtil.unmarshallList(data, userList, UserInfo.class);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    public int seqId;
    public long uid;
    /**
     * Starts as an empty list rather than null, so a newly built message holds a list with no
     * users.
     */
    public List<UserInfo> userList = new ArrayList<UserInfo>();
}
