/*
 * Packs a message holding a 64-bit sequence number, an app id, a type, a config flag and a
 * string-to-string parameter map. marshall writes these in field order and unmarshall reads them
 * back in the same order. size() adds the 16 fixed bytes to MediaUtil's counts for the string and
 * the map.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class ClientPullConf implements ProtocolMessage {
    public long seqId;
    public String appId;
    public int type;
    public int configFlag;
    /**
     * Starts as an empty HashMap. unmarshall fills this same map and does not clear it first, so a
     * reused instance keeps earlier entries.
     */
    public Map<String, String> clientParams = new HashMap<>();

    @Override
    public int seq() {
        // The cast keeps only the low 32 bits, so a seqId of 0x100000002L comes back as 2. setSeq
        // sign-extends, so setSeq(-1) stores -1L.
        return (int) seqId;
    }

    @Override
    public void setSeq(int seq) {
        seqId = seq;
    }

    @Override
    public int uri() {
        return 0x17718f;
    }

    @Override
    public int size() {
        return 8 + MediaUtil.sizeOfString(appId) + 4 + 4 + MediaUtil.calcMapSize(clientParams);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putLong(seqId);
        MediaUtil.putString(in, appId);
        in.putInt(type);
        in.putInt(configFlag);
        MediaUtil.marshallMap(in, clientParams, String.class);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getLong();
            appId = MediaUtil.getString(out);
            type = out.getInt();
            configFlag = out.getInt();
            MediaUtil.unmarshallMap(out, clientParams, String.class, String.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public String toString() {
        return "PCS_ClientPullConf{" +
            "seqId=" + seqId +
            ", appid=" + appId +
            ", type=" + type +
            ", configFlag=" + configFlag +
            ", clientParam=" + clientParams +
            '}';
    }
}
