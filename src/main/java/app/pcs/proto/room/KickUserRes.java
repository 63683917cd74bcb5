/*
 * Packs a reply message holding a sequence number, the result code inherited from CommonRes, an
 * operator uid and a sid. Together they form a fixed-width record written and read in one order.
 */
package app.pcs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class KickUserRes extends CommonRes {
    public int seqId; // 请求序列号
    public long owner;    // 操作者uid
    public long sid;    // 频道号

    @Override
    public int uri() {
        return 0xeb8f;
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
        // 24 bytes: two 4-byte ints (seqId and resCode) and two 8-byte longs (owner and sid),
        // matching marshall.
        return 4 + 4 + 8 + 8;
    }

    @Override
    public String toString() {
        return "PCS_KickUserRes{" +
            "seqId=" + seqId +
            ",resCode=" + resCode +
            ",owner=" + owner +
            ",sid=" + sid +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putInt(resCode);
        in.putLong(owner);
        in.putLong(sid);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        // If the buffer runs short, fields read before the shortfall keep their new values and
        // InvalidProtocolData is thrown.
        try {
            seqId =  out.getInt();
            resCode = out.getInt();
            owner = out.getLong();
            sid = out.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
