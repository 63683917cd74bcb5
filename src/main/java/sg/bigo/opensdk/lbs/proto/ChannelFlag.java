/*
 * Four short flags, each a separate single bit; casting 0x8000 to short gives -32768.
 */
package sg.bigo.opensdk.lbs.proto;

public enum ChannelFlag {
    audience((short) 0x1000),
    owner((short) 0x2000),

    flag_audience_can_open_room((short) 0x8000),
    iOSAndroidFlag((short) 0x4000);

    public short value;

    ChannelFlag(short value) {
        this.value = value;
    }

    public short getValue() {
        return this.value;
    }

}
