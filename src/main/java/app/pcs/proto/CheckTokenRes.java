/*
 * Packs a reply message holding a sequence number, the result code inherited from CommonRes and a
 * remaining-time value, each as a four-byte int. marshall and unmarshall use the same order
 * (seqId, resCode, tokenRemainTime), and size() returns their fixed total.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class CheckTokenRes extends CommonRes {
    public int seqId;               // 请求序列号
    public int tokenRemainTime;

    @Override
    public int uri() {
        return 0x778f;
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
        // 12 bytes: three ints and no variable-length parts, matching the three puts in marshall.
        return 4 + 4 + 4;
    }

    @Override
    public String toString() {
        return "PCS_CheckTokenRes{" +
            "seqId=" + seqId +
            ",resCode=" + resCode +
            ",tokenRemainTime=" + tokenRemainTime +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putInt(resCode);
        in.putInt(tokenRemainTime);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getInt();
            resCode = out.getInt();
            tokenRemainTime = out.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
