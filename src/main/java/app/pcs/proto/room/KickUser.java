/*
 * Packs a message holding an operator uid, a channel sid, a block time, a kick-all flag, a set of
 * uids, a token with its version and an app id. marshall writes the fixed ints and longs first,
 * then the token, the uid set and the app id, and unmarshall reads them in that same order. size()
 * sums 32 fixed bytes with MediaUtil's sizes for the two strings and the set.
 */
package app.pcs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class KickUser implements ProtocolMessage {
    public int seqId; // 请求序列号
    public long owner;    // 操作者uid
    public long sid;    // 频道号
    public int blockTime;     // 被踢时间
    public int kickAll;   //是否踢出所有人
    /**
     * Because this is a HashSet, each uid is held once and the order it is written in is not
     * fixed. unmarshall adds into this same set without clearing it.
     */
    public Set<Long> kickUids = new HashSet<>(); // 被踢uid列表
    public int tokenVer;   // token版本号
    public String token;
    public String appId;

    @Override
    public int uri() {
        return 0xea8f;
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
        return 4 + 8 + 8 + 4 + 4 + 4 + MediaUtil.sizeOfString(token) + MediaUtil.calcListSize(kickUids) + MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        return "PCS_KickUser{" +
            "seqId=" + seqId +
            ",owner=" + owner +
            ",sid=" + sid +
            ",blockTime=" + blockTime +
            ",kickAll=" + kickAll +
            ",tokenVer=" + tokenVer +
            ",token=" + token +
            ",kickUids=" + kickUids +
            ",appId=" + appId +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putLong(owner);
        in.putLong(sid);
        in.putInt(blockTime);
        in.putInt(kickAll);
        // tokenVer is written before the token and the uid set, even though the fields are
        // declared in another order. unmarshall must follow this wire order, not the declaration
        // order.
        in.putInt(tokenVer);
        MediaUtil.putString(in, token);
        MediaUtil.marshallList(in, kickUids, Long.class);
        MediaUtil.putString(in, appId);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getInt();
            owner = out.getLong();
            sid = out.getLong();
            blockTime = out.getInt();
            kickAll = out.getInt();
            tokenVer = out.getInt();
            token = MediaUtil.getString(out);
            MediaUtil.unmarshallList(out, kickUids, Long.class);
            appId = MediaUtil.getString(out);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

}
