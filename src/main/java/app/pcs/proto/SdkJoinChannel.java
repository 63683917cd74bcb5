/*
 * Builds and parses the request to join a channel: token, channel name, uid, flag, app and device
 * ids, SDK version, room type, country code and a map of integer-keyed config strings. marshall()
 * writes these in that order and unmarshall() reads them back in the same order. size() sums the
 * same parts, so the three methods must change together.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class SdkJoinChannel implements ProtocolMessage {
    public static final int URI = 0x688F;

    @Override
    public int uri() {
        return URI;
    }

    public int seqId;
    public String token;
    public String channelName;
    public long uid;
    public short flag;
    public String appId;
    public String deviceId; //设备id
    public int sdkVersion; //sdk版本号
    public int roomType;
    public String countryCode;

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
        // The fixed part is seqId 4, uid 8, flag 2, sdkVersion 4 and roomType 4, i.e. 22 bytes;
        // the strings and the config map add MediaUtil's computed sizes.
        return 4 + MediaUtil.sizeOfString(token) + MediaUtil.sizeOfString(channelName) + 8 + 2
                + MediaUtil.sizeOfString(appId)
                + MediaUtil.sizeOfString(deviceId)
                + 4+ 4+ MediaUtil.sizeOfString(countryCode)
                + MediaUtil.calcMapSize(channelConfigs);
    }

    @Override
    public String toString() {
        return "PCS_SDKJoinChannel{" +
                "seqId=" + seqId +
                ",token=" + token +
                ",channelName=" + channelName +
                ",uid=" + uid +
                ",flag=" + flag +
                ",appId=" + appId +
                ",deviceId=" + deviceId +
                ",sdkVersion=" + sdkVersion +
                ",roomType=" + roomType+
                ",countryCode=" +countryCode +
                ",channelConfigs=" + channelConfigs +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        MediaUtil.putString(out, token);
        MediaUtil.putString(out, channelName);
        out.putLong(uid);
        out.putShort(flag);
        MediaUtil.putString(out, appId);
        MediaUtil.putString(out, deviceId);
        out.putInt(sdkVersion);
        out.putInt(roomType);
        MediaUtil.putString(out, countryCode);
        // Only the value type is passed when writing; the Integer key type is named only on the
        // read side below.
        MediaUtil.marshallMap(out, channelConfigs, String.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            token = MediaUtil.getString(in);
            channelName = MediaUtil.getString(in);
            uid = in.getLong();
            flag = in.getShort();
            appId = MediaUtil.getString(in);
            deviceId = MediaUtil.getString(in);
            sdkVersion = in.getInt();
            roomType = in.getInt();
            countryCode=MediaUtil.getString(in);
            // Decoded entries are added into the existing channelConfigs map instance.
            MediaUtil.unmarshallMap(in, channelConfigs, Integer.class, String.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    /**
     * Declared last but initialized as each instance is created, so size() and marshall() see an
     * empty map, not null, when nothing was added.
     */
    public Map<Integer, String> channelConfigs = new HashMap<>();
}
