/*
 * Packs a message holding a sid, an operator uid, a block time, two uid sets and an app id.
 * marshall and unmarshall follow one order: seqId, sid, uid, blockTime, blockUidList,
 * blackUidList, appId. size() adds the 24 fixed bytes to MediaUtil's sizes for the two sets and
 * the string.
 */
package app.pcs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class SetPublicRoom implements ProtocolMessage {
    public int seqId;    // 请求序列号
    public long sid;   // 频道号
    public long uid;    // 操作者uid
    public int blockTime; // 禁言时间
    /**
     * These are HashSets, so a uid appears at most once per set and the order of uids on the wire
     * is unspecified. unmarshall adds into these sets without clearing them.
     */
    public Set<Long> blockUidList = new HashSet<>(); // 被禁言的uid列表
    public Set<Long> blackUidList = new HashSet<>();    // 黑名单uid
    public String appId;


    @Override
    public int uri() {
        return 0xe88f;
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
        return 4 + 8 + 8 + 4 + MediaUtil.calcListSize(blockUidList) + MediaUtil.calcListSize(blackUidList) + MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        return "PCS_setPublicRoom{" +
            "seqId=" + seqId +
            ",sid=" + sid +
            ",uid=" + uid +
            ",blockTime=" + blockTime +
            ",blockUidList=" + blockUidList +
            ",blackUidList=" + blackUidList +
            ",appId=" + appId +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putLong(sid);
        in.putLong(uid);
        in.putInt(blockTime);
        MediaUtil.marshallList(in, blockUidList, Long.class);
        MediaUtil.marshallList(in, blackUidList, Long.class);
        MediaUtil.putString(in, appId);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getInt();
            sid = out.getLong();
            uid = out.getLong();
            blockTime = out.getInt();
            // blockUidList is read before blackUidList, the order they are written. Both are Long
            // sets, so a swapped order would go unnoticed and put the uids in the wrong set.
            MediaUtil.unmarshallList(out, blockUidList, Long.class);
            MediaUtil.unmarshallList(out, blackUidList, Long.class);
            appId = MediaUtil.getString(out);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

}
