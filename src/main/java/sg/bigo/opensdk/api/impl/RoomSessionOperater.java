/*
 * Sends room-management requests for the room the local user is in: switching between private and
 * public, editing the white and black lists, and kicking users. initRoom stores the uid, session
 * id and channel name that every request carries, and leaveRoom clears them, so operations only go
 * out between those two calls. Each operation first passes checkInRoom, which fails the callback
 * with -4 while the session id is not positive. It then builds a protocol request, sends it
 * through the connection manager, and hands the response to processRes, which calls onSuccess or
 * onFailed with the server's result code.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IRoomSessionOperater;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.utils.Log;

import app.config.protocol.CommonRes;
import app.pcs.proto.room.SetPublicRoom;
import app.pcs.proto.room.SetPublicRoomRes;
import app.pcs.proto.room.SetPrivateRoomRes;
import app.pcs.proto.room.SetPrivateRoom;
import app.pcs.proto.room.UpdateRoomBlackListRes;
import app.pcs.proto.room.UpdateRoomBlackList;
import app.pcs.proto.room.KickUserRes;
import app.pcs.proto.room.KickUser;
import app.rtc.lbs.ConnectionManager;
import app.rtc.lbs.LbsCallback;
import app.rtc.lbs.BaseLbsOperation;

public class RoomSessionOperater implements IRoomSessionOperater {

    public static final String TAG = Constants.getLogTag(RoomSessionOperater.class);
    /**
     * Taken once from the context in the constructor; every send casts it to ConnectionManager, so
     * the context must supply that type or the cast throws ClassCastException.
     */
    public LbsCallback     mILbs;
    public IAVContext      mAVContext;
    public long            mUid;//用户的uid
    public long            mSid;//语音的id
    public String          mChannelName;//语音的名字
    /**
     * Set by initRoom and switchRole and reset to -1 by leaveRoom; in this class it only appears
     * in a log line.
     */
    public int             mRole;//用户在该语音的状态

    public RoomSessionOperater(IAVContext avContext) {
        mAVContext = avContext;
        mILbs = mAVContext.getLbs();
    }

    /**
     * 操作的前提是在语音的房间内
     *
     * @return 是否在房间内
     */
    private boolean checkInRoom(RoomOperateCallback callback) {
        // The session id is read under the instance lock, the same lock initRoom and leaveRoom
        // write under, while the callback runs after the lock is released. For example, after
        // leaveRoom sets mSid to 0 the caller gets onFailed(-4) and false, and must not send.
        boolean isLegal = true;

        synchronized (this) {
            if (mSid <= 0) {
                isLegal = false;
                Log.e(TAG, "isLegal mSid " + mSid + " mRole " + mRole);
            }
        }

        if (!isLegal) {
            callback.onFailed(-4);
        }
        return isLegal;
    }

    /**
     * 处理返回
     *
     * @param res 返回对象
     */
    private void processRes(CommonRes res, RoomOperateCallback callback) {
        // Runs when the server answers, so the channel name and sid in the log are read at
        // response time and may belong to a later room. A successful result maps to onSuccess; any
        // other result passes its resCode to onFailed unchanged.
        Log.i(TAG, "Res " + mChannelName + " " + mSid + " processRes: " + res.toString());
        if (res.isSuccess()) {
            callback.onSuccess();
        } else {
            callback.onFailed(res.resCode);
        }
    }

    /**
     * @param ver               token版本号
     * @param token             token
     * @param isAppend          是否是追加类型的操作
     * @param addWhiteListUids  需要添加到白名单的uids
     * @param delWhiteListUids  删除白名单的uids
     */
    private SetPrivateRoom generatesetPrivateRoomReq(int ver, final String token, boolean isAppend, final Set<Long> addWhiteListUids, final Set<Long> delWhiteListUids) {
        // The two uid sets are stored in the request as given, not copied, so the caller's sets
        // travel with the request.
        SetPrivateRoom req = new SetPrivateRoom();
        req.sid = mSid;
        req.uid = mUid;
        req.accessTokenVer = ver;
        req.accessToken = token;
        // The server reads isAppendFlag as 1 for an incremental white list change and 0 for a full
        // replacement, as sent by switchToPrivateRoom.
        req.isAppendFlag = isAppend ? 1 : 0;
        req.addWhiteUidList = addWhiteListUids;
        req.delWhiteUidList = delWhiteListUids;
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "Req " + mChannelName + " " + mSid + "generatesetPrivateRoomReq: " + req.toString());
        return req;
    }

    /**
     *
     * @param ver     token版本号
     * @param token   token
     * @param blockAll    是否是全部踢下线
     * @param blockTime   踢人后，禁止进入的时间
     * @param blockUidList    将要被禁止的用户id数组
     */
    private KickUser generateKickUserReq(final int ver, final String token, boolean blockAll, final int blockTime, final Set<Long> blockUidList) {
        // Unlike the private-room builder, the uid set is copied element by element into the
        // request's kickUids, and kickAll is encoded as 1 or 0.
        KickUser req = new KickUser();
        req.owner = mUid;
        req.sid = mSid;
        req.blockTime = blockTime;
        req.kickAll = blockAll ? 1 : 0;
        req.tokenVer = ver;
        req.token = token;
        req.kickUids.addAll(blockUidList);
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "Req " + mChannelName + " " + mSid + " generateKickUserReq: " + req.toString());
        return req;
    }

    @Override
    public synchronized void initRoom(int role, long uid, final long sid, final String channelName) {
        Log.i(TAG, "initRoom " + " role = [" + role + "] uid = [" + uid + "] sid = [" + sid + "] channelName = [" + channelName + "] ");
        mRole = role;
        mUid = uid;
        mSid = sid;
        mChannelName = channelName;
    }

    @Override
    public synchronized void switchRole(int role) {
        // Only records the role; no request is sent.
        Log.i(TAG, "switchRole " + " role = [" + role + "] ");
        mRole = role;
    }

    @Override
    public synchronized void leaveRoom() {
        // Zeroing the sid makes checkInRoom reject every later operation until initRoom runs
        // again.
        Log.i(TAG, "leaveRoom");
        mRole = -1;
        mUid = 0L;
        mSid = 0L;
        mChannelName = "";
    }

    @Override
    public void switchToPrivateRoom(int ver, final String token, final Set<Long> addWhiteListUids, final RoomOperateCallback callback) {
        // 检查白名单是否为空
        if (!checkInRoom(callback)) {
            return;
        }
        // Rejected with -8 before anything is sent, so a full switch to private never goes out
        // with an empty white list.
        if (addWhiteListUids.isEmpty()) {
            callback.onFailed(-8);
            return;
        }
        // A full replacement (isAppend false) with an empty delete set, so the given uids make up
        // the whole white list in the request.
        SetPrivateRoom req = generatesetPrivateRoomReq(ver, token, false, addWhiteListUids, new HashSet<Long>());
        Log.i(TAG, "Req " + mChannelName + " " + mSid + " switchToPrivateRoom: " + req.toString());
        ((ConnectionManager)mILbs).sendRequest(req, new BaseLbsOperation<SetPrivateRoomRes>() {
            @Override
            public void onRes(SetPrivateRoomRes res) {
                // Runs when the response arrives; the captured callback receives the outcome
                // through processRes.
                processRes(res, callback);
            }
        });
    }

    @Override
    public void updateWhiteUids(int ver, final String token, final Set<Long> addWhiteList, final Set<Long> delWhiteList, final RoomOperateCallback callback) {
        if (!checkInRoom(callback)) {
            return;
        }
        // Only the delete set is checked: an empty add set is accepted here, unlike in
        // switchToPrivateRoom.
        if (delWhiteList.contains(mUid)) {
            // 不能删除自己
            callback.onFailed(-9);
            return;
        }
        // Sent as an incremental change (isAppend true) carrying both sets.
        SetPrivateRoom req = generatesetPrivateRoomReq(ver, token, true, addWhiteList, delWhiteList);
        Log.i(TAG, "Req " + mChannelName + " " + mSid + " updateWhiteList: " + req.toString());
        ((ConnectionManager)mILbs).sendRequest(req, new BaseLbsOperation<SetPrivateRoomRes>() {
            @Override
            public void onRes(SetPrivateRoomRes res) {
                processRes(res, callback);
            }
        });
    }

    @Override
    public void switchToPublicRoom(Set<Long> blockUidList, int blockTime, Set<Long> blackUidList, final RoomOperateCallback callback) {
        if (!checkInRoom(callback)) {
            return;
        }
        // No token or token version goes into this request, and neither set is checked for
        // emptiness; both are stored by reference.
        SetPublicRoom req = new SetPublicRoom();
        req.sid = mSid;
        req.uid = mUid;
        req.blockTime = blockTime;
        req.blockUidList = blockUidList;
        req.blackUidList = blackUidList;
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "Req " + mChannelName + " " + mSid + " switchToPublicRoom: " + req.toString());
        ((ConnectionManager)mILbs).sendRequest(req, new BaseLbsOperation<SetPublicRoomRes>() {

            @Override
            public void onRes(SetPublicRoomRes res) {
                processRes(res, callback);
            }
        });
    }

    @Override
    public void updateBlackList(int ver, final String token, final Set<Long> addBlackListUids, final Set<Long> delBlackListUids, final RoomOperateCallback callback) {
        if (!checkInRoom(callback)) {
            return;
        }
        UpdateRoomBlackList req = new UpdateRoomBlackList();
        req.owner = mUid;
        req.sid = mSid;
        req.tokenVer = ver;
        req.token = token;
        // Both sets are copied into the request's own lists, as in the kick request.
        req.addBlackList.addAll(addBlackListUids);
        req.delBlackList.addAll(delBlackListUids);
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "Req " + mChannelName + " " + mSid + " updateBlackList: " + req.toString());
        ((ConnectionManager)mILbs).sendRequest(req, new BaseLbsOperation<UpdateRoomBlackListRes>() {
            @Override
            public void onRes(UpdateRoomBlackListRes res) {
                processRes(res, callback);
            }
        });
    }

    @Override
    public void kickUser(int ver, final String token, final Set<Long> blockUidList, int blockTime, final RoomOperateCallback callback) {
        if (!checkInRoom(callback)) {
            return;
        }
        // Kicks only the listed uids (kickAll 0); an empty set is not rejected here, and the only
        // request log is the one written by the builder.
        KickUser req = generateKickUserReq(ver, token, false, blockTime, blockUidList);
        ((ConnectionManager)mILbs).sendRequest(req, new BaseLbsOperation<KickUserRes>() {
            @Override
            public void onRes(KickUserRes res) {
                processRes(res, callback);
            }
        });
    }

    @Override
    public void kickAll(int ver, final String token, int blockTime, final RoomOperateCallback callback) {
        if (!checkInRoom(callback)) {
            return;
        }
        // Kicking everyone sends an empty uid set together with kickAll = 1.
        KickUser req = generateKickUserReq(ver, token, true, blockTime, new HashSet<Long>());
        ((ConnectionManager)mILbs).sendRequest(req, new BaseLbsOperation<KickUserRes>() {
            @Override
            public void onRes(KickUserRes res) {
                processRes(res, callback);
            }
        });
    }
}
