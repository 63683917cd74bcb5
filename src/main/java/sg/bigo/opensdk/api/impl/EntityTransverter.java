/*
 * Converts SDK-facing structures into the forms the video and media engines take. A render layout
 * becomes an interactive user entry, and a list of IpInfo becomes engine IPInfo objects, with null
 * input giving null output in both cases.
 */
package sg.bigo.opensdk.api.impl;

import android.graphics.Rect;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.YYVideo;
import com.ralbevan.mobile.videosdk.YYVideoInterface;

import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.rtm.IpInfo;

public class EntityTransverter {
    public static YYVideoInterface.InteractiveUserInfo toInteractiveUserInfo(VideoRenderInfo videoRenderInfo) {
        if (videoRenderInfo == null) {
            return null;
        }
        YYVideoInterface.InteractiveUserInfo interactiveUserInfo = new YYVideoInterface.InteractiveUserInfo();
        interactiveUserInfo.uid = videoRenderInfo.uid;
        Rect clipBounds = videoRenderInfo.clipBounds;
        // Each clip edge is narrowed to short, so values outside -32768..32767 wrap around; a left
        // edge of 40000 becomes -25536.
        interactiveUserInfo.left = (short) clipBounds.left;
        interactiveUserInfo.top = (short) clipBounds.top;
        interactiveUserInfo.right = (short) clipBounds.right;
        interactiveUserInfo.bottom = (short) clipBounds.bottom;
        interactiveUserInfo.renderMode = YYVideo.RenderMode.valueOf(videoRenderInfo.renderMode);
        interactiveUserInfo.orientation = (short) videoRenderInfo.orientation;
        return interactiveUserInfo;
    }

    public static List<IPInfo> toIpInfoList(List<IpInfo> ipInfoList) {
        if (ipInfoList == null) {
            return null;
        }
        // One IPInfo is produced per input entry in the same order, so an empty input gives an
        // empty list.
        List<IPInfo> result = new ArrayList<>();
        for (IpInfo src : ipInfoList) {
            IPInfo tar = new IPInfo();
            tar.ip = src.ip;
            tar.tcpPorts = src.tcpPorts;
            tar.udpPorts = src.udpPorts;
            result.add(tar);
        }
        return result;
    }
}
