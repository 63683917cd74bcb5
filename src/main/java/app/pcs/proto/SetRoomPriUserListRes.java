/*
 * Carries the reply to setting the channel uid list: result code, sid, channel name, uid and
 * sequence number. Here seqId comes last on the wire, after uid, and marshall(), unmarshall() and
 * size() all follow that layout.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class SetRoomPriUserListRes extends CommonRes {
    public int seqId;
    public long sid;
    public String channelName;
    public long uid;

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
        // resCode 4 and sid 8, the channel name as MediaUtil sizes it, then uid 8 and seqId 4.
        return 4 + 8
                + MediaUtil.sizeOfString(channelName)+8
                + 4;
    }

    @Override
    public String toString() {
        return "PCS_SetRoomPriUserListRes{" +
                "resCode=" + resCode +
                ",sid=" + sid+
                ",channelName="+channelName+
                ",uid="+uid+
                ",seqId=" + seqId +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(resCode);
        out.putLong(sid);
        MediaUtil.putString(out,channelName);
        out.putLong(uid);
        out.putInt(seqId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Underflow is logged and wrapped in InvalidProtocolData; fields read before it keep their
        // new values.
        try {
            resCode = in.getInt();
            sid = in.getLong();
            channelName=MediaUtil.getString(in);
            uid = in.getLong();
            seqId = in.getInt();
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    public SetRoomPriUserListRes(){}

    /**
     * Builds a reply that carries only a result code, set on the inherited field; all other fields
     * stay at their defaults.
     */
    public SetRoomPriUserListRes(int resCode) {
        super.resCode = resCode;
    }

    public static final int URI = 0x7D78F;
}
