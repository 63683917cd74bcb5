/*
 * Plain mutable record of one frame: timing, type, bitrate, payload bytes with size, dimensions,
 * key-frame and rotation markers, and optional parameter-set arrays, all defaulting to zero or
 * null.
 */
package media.frame;

public class FrameData {
    public long timestamp = 0;
    public long duration = 0;
    public int frameType = 0;
    public long bitrate = 0;
    public byte[] payload = null;
    public long size = 0;
    public long baseTime = 0;
    public int width = 0;
    public byte keyFrame = 0;
    public int height = 0;
    public byte rotation = 0;
    public byte[] extraData = null;
    public byte[] sps = null;
    public byte[] pps = null;
    public byte[] vps = null;
}
