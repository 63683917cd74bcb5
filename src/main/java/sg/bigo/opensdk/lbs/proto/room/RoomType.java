package sg.bigo.opensdk.lbs.proto.room;

/**
 * Wire value is the ordinal, so entries must never be reordered or inserted in the middle; add new
 * ones at the end.
 */
public enum RoomType {
    /**
     * legacy, unknown
     */
    COMMOM_ROOM,

    /**
     * access code style, entrance will be prompt to input an access code
     */
    ACCESSCODE_ROOM,

    /**
     * private room, only owner can invite other users to join this kind of room
     */
    PRIVATE_ROOM,

    /**
     * 1 vs 1 PK room
     */
    MIC_PK_ROOM,

    /**
     * multiple in the same time mic, and run designed mic style rather nearby mic style
     */
    MULTI_MIC_ROOM,

    /**
     * multiple in the same time mic, and run nearby mic style
     */
    CONTENTION_MIC_ROOM;

    /**
     * COMMOM_ROOM is 0 and CONTENTION_MIC_ROOM is 5.
     */
    public int val() {
        return this.ordinal();
    }
}
