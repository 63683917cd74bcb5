/*
 * Numbers SDK kinds 1 to 6; val() narrows to a byte, which keeps all six unchanged.
 */
package sg.bigo.opensdk.lbs.proto.room;

public enum SdkType {
    LIVE_CDN(1),
    AV_SDK(2),
    SMS(3),
    VOICE_ROOM_SDK(4),
    RTC(5),
    RTM(6),
    ;

    public final int value;

    SdkType(int iValue) {
        value = iValue;
    }

    public byte val(){
        return (byte)value;
    }
}
