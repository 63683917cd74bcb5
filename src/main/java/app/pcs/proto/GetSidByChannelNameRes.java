/*
 * Response message carrying a sequence id, a result code, a channel name and a sid. marshall,
 * unmarshall and size must all use the same field order (seqId, resCode, channelName, sid) for the
 * wire form to round-trip.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class GetSidByChannelNameRes extends CommonRes {

    public GetSidByChannelNameRes() {
    }

    /**
     * Sets only sid and resCode; seqId stays 0 and channelName stays null until they are assigned
     * or unmarshalled.
     */
    public GetSidByChannelNameRes(int resCode, long sid) {
        this.sid = sid;
        this.resCode = resCode;
    }

    @Override
    public int uri() {
        return 57231;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seq) {
        this.seqId = seq;
    }

    @Override
    public int size() {
        // The two 4-byte ints plus the 8-byte sid make 16 fixed bytes, so the total is 16 plus
        // whatever sizeOfString reports for the channel name.
        return 4 + 4 +
                MediaUtil.sizeOfString(channelName)
                + 8;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PCS_GetSidByChannelNameRes{");
        sb.append("seqId=" + seqId);
        sb.append(",resCode=" + resCode);
        sb.append(",channelName=" + channelName);
        sb.append(",sid=" + sid);
        sb.append("}");
        return sb.toString();
    }


    @Override
    public ByteBuffer marshall(ByteBuffer data) {
        data.putInt(seqId);
        data.putInt(resCode);
        MediaUtil.putString(data, channelName);

        data.putLong(sid);
        return data;
    }

    @Override
    public void unmarshall(ByteBuffer data) throws InvalidProtocolData {
        // A short buffer raises BufferUnderflowException at the first read that runs out of bytes.
        // It is logged and rethrown as InvalidProtocolData, and any fields read before that point
        // keep their new values.
        try {
            this.seqId = data.getInt();
            this.resCode = data.getInt();
            this.channelName = MediaUtil.getString(data);
            this.sid = data.getLong();
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    public int seqId;
    public String channelName;
    public long sid;
}
