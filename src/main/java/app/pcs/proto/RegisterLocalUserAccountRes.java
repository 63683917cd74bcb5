/*
 * Decodes and encodes the reply to the account registration, holding the result code, sequence
 * number, numeric uid and account string. The inherited resCode leads on the wire, followed by
 * seqId, uid and userAccount. size(), marshall() and unmarshall() follow that layout.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

/**
 * 音频服务适配登录id返回
 */
public class RegisterLocalUserAccountRes extends CommonRes {
    public int seqId;
    public String userAccount;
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
        // 16 fixed bytes: resCode 4, seqId 4 and uid 8; the account string's size comes from
        // MediaUtil.
        return 16 + MediaUtil.sizeOfString(userAccount);
    }

    @Override
    public String toString() {
        return "PCS_RegisterLocalUserAccountRes{" +
                "resCode=" + resCode +
                ",seqId=" + seqId +
                ",uid=" + uid +
                ",userAccount=" + userAccount +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(resCode);
        out.putInt(seqId);
        out.putLong(uid);
        MediaUtil.putString(out, userAccount);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Underflow is logged and then rethrown as InvalidProtocolData, so callers see one
        // exception type for short input.
        try {
            resCode = in.getInt();
            seqId = in.getInt();
            uid = in.getLong();
            userAccount = MediaUtil.getString(in);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    public static final int URI = 0x658F;
}
