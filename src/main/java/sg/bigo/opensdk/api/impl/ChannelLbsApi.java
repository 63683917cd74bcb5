/*
 * Builds channel requests from the shared IAVContext and sends them through its LBS link, which
 * must be a ConnectionManager, handing each response to the caller's CommonLbsCallback with the
 * operation's elapsed time. joinChannel chooses the role flag, fills per-channel configs and, on
 * success, caches the channel name to sid mapping. getSidByChannelName answers from that cache
 * before asking the server, and setChannelPriorityUserList first resolves a sid that way and then
 * sends the user list. preConnectLbs opens the link early, and the publish-URL methods share one
 * request builder that reads the current media SDK state.
 */
package sg.bigo.opensdk.api.impl;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelLbsApi;
import sg.bigo.opensdk.api.impl.callback.CommonLbsCallback;
import sg.bigo.opensdk.lbs.proto.ChannelFlag;
import sg.bigo.opensdk.lbs.proto.room.RoomType;
import sg.bigo.opensdk.lbs.proto.room.SdkType;
import sg.bigo.opensdk.utils.Log;

import app.pcs.proto.GetSidByChannelNameReq;
import app.pcs.proto.GetSidByChannelNameRes;
import app.pcs.proto.ReGetMediaServer;
import app.pcs.proto.ReGetMediaServerRes;
import app.pcs.proto.SdkJoinChannel;
import app.pcs.proto.SdkJoinChannelRes;
import app.pcs.proto.SetRoomPriUserListReq;
import app.pcs.proto.SetRoomPriUserListRes;
import app.rtc.publish.SetPublishStreamUrl;
import app.rtc.publish.SetPublishStreamUrlRes;
import app.rtc.lbs.BaseLbsOperation;
import app.rtc.lbs.ConnectionManager;
import app.rtc.lbs.LbsCallback;
import app.net.lbs.link.LbsImpl;
import app.log.XlogFacade;
import app.audio2.MediaUtil;

/**
 * 提供channel相关lbs接口的实现
 */
public class ChannelLbsApi implements IChannelLbsApi {
    public static final String TAG = Constants.getLogTag(ChannelLbsApi.class);

    /**
     * Taken from the context at construction and cast to ConnectionManager on every send, so any
     * other LbsCallback type fails with ClassCastException.
     */
    @NonNull
    public final LbsCallback mILbs;
    public final IAVContext mAvContext;

    // 缓存房间sid, 通过频道名字获取sid
    public final Map<String, Long> mChannelSids = new HashMap<>();

    public ChannelLbsApi(IAVContext avContext) {
        mAvContext = avContext;
        mILbs = mAvContext.getLbs();
    }

    @Override
    public void joinChannel(String token, long key, String channelName, boolean silence,
                            @NonNull final CommonLbsCallback<SdkJoinChannelRes> callback) {
        SdkJoinChannel joinChannelReq = new SdkJoinChannel();
        joinChannelReq.uid = key;
        joinChannelReq.sdkVersion = 5055;
        joinChannelReq.token = token;
        joinChannelReq.appId = mAvContext.getDeveloperInfo().getAppIdStr();
        // A zero local uid marks the first join, which is sent with audience flags just like a
        // silent join; only later non-silent joins claim owner.
        boolean firstJoin = mAvContext.getMediaSdkState().startTimeMs == 0;
        short flag;

        // Silent and first joins get the same audience flags; the casts are needed because | on
        // these values yields an int that must narrow back to short.
        if (silence) {
            flag = (short) (ChannelFlag.audience.getValue() | ChannelFlag.flag_audience_can_open_room.getValue());
        } else if (firstJoin) {
            flag = (short) (ChannelFlag.audience.getValue() | ChannelFlag.flag_audience_can_open_room.getValue());
        } else {
            flag = ChannelFlag.owner.getValue();
        }

        // Compound |= narrows implicitly, so the platform bit is added to whichever role flag was
        // picked.
        flag |= ChannelFlag.iOSAndroidFlag.getValue();
        joinChannelReq.flag = flag;
        joinChannelReq.deviceId = MediaUtil.getDeviceFingerprint();
        joinChannelReq.channelName = channelName;
        joinChannelReq.countryCode = mAvContext.getClientConfig().getCountryCode();
        // start添加透传信息
        joinChannelReq.roomType = RoomType.COMMOM_ROOM.val();

        // Key 1 carries the app's channel country code only when one is configured, while key 2
        // always carries the SDK type as a decimal string; the separate countryCode field above
        // comes from the client config, not the app config.
        String countryCode = mAvContext.getClientConfig().getAppConfig().mChannelCountryCode;
        if (!TextUtils.isEmpty(countryCode)) {
            joinChannelReq.channelConfigs.put(1, countryCode);
        } else {
            Log.w(TAG, "you are not set local country code, so joinChannel not take this key");
        }

        joinChannelReq.channelConfigs.put(2, SdkType.AV_SDK.val() + "");
        // end

        XlogFacade.info(TAG, "joinChannel: " + joinChannelReq.toString());

        ((ConnectionManager) mILbs).sendRequest(joinChannelReq, new BaseLbsOperation<SdkJoinChannelRes>() {
            @Override
            public void onRes(SdkJoinChannelRes res) {
                XlogFacade.info(TAG, "joinChannel result: " + res.toString());
                XlogFacade.info(TAG, "joinChannel ms:" + MediaUtil.joinIps(res.mediaProxyInfo) + " vs:"+ MediaUtil.joinIps(res.videoProxyInfo));
                // 若后台给的过期时间太小，设置为最小30s; a refused join keeps its value, so no time
                // left still reads as an expired token
                if (res.isSuccess() && res.tokenRemainSeconds <= 30) {
                    res.tokenRemainSeconds = 31;
                }
                // Only successful joins feed the cache, keyed by the name echoed in the response
                // rather than the channelName argument.
                if (res.isSuccess()) {
                    mChannelSids.put(res.channelName, res.sid);
                }

                // The callback runs for success and failure alike; callers tell them apart through
                // the response.
                callback.onRes(res, getElapsedTime());
            }
        });
    }

