/*
 * Encodes and decodes a request that sets a list of uids for a channel, named by sid and
 * channelName, on behalf of one user and app. The wire order is seqId, sid, channelName, uid,
 * uidList, appId. marshall(), unmarshall() and size() all share that order.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * sdk 频道内的私有列表
 */

public class SetRoomPriUserListReq implements ProtocolMessage {
    public final static int URI = 0x7D58F;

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
        // The fixed part is seqId 4, sid 8 and uid 8; the channel name, the uid list and appId add
        // MediaUtil's sizes.
        return 4
                + 8
                +MediaUtil.sizeOfString(channelName)
                +8
                +MediaUtil.calcListSize(uidList)
                +MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        return "PCS_SetRoomPriUserListReq{" +
                "seqId=" + seqId +
                ",sid=" + sid +
                ",channelName=" + channelName +
                ",uid=" + uid +
                ",uidList=" + uidList +
                ",appId=" + appId +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(sid);
        MediaUtil.putString(out, channelName);
        out.putLong(uid);
        // List elements are written as Long values, matching the Long type used when reading.
        MediaUtil.marshallList(out,uidList,Long.class);
        MediaUtil.putString(out, appId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            sid = in.getLong();
            channelName = MediaUtil.getString(in);
            uid = in.getLong();
            // Decoded uids are added into the existing uidList instance.
            MediaUtil.unmarshallList(in, uidList, Long.class);
            appId = MediaUtil.getString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
   /**
    * Declared after the methods but still ordinary instance fields; uidList starts empty, so
    * size() and marshall() see a list rather than null.
    */
   public int seqId;
   public long sid; // 对应channelId
    public String channelName;
    public long uid; //用户Id
    public List<Long> uidList = new ArrayList<>(); //列表
    public String appId; //appId
}
