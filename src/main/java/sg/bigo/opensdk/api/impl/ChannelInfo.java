/*
 * Plain holder for one channel's name, uid, sid, useTime and set of mic users, filled once by its
 * constructor.
 */
package sg.bigo.opensdk.api.impl;

import java.util.Set;

import sg.bigo.opensdk.api.struct.DataClass;

/**
 * 保存一个房间的信息
 */
@DataClass
public class ChannelInfo {
    public String channelName;
    public long uid;
    public long sid;
    public int useTime;
    public Set<Long> micUsers;

    public ChannelInfo(String channelName, long uid, long sid, int useTime, Set<Long> micUsers) {
        this.channelName = channelName;
        this.uid = uid;
        this.sid = sid;
        this.useTime = useTime;
        // Stores the given set itself, not a copy.
        this.micUsers = micUsers;
    }
}
