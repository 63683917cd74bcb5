package app.config.protocol;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;

/**
 * A value that writes itself to, and reads itself from, a little-endian buffer.
 */
public interface Marshallable {
    ByteBuffer marshall(ByteBuffer out);

    /**
     * The number of bytes that marshall writes.
     */
    int size();

    void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
