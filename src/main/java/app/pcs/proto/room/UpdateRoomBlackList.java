/*
 * Packs a message holding an operator uid, a sid, a token and its version, one uid set to add, one
 * to remove and an app id. marshall writes seqId, owner, sid, tokenVer, token, addBlackList,
 * delBlackList and appId, and unmarshall reads them back in that order. size() adds the 24 fixed
 * bytes for seqId, owner, sid and tokenVer to MediaUtil's sizes for the two strings and the two
 * sets.
 */
package app.pcs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class UpdateRoomBlackList implements ProtocolMessage {
    public int seqId; //  请求序列号
    public long owner;   //  操作者uid
    public long sid;  // 频道号
    public int tokenVer;   // token版本号
    public String token;
    /**
     * These are HashSets, so each uid is kept once and the write order is unspecified. unmarshall
     * fills these same sets without clearing them first.
     */
    public Set<Long> addBlackList = new HashSet<>(); // 添加黑名单uid
    public Set<Long> delBlackList = new HashSet<>(); // 删除黑名单uid
    public String appId;

    @Override
    public int uri() {
        return 0xec8f;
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
        return 4 + 8 + 8 + 4 + MediaUtil.sizeOfString(token) + MediaUtil.calcListSize(addBlackList) + MediaUtil.calcListSize(delBlackList)+ MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        return "PCS_UpdateRoomBlackList{" +
            "seqId=" + seqId +
            ",owner=" + owner +
            ",sid=" + sid +
            ",tokenVer=" + tokenVer +
            ",token=" + token +
            ",addBlackList=" + addBlackList +
            ",delBlackList=" + delBlackList +
            ",appId=" + appId +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putLong(owner);
        in.putLong(sid);
        in.putInt(tokenVer);
        MediaUtil.putString(in, token);
        MediaUtil.marshallList(in, addBlackList, Long.class);
        MediaUtil.marshallList(in, delBlackList, Long.class);
        MediaUtil.putString(in, appId);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getInt();
            owner = out.getLong();
            sid = out.getLong();
            tokenVer = out.getInt();
            token = MediaUtil.getString(out);
            // The add set is read before the delete set, matching marshall. Both are Long sets, so
            // reading them the other way round would not fail but would swap additions and
            // removals.
            MediaUtil.unmarshallList(out, addBlackList, Long.class);
            MediaUtil.unmarshallList(out, delBlackList, Long.class);
            appId = MediaUtil.getString(out);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
