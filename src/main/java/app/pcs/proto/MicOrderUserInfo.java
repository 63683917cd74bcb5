/*
 * Packs one user's entry as a fixed 16-byte record: an 8-byte uid followed by two 4-byte ints,
 * timestamp and micFlag. It has no uri or sequence number of its own. remark is never written or
 * read.
 */
package app.pcs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import app.config.protocol.Marshallable;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

public class MicOrderUserInfo implements Marshallable {
    public long uid;
    public int timestamp;
    public int micFlag;
    // not serialized
    public String remark;

    @Override
    public int size() {
        return 16;
    }

    @Override
    public String toString() {
        return "MicOrderUserInfo{" +
            "uid=" + uid +
            ",timestamp=" + timestamp +
            ",micFlag=" + micFlag +
            "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer in) {
        in.putLong(uid);
        in.putInt(timestamp);
        in.putInt(micFlag);
        return in;
    }

    @Override
    public void unmarshall(ByteBuffer out) throws InvalidProtocolData {
        try {
            uid =  out.getLong();
            timestamp = out.getInt();
            micFlag = out.getInt();
        } catch (BufferUnderflowException e) {
            // The underflow is logged before it is wrapped and rethrown.
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
