/*
 * Plain mutable holder of statistics such as receive bitrate, stuck counts and jitter length, with
 * no logic.
 */
package com.ralbevan.mobile.videosdk;

public class StatResult {
    public String bwListJson;
    public int decCapacity;
    public int jitterLen;
    public int id;
    public int netType;
    public int recvBitrate;
    public int stuckCount;
    public int stuckTime;
    public int curLevel;
    public int adaptiveCodeRateOpen;
}
