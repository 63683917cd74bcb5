/*
 * Packs a message holding a sid, a uid, an access token and its version, an append flag, two uid
 * sets and an app id. marshall writes seqId, sid, uid, accessTokenVer, accessToken, isAppendFlag,
 * the add set, the del set and appId, and unmarshall reads the same sequence. size() adds 28 fixed
 * bytes to MediaUtil's sizes for the two strings and the two sets.
 */
package app.pcs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.audio2.MediaUtil;
import app.config.protocol.ProtocolMessage;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public class SetPrivateRoom implements ProtocolMessage {
    public int seqId;    // 请求序列号
    public long sid;   // 频道号
    public long uid;
    public int accessTokenVer;   //  token版本号
    public String accessToken;
    public int isAppendFlag;

    /**
     * Both are HashSets, so duplicate uids collapse and the write order is unspecified. unmarshall
     * fills these existing sets without clearing them, so a reused instance keeps its earlier
     * uids.
     */
    public Set<Long> addWhiteUidList = new HashSet<>();   //添加进白名单uid
    public Set<Long> delWhiteUidList = new HashSet<>();   //移出白名单uid
    public String appId;


    @Override
    public int uri() {
        return 0xe68f;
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
        return 4 + 8 + 8 + 4 + MediaUtil.sizeOfString(accessToken) + 4 + MediaUtil.calcListSize(addWhiteUidList) + MediaUtil.calcListSize(delWhiteUidList) + MediaUtil.sizeOfString(appId);
    }

    @Override
    public String toString() {
        return "PCS_setPrivateRoom{" +
            "seqId=" + seqId +
            ",sid=" + sid +
            ",uid=" + uid +
            ",accessTokenVer=" + accessTokenVer +
            ",accessToken=" + accessToken +
            ",isAppendFlag=" + isAppendFlag +
            ",addWhiteUidList=" + addWhiteUidList +
            ",delWhiteUidList=" + delWhiteUidList +
            ",appId=" + appId +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putInt(seqId);
        in.putLong(sid);
        in.putLong(uid);
        in.putInt(accessTokenVer);
        MediaUtil.putString(in, accessToken);
        // isAppendFlag sits between the token and the sets. In size() it is the second lone 4 in
        // the sum.
        in.putInt(isAppendFlag);
        MediaUtil.marshallList(in, addWhiteUidList, Long.class);
        MediaUtil.marshallList(in, delWhiteUidList, Long.class);
        MediaUtil.putString(in, appId);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            seqId = out.getInt();
            sid = out.getLong();
            uid = out.getLong();
            accessTokenVer = out.getInt();
            accessToken = MediaUtil.getString(out);
            isAppendFlag = out.getInt();
            // The add set is read before the del set, the order marshall writes them. Both are
            // Long sets, so reading them the other way round would not fail; it would swap the two
            // lists.
            MediaUtil.unmarshallList(out, addWhiteUidList, Long.class);
            MediaUtil.unmarshallList(out, delWhiteUidList, Long.class);
            appId = MediaUtil.getString(out);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

}
