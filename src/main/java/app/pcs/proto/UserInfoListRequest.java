/*
 * Request message for info on a list of uids, holding a sequence id, a single uid, the uid list
 * and an app id. These are marshalled and unmarshalled in that order, and MediaUtil handles the
 * list and string encodings.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class UserInfoListRequest implements ProtocolMessage {

    @Override
    public int uri() {
        return 56463;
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
        // 12 fixed bytes for seqId and uid, plus the list size and string size as MediaUtil
        // computes them.
        return 4 + 8
                + MediaUtil.calcListSize(uidList)
                + MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetUserListInfoReq{");
        sb.append("seqId=" + seqId);
        sb.append(",uid=" + uid);
        sb.append(",uidList=" + uidList);
        sb.append(",appId=" + appId);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        data.putInt(seqId);
        data.putLong(uid);
        // Long.class is passed to MediaUtil as the element type of the list.
        MediaUtil.marshallList(data, uidList, Long.class);
        MediaUtil.putString(data, appId);
        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        try {
            this.seqId = data.getInt();
            this.uid = data.getLong();
            // Decoding fills the existing uidList object that is passed in; the field itself is
            // not reassigned here.
            MediaUtil.unmarshallList(data, uidList, Long.class);
            this.appId = MediaUtil.getString(data);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public int seqId;
    public long uid;
    /**
     * Starts as an empty ArrayList rather than null, so a new message already has a list to hand
     * to MediaUtil for sizing, marshalling and unmarshalling.
     */
    public List<Long> uidList = new ArrayList<Long>();
    public String appId;
}
