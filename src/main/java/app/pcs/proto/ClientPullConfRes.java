/*
 * Packs a reply message holding a 64-bit sequence number, an app id, a type, a result code and one
 * configData string. marshall and unmarshall move the fields in declaration order. size() counts
 * the 16 fixed bytes plus MediaUtil's lengths for the two strings.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class ClientPullConfRes extends CommonRes {
    public long seqId;
    public String appId;
    public int type;
    /**
     * This field hides the resCode inherited from CommonRes. marshall and unmarshall read and
     * write only this one, and toString prints both.
     */
    public int resCode;
    public String configData;

    @Override
    public int seq() {
        // As in the matching request, only the low 32 bits of the long seqId are returned.
        return (int) seqId;
    }

    @Override
    public void setSeq(int seq) {
        seqId = seq;
    }

    @Override
    public int uri() {
        return 0x17728f;
    }

    @Override
    public int size() {
        return 8 + MediaUtil.sizeOfString(appId) + 4 + 4 + MediaUtil.sizeOfString(configData);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putLong(seqId);
        MediaUtil.putString(in, appId);
        in.putInt(type);
        in.putInt(resCode);
        MediaUtil.putString(in, configData);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getLong();
            appId = MediaUtil.getString(out);
            type = out.getInt();
            resCode = out.getInt();
            configData = MediaUtil.getString(out);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "PCS_ClientPullConfRes{" +
            "seqId=" + seqId +
            ", appid=" + appId +
            ", type=" + type +
            ", resCode=" + resCode +
            ", super.resCode=" + super.resCode +
            ", configData=" + configData +
            '}';
    }
}
