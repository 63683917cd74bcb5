package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.AudioStats;
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamErrCode;
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamState;
import com.ralbevan.mobile.mediasdk.LocalAudioStats;
import com.ralbevan.mobile.videosdk.LocalVideoStats;
import com.ralbevan.mobile.videosdk.VideoStats;

import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

public class IAVEngineCallback {

    /**
     * 错误回调，如鉴权失败等
     * @param code 错误码
     * */
    public void onError(int code) {}

    /**
     * 角色改变
     * */
    public void onClientRoleChanged(int oldRole, int newRole,  @Nullable ChannelMicUser user) {}

    /**
     * 用户加入通知
     * @param user 当前进入的用户
     * @param elapsed 进入房间的时刻
     * */
    public void onUserJoined(@NonNull ChannelMicUser user, int elapsed) {}

    /**
     * 用户下线通知
     * @param user 下线的用户
     * @param reason 客户端主动下线 = 0， 用户超时下线 = 1
     * */
    public void onUserOffline(@NonNull ChannelMicUser user, int reason) {}

    /**
     * 连接状态改变
     * @param connectionState 状态值
     * @param reason 原因
     * */
    public void onConnectionStateChanged(int connectionState, int reason) {}

    /** Token will expire callback
     * @param token Expired Token
     */
    public void onTokenPrivilegeWillExpire(String token) {}

    /**
     * Request Token*/
    public void onRequestToken() {}

    /** Phone embedded microphone enabled state **/
    public void onMicrophoneEnabled(boolean enabled){};

    /** Get audio source from mic
     * @param uids speaker uids
     * */
    public void onSpeakerChange(long[] uids) {}

    /**
     * Audio Record Start
     */
    public void onAudioRecordStart() {}

    /**
     * first peer audio package received
     * @param uid peer uid*/
    public void onFirstRemoteAudioPkgReceived(long uid) {}

    /**
     * first peer video package received
     * @param uid peer uid*/
    public void onFirstRemoteVideoPkgReceived(long uid) {}

    /**
     * first peer audio frame decoded
     * @param uid peer uid*/
    public void onFirstRemoteAudioDecoded(long uid, int elapsed) {}


    /**
     * first peer audio frame rendered
     * @param uid peer uid*/
    public void onFirstRemoteAudioFrame(long uid, int elapsed) {}

    /**
     * first peer video frame decoded
     * @param uid peer uid*/
    public void onFirstRemoteVideoDecoded(long uid, int elapsed) {}

    /**
     * first peer video frame rendered
     * @param uid peer uid*/
    public void onFirstRemoteVideoFrame(long uid, int height, int width, int elapsed) {}

    /**
     * peer user mute
     * @param uid peer uid*/
    public void onUserMuteAudio(long uid, boolean muted) {}

    /**
     * peer user mute
     * @param uid peer uid*/
    public void onUserMuteVideo(long uid, boolean muted) {}

    /**
     * RTMP streaming state changed
     * @param url RTMP URL address
     * @param state RTMP streaming state
     * @param errCode RTMP streaming error code
     */
    public void onRtmpStreamingStateChanged(String url, KMediaRtmpStreamState state, KMediaRtmpStreamErrCode errCode) {}

    /**
     * Local video state
     * @param state Local video state
     */
    public void onLocalVideoStateChanged(int state) {}

    /**
     * network type changed
     * @param networkType  0x00: Unknown
                           0x01: Mobile Network
                           0x02: WIFI Network
     */
    public void onNetworkTypeChanged(int networkType) {}

    /**
     *  1st audio packet send out, elapsed is ip_res + first audio packet in ms
     *  @param elapsed time elapsed(ms) since user called joinChannel successfully
     */
    public void onFirstLocalAudioPkgSend(int elapsed) {}

    /**
     *  1st video packet send out, elapsed is ip_res + first video packet in ms
     *  @param elapsed time elapsed(ms) since user called joinChannel successfully
     */
    public void onFirstLocalVideoPkgSend(int elapsed) {}

    /**
     * This callback notifies the kick off by moderator.
     *
     */
    public void onKicked() {}

    /**
     * From VS Report:
     * 0: client layer svr closed, disconnect with ci or datachannel, need to rejoin channel
     * 1: datachannel is closed, need to rejoin channel
     * 2: datachannel RPC error, need to rejoin channel
     * 3: token service disconnected with media server, please report the information of channel and your appId
     * 4: service disconnected by logic, disconnect codes is sent from dc
     * @param type report type.
     * @param data report data.
     */
    @Deprecated
    public void onReport(int type, Map<String, String> data) {}

    /**
     * This callback notifies the application of tcp request has been sent.
     *
     * @param code The code of the tcp request.
     * @param len The size of the request, contains the head and the body.
     */
    @Deprecated
    public void onProtoReq(int code, int len) {}

    /**
     * This callback notifies the application of tcp response has arrived.
     *
     * @param code The code of the tcp request.
     * @param response The result of the tcp request, true means success, false is failed.
     */
    @Deprecated
    public void onProtoRes(int code, boolean response) {}

    /**
     * Report the current state of the local mixed audio file.
     * @param state See the definition of ::AUDIO_MIXING_STATE_XXX.
     * @param err Error codes generated when the audio mixing file fails to play, see AUDIO_MIXING_ERROR_CODE_TYPE.
     */
    public void onAudioMixingStateChanged(int state, int err){}

    /**
     * Reports the playback state of a specific sound effect.
     * @param soundId ID of the specific sound effects.
     * @param state The playback state of the audio effects. for details, see #AUDIO_EFFECT_STATE_TYPE.
     * @param error Error codes. for details, see #AUDIO_EFFECT_ERROR_TYPE.
     */
    public void onAudioEffectStateChange(int soundId, int state, int error){}

    /**Audio Msg info**/
    public void onAudioVolumeIndication(long[] uids, int[] volumes, int[] vadFlags, String[] msgArr, int headerSize){}

    /**Active Speaker**/
    public void onActiveSpeaker(long uid){}

    /** Live transcoding updated callback
     */
    public void onTranscodingUpdated(){}

    /** Video captured callback
     * @param data Video data
     * @param datalen Video data length
     * @param datatype Video data type
     * @param stride Stride to fetch YUV data
     * @param rotation Video rotation angle
     * @param mirror Mirror flag, 0 is off, 1 is on
     */
    public void onCaptureVideoFrame(byte[] data, int datalen, int datatype,
                                    int stride, int rotation, int mirror, long timestamp){};


    /** Video sent statistics
     */
    public void onLocalVideoStats(LocalVideoStats videoStats){};

    /** Audio sent statistics
     */
    public void onLocalAudioStats(LocalAudioStats localAudioStats){};

    /**
     * Audio receiving statistics
     */
    public void onAudioRoomStats(AudioStats audioStats){};

    /** Video receiving statistics
     */
    public void onVideoRoomStats(VideoStats videoStats){};

    /**
     * 人脸检测个数回调
     * @param faceNum 人脸个数
     */
    public void onFaceNumGot(int faceNum){}
}
