/*
 * Channel requests to the LBS layer: joining, fetching a media server again, setting a priority
 * user list, resolving a sid from a channel name, and adding or removing publish stream urls. Each
 * result arrives later through a CommonLbsCallback typed to its response class, not as a return
 * value. preConnectLbs is the only method with neither a callback nor arguments.
 */
package sg.bigo.opensdk.api;

import java.util.List;

import app.pcs.proto.GetSidByChannelNameRes;
import app.pcs.proto.ReGetMediaServerRes;
import app.pcs.proto.SdkJoinChannelRes;
import app.pcs.proto.SetRoomPriUserListRes;
import app.rtc.publish.SetPublishStreamUrlRes;
import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.impl.callback.CommonLbsCallback;

public interface IChannelLbsApi {

    void joinChannel(String name, long uid, String token, boolean squareCall,
                     @NonNull CommonLbsCallback<SdkJoinChannelRes> callback);

    void regetMediaServer(long roomId, long uid, @NonNull CommonLbsCallback<ReGetMediaServerRes> callback);

    void setChannelPriorityUserList(String name, String token, long puid, @NonNull List<Long> list, CommonLbsCallback<SetRoomPriUserListRes> callback);

    void getSidByChannelName(String name, String token, long uid, @NonNull CommonLbsCallback<GetSidByChannelNameRes> callback);

    void preConnectLbs();

    void addPublishStreamUrl(String channelName, @NonNull CommonLbsCallback<SetPublishStreamUrlRes> callback);

    void removePublishStreamUrl(String url, @NonNull CommonLbsCallback<SetPublishStreamUrlRes> callback);

}
