/*
 * Parses and builds the reply to a channel join: result code, channel and session ids, cookie,
 * timestamps, token lifetime, audio and video proxy lists, mic users keyed by short, app ids,
 * session info, a uid-to-string map, and channel creation and join times. Decoding accepts replies
 * that stop after flag, after appId or after sidInfo, leaving later fields at their prior values.
 * Once the uid map is read, each mic user's remark is filled from it before the trailing times are
 * read. toErrorCode() turns resCode into a small negative code, and getUids() collects the mic
 * users' uids.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.audio2.MediaUtil;
import app.config.protocol.CommonRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

public class SdkJoinChannelRes extends CommonRes {

    public int seqId;
    public String channelName;
    public byte[] cookie;
    public long uid;
    public long sid;
    public int timestamp;
    public int sidTimestamp;
    public int tokenRemainSeconds; //token距离过期还剩下的时间
    public List<IpInfo> mediaProxyInfo = new ArrayList<>();
    public List<IpInfo> videoProxyInfo = new ArrayList<>(); //视频代理服务器
    public long micVersion;
    /**
     * Keyed by a short value; each MicOrderUserInfo's uid and remark are used after decoding.
     */
    public Map<Short, MicOrderUserInfo> micUsers = new HashMap<>();
    public int flag;
    public String appIdStr;
    public int appId;
    public String sidInfo;
    /**
     * Looked up by MicOrderUserInfo uid during unmarshall() to set each remark.
     */
    public Map<Long, String> uscUidToMic = new HashMap<>();
    public long createChannelTs = 0;
    public long joinChannelTs = 0;
    /**
     * A boxed Byte, written with out.put, which unboxes it.
     */
    public Byte reserved3 = 0;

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
        // 69 fixed bytes: resCode 4, seqId 4, uid 8, sid 8, timestamp 4, sidTimestamp 4,
        // tokenRemainSeconds 4, micVersion 8, flag 4, appId 4, createChannelTs 8, joinChannelTs 8
        // and reserved3 1.
        return 69
                + MediaUtil.sizeOfString(channelName) + MediaUtil.sizeOfBytes(cookie)
                + MediaUtil.sizeOfString(appIdStr) + MediaUtil.sizeOfString(sidInfo)
                + MediaUtil.calcListSize(mediaProxyInfo)
                + MediaUtil.calcListSize(videoProxyInfo)
                + MediaUtil.calcMapSize(micUsers)
                + MediaUtil.calcMapSize(uscUidToMic)

                ;
    }

    @Override
    public String toString() {
        return "PCS_SDKJoinChannelRes{" +
                "resCode=" + resCode +
                ",seqId=" + seqId +
                ",channelName=" + channelName +
                ",cookie=" + cookie +
                ",uid=" + uid +
                ",sid=" + sid +
                ",timestamp=" + timestamp +
                ",sidTimestamp=" + sidTimestamp +
                ",tokenRemainSeconds=" + tokenRemainSeconds +
                ",mediaProxyInfo=" + mediaProxyInfo +
                ",videoProxyInfo=" + videoProxyInfo +
                ",micVersion=" + micVersion +
                ",micUserNew=" + micUsers +
                ",flag=" + flag +
                ",appidStr=" + appIdStr +
                ",appId=" + appId +
                ",sidInfo=" + sidInfo +
                ",mapUscUid2Mic=" + uscUidToMic +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(resCode);
        out.putInt(seqId);
        MediaUtil.putString(out, channelName);
        MediaUtil.putBytes(out, cookie);
        out.putLong(uid);
        out.putLong(sid);
        out.putInt(timestamp);
        out.putInt(sidTimestamp);
        out.putInt(tokenRemainSeconds);
        MediaUtil.marshallList(out, mediaProxyInfo, IpInfo.class);
        MediaUtil.marshallList(out, videoProxyInfo, IpInfo.class);
        out.putLong(micVersion);
        MediaUtil.marshallMap(out, micUsers, MicOrderUserInfo.class);
        out.putInt(flag);
        MediaUtil.putString(out, appIdStr);
        out.putInt(appId);
        MediaUtil.putString(out, sidInfo);
        MediaUtil.marshallMap(out, uscUidToMic, String.class);
        out.putLong(createChannelTs);
        out.putLong(joinChannelTs);
        out.put(reserved3);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            resCode = in.getInt();
            seqId = in.getInt();
            channelName = MediaUtil.getString(in);
            cookie = MediaUtil.getBytes(in);
            uid = in.getLong();
            sid = in.getLong();
            timestamp = in.getInt();
            sidTimestamp = in.getInt();
            tokenRemainSeconds = in.getInt();
            MediaUtil.unmarshallList(in, mediaProxyInfo, IpInfo.class);
            MediaUtil.unmarshallList(in, videoProxyInfo, IpInfo.class);
            micVersion = in.getLong();
            MediaUtil.unmarshallMap(in, micUsers, Short.class, MicOrderUserInfo.class);
            flag = in.getInt();
            // A reply may end here; appIdStr, appId, sidInfo, the uid map and the trailing fields
            // then keep their prior values.
            if (!in.hasRemaining()) {
                return;
            }
            appIdStr = MediaUtil.getString(in);
            appId = in.getInt();
            // Second point where a shorter reply may stop, right after the app ids.
            if (!in.hasRemaining()) {
                return;
            }
            sidInfo = MediaUtil.getString(in);
            // Third stop point; past this, the uid map and the three trailing fields are all
            // expected.
            if (!in.hasRemaining()) {
                return;
            }
            MediaUtil.unmarshallMap(in, uscUidToMic, Long.class, String.class);

            // Each mic user's remark becomes the string mapped to its uid, or "" when there is
            // none; e.g. a user with uid 1001 and no entry for 1001 gets an empty remark.
            for (Map.Entry<Short, MicOrderUserInfo> entry : micUsers.entrySet()) {
                String uscMic = uscUidToMic.get(entry.getValue().uid);
                entry.getValue().remark = (uscMic != null) ? uscMic : "";
            }

            // These reads have no remaining check, so a reply ending right after the uid map
            // raises InvalidProtocolData, although the remarks have already been set.
            createChannelTs = in.getLong();
            joinChannelTs = in.getLong();
            reserved3 = in.get();
        } catch (BufferUnderflowException e) {
            Log.e("PCS_SDKJoinChannelRes", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    /**
     * Duplicate uids across keys collapse into one entry, and an empty micUsers gives an empty
     * set.
     */
    public Set<Long> getUids() {
        Set<Long> sets = new HashSet<>();
        for (Map.Entry<Short, MicOrderUserInfo> entry : micUsers.entrySet()) {
            sets.add(entry.getValue().uid);
        }
        return sets;
    }

    /**
     * Maps resCode 404 to -3, 2 to -5, 3 to -6, 510 to -7 and -1 to -1; any other value, e.g. 500,
     * yields -2.
     */
    public final int toErrorCode() {
        int resInvalidParam = 404;
        int resInvalidSend = 2;
        int resResetServer = 3;
        int resInvalidSid = 510;
        int resNetUnstable = -1;
        if (resCode == resInvalidParam) {
            return -3;
        } else if (resCode == resInvalidSend) {
            return -5;
        } else if (resCode == resResetServer) {
            return -6;
        } else if (resCode == resInvalidSid) {
            return -7;
        } else if (resCode == resNetUnstable) {
            return -1;
        } else {
            return -2;
        }
    }

    public static final int URI = 0x698F;
}
