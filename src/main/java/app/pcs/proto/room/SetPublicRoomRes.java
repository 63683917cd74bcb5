/*
 * Packs a reply message holding a sequence number, the inherited result code, a sid and an
 * operator uid as a fixed 24-byte record.
 */
package app.pcs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class SetPublicRoomRes extends CommonRes {
    public int seqId;    // 请求序列号
    public long sid;   // 频道号
    public long uid;    // 操作者uid

    @Override
    public int uri() {
        return 0xe98f;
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
        // Two 4-byte ints and two 8-byte longs: 4 + 4 + 8 + 8 = 24, which matches what marshall
        // writes.
        return 4 + 4 + 8 + 8;
    }

    @Override
    public String toString() {
        return "PCS_setPublicRoomRes{" +
            "seqId=" + seqId +
            ",resCode=" + resCode +
            ",sid=" + sid +
            ",uid=" + uid +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        // resCode goes second, right after seqId and before the two longs. unmarshall reads in
        // exactly this order, and both sides must change together.
        in.putInt(seqId);
        in.putInt(resCode);
        in.putLong(sid);
        in.putLong(uid);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId =  out.getInt();
            resCode = out.getInt();
            sid = out.getLong();
            uid = out.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
