/*
 * Encodes and decodes a request that pairs a user account string with a device id and SDK version
 * for an app. Fields travel in a fixed order: seqId, appId, userAccount, deviceId, sdkVersion.
 * size(), marshall() and unmarshall() must agree on that order.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * 音频服务适配登录id
 */
public class RegisterLocalUserAccount implements ProtocolMessage {
    //seq
    public int seqId;
    //appId
    public String appId;
    //登录id
    public String userAccount;
    //设备id
    public String deviceId;
    /**
     * Written last on the wire, after the three strings.
     */
    public int sdkVersion;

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
        // The constant 8 covers the two ints, seqId and sdkVersion; each string adds whatever
        // MediaUtil reports for it.
        return 8 + MediaUtil.sizeOfString(appId) + MediaUtil.sizeOfString(userAccount) + MediaUtil.sizeOfString(deviceId);
    }

    @Override
    public String toString() {
        return "PCS_RegisterLocalUserAccount{" +
                "seqId=" + seqId +
                ",appId=" + appId +
                ",userAccount=" + userAccount +
                ",deviceId=" + deviceId +
                ",sdkVersion=" + sdkVersion +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        MediaUtil.putString(out, appId);
        MediaUtil.putString(out, userAccount);
        MediaUtil.putString(out, deviceId);
        out.putInt(sdkVersion);

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Any read past the end becomes InvalidProtocolData; fields read before the failure keep
        // their new values.
        try {
            seqId = in.getInt();
            appId = MediaUtil.getString(in);
            userAccount = MediaUtil.getString(in);
            deviceId = MediaUtil.getString(in);
            sdkVersion = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public static final int URI = 0x648F;
}
