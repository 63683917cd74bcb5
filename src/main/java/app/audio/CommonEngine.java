/*
 * Declares the calls shared by the audio and video engines: client role, remote media state,
 * server IP lists, channel join and leave, pause and resume, pushing audio frames, teardown and a
 * service-switch listener. isInBackground is the only member with a body, and it reports false
 * unless an implementation overrides it.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.util.List;

import app.rtc.lbs.ChannelInfo2;
import app.rtc.lbs.ChannelJoinInfo;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.rtm.IpInfo;

public interface CommonEngine {
    void setClientRole(int clientRole);
    void setRemoteMediaState(long uid, boolean enabled, int type);
    void setRemoteStreamType(long uid, int streamIdx);
    void setServerIpList(long uid, List<IpInfo> ips);
    void setPlayoutMode(int mode);
    void setPublishMode(int mode);
    default boolean isInBackground() { return false;}
    boolean joinChannel(ChannelJoinInfo channelJoinInfo);
    void setMediaSideCallback(BigoMediaSideCallback callback);
    void pause();
    void resume();
    void setChannelInfo(ChannelInfo2 channelInfo2);
    void pushAudioFrame(ByteBuffer audioFrameData);
    void destroy();
    void setSwitchListener(SwitchCallback listener);
    void leaveChannel();
    boolean isConnected();
}