    @Override
    public void regetMediaServer(long sid, long key, @NonNull final CommonLbsCallback<ReGetMediaServerRes> callback) {
        ReGetMediaServer req = new ReGetMediaServer();
        req.uid = key;
        req.sid = sid;
        req.appIdStr = mAvContext.getDeveloperInfo().getAppIdStr();
        req.flag = 3;

        XlogFacade.info(TAG, "regetMediaServer: " + req.toString());

        ((ConnectionManager) mILbs).sendRequest(req, new BaseLbsOperation<ReGetMediaServerRes>() {

            @Override
            public void onRes(ReGetMediaServerRes res) {
                Log.i(TAG, "regetMediaServer result: " + res.toString());
                Log.i(TAG, "regetMediaServer ms:" + MediaUtil.joinIps(res.mediaProxyInfo) + " vs:" + MediaUtil.joinIps(res.videoProxyInfo));
                // Media server results are only logged and passed on; nothing is cached.
                callback.onRes(res, getElapsedTime());
            }
        });
    }

    @Override
    public void setChannelPriorityUserList(String token, final String channelName, final long uid,
                                           final List<Long> uids, @NonNull final CommonLbsCallback<SetRoomPriUserListRes> callback) {
        // Two requests in sequence: the sid lookup must succeed before the user list is sent, and
        // on success the final callback carries only the second request's elapsed time.
        getSidByChannelName(token, channelName, uid, new CommonLbsCallback<GetSidByChannelNameRes>() {
            @Override
            public void onRes(GetSidByChannelNameRes data, long elapsedTime) {
                if (data.isSuccess()) {
                    doSetChannelPriorityUserList(channelName, data.sid, uid, uids, callback);
                } else {
                    // A failed lookup ends the chain with a SetRoomPriUserListRes holding the
                    // lookup's resCode and elapsed time, so the caller gets one callback either
                    // way.
                    callback.onRes(new SetRoomPriUserListRes(data.resCode), elapsedTime);
                }
            }
        });
    }

    @Override
    public void getSidByChannelName(String token, final String channelName, final long key,
                                    final CommonLbsCallback<GetSidByChannelNameRes> callback) {
        // A cached sid answers synchronously, before this method returns, with code 200 and
        // elapsed time 0; callers must allow for the callback arriving on either path.
        Long cache = mChannelSids.get(channelName);

        if (cache != null) {
            callback.onRes(new GetSidByChannelNameRes(200, cache), 0);
        } else {
            // A cache miss asks the server and its answer is not stored, so repeated lookups for a
            // channel that joinChannel has not cached each send a new request.
            GetSidByChannelNameReq req = new GetSidByChannelNameReq();
            req.token = token;
            req.channelName = channelName;
            req.uid = key;
            req.appId = mAvContext.getDeveloperInfo().getAppIdStr();
            req.deviceId = MediaUtil.getDeviceFingerprint();

            XlogFacade.info(TAG, "getSidByChannelName: " + req.toString());

            ((ConnectionManager) mILbs).sendRequest(req, new BaseLbsOperation<GetSidByChannelNameRes>() {
                @Override
                public void onRes(GetSidByChannelNameRes res) {
                    XlogFacade.info(TAG, "getSidByChannelName result: " + res.toString());
                    callback.onRes(res, getElapsedTime());
                }
            });
        }
    }

