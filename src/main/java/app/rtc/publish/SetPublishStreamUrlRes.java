/*
 * Reply to the publish URL request, uri 19202, carrying sequence id, result code, appId, uid and
 * sid in that wire order.
 */
package app.rtc.publish;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import app.config.protocol.CommonRes;

public class SetPublishStreamUrlRes extends CommonRes {
    public int seqId;
    public long uid;
    public long sid;
    public String appId;

    @Override
    public int uri() {
        return 19202;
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
        // 4 bytes each for seqId and the inherited resCode, then appId, then 8 each for uid and
        // sid; for example, an appId whose encoded size is 10 gives 8 + 10 + 16 = 34 bytes.
        int size = 4 + 4;
        return size + MediaUtil.sizeOfString(appId) + 8 + 8;
    }

    @Override
    public String toString() {
        return "PCS_SetPublishStreamUrlRes{" +
                "seqId=" + seqId +
                ",resCode=" + resCode +
                ",appId=" + appId +
                ",uid=" + uid +
                ",sid=" + sid +
                "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(resCode);
        MediaUtil.putString(out, appId);
        out.putLong(uid);
        out.putLong(sid);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        // Reads in marshall's order; an underflow becomes InvalidProtocolData and leaves the
        // earlier fields already set.
        try {
            seqId = out.getInt();
            resCode = out.getInt();
            appId = MediaUtil.getString(out);
            uid = out.getLong();
            sid = out.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