    private void doSetChannelPriorityUserList(String channelName, long sid, long key, List<Long> userSet,
                               @NonNull final CommonLbsCallback<SetRoomPriUserListRes> callback) {
        SetRoomPriUserListReq req = new SetRoomPriUserListReq();
        req.channelName = channelName;
        req.sid = sid;
        req.uid = key;
        // Copies the list's elements into the request, so later changes to the caller's list do
        // not reach it.
        req.uidList.addAll(userSet);
        req.appId = mAvContext.getDeveloperInfo().getAppIdStr();

        XlogFacade.info(TAG, "setChannelPriorityUserList: " + req.toString());

        ((ConnectionManager) mILbs).sendRequest(req, new BaseLbsOperation<SetRoomPriUserListRes>() {
            @Override
            public void onRes(SetRoomPriUserListRes res) {
                XlogFacade.info(TAG, "setChannelPriorityUserList result: " + res.toString());
                callback.onRes(res, getElapsedTime());
            }
        });
    }

    /**
     * Opens a new link only when none is ready, so repeat calls don't stack links.
     */
    @Override
    public void preConnectLbs() {
        // Two casts reach the LbsImpl behind the ConnectionManager; either one failing throws
        // ClassCastException.
        LbsImpl lbsClient = (LbsImpl) ((ConnectionManager) mILbs).protoClient;
        // connect ahead of time only when no link is up yet
        if (!lbsClient.manager.isReady()) {
            lbsClient.manager.connect("preConnectLbs");
        }
    }

    @Override
    public void addPublishStreamUrl(String pushUrl, final CommonLbsCallback<SetPublishStreamUrlRes> callback) {
        // Type and url are the only fields that differ between adding and removing a URL.
        SetPublishStreamUrl req = getCommSetPublishStreamUrl();
        // 1: add the push url
        req.type = 1;
        req.url = pushUrl;

        XlogFacade.info(TAG, "addPublishStreamUrl req " + req);

        ((ConnectionManager) mILbs).sendRequest(req, new BaseLbsOperation<SetPublishStreamUrlRes>() {
            @Override
            public void onRes(SetPublishStreamUrlRes res) {
                XlogFacade.info(TAG, "addPublishStreamUrl res " + res);
                callback.onRes(res, getElapsedTime());
            }
        });

    }

    @Override
    public void removePublishStreamUrl(String pushUrl, final CommonLbsCallback<SetPublishStreamUrlRes> callback) {
        SetPublishStreamUrl req = getCommSetPublishStreamUrl();
        // 2: remove the push url
        req.type = 2;
        req.url = pushUrl;

        XlogFacade.info(TAG, "addPublishStreamUrl req " + req);

        ((ConnectionManager) mILbs).sendRequest(req, new BaseLbsOperation<SetPublishStreamUrlRes>() {
            @Override
            public void onRes(SetPublishStreamUrlRes res) {
                XlogFacade.info(TAG, "addPublishStreamUrl res " + res);
                callback.onRes(res, getElapsedTime());
            }
        });
    }

    /**
     * Fills the fields shared by add and remove, reading each value from getMediaSdkState() at
     * call time; the caller sets type and url afterwards.
     */
    private SetPublishStreamUrl getCommSetPublishStreamUrl() {
        SetPublishStreamUrl req = new SetPublishStreamUrl();
        req.appId = mAvContext.getDeveloperInfo().getAppIdStr();
        req.sid = mAvContext.getMediaSdkState().uid;
        req.uid = mAvContext.getMediaSdkState().startTimeMs;
        req.channelName = mAvContext.getMediaSdkState().token;
        req.token = mAvContext.getMediaSdkState().extra;
        req.joinChannelTs = mAvContext.getMediaSdkState().role;
        req.certType = SdkType.AV_SDK.val();
        return req;
    }

}
