package sg.bigo.opensdk.rtm.rtmexchangekey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.protocol.marker.ProtocolMarker;

/**
 * Java face of the native key exchange of one TCP link: it builds the key request, reads the
 * server's answer and encrypts and decrypts the link's data. Where the native side gives no key
 * request, no key is exchanged: the link connects in plain form and data passes through unchanged.
 */
public class TcpNativeExchangeKeyImpl implements ProtocolMarker {

    /**
     * Set once a key request has gone out; until then data is not touched.
     */
    public boolean keyRequested = false;

    /**
     * Prepares the native key exchange; called once when the network client class loads.
     */
    public static native void x();

    /**
     * May return null or an empty array. createKeyRequest treats both as nothing to exchange.
     */
    public native byte[] getCryptKey();

    public native int readCryptKey(byte[] data);

    public native byte[] encrypt(byte[] data);

    public native byte[] decrypt(byte[] data);

    /**
     * The key request to send first on a new link, or null when there is nothing to exchange.
     */
    public ByteBuffer createKeyRequest() {
        byte[] request = getCryptKey();
        if (request == null || request.length == 0) {
            return null;
        }
        // Set only once a non-empty request exists. From then on, every buffer goes through the
        // native encrypt and decrypt.
        keyRequested = true;
        return wrap(request);
    }

    /**
     * The native result of reading the server's key answer: 0 accepted, 2 time stamp error, 3 key
     * generation failed, 4 demoted.
     */
    public int processKeyResponse(ByteBuffer buffer) {
        // The buffer's remaining bytes are handed over, and its position does not move.
        return readCryptKey(toBytes(buffer));
    }

    /**
     * The data to write; null when encryption fails.
     */
    public ByteBuffer encryptBuffer(ByteBuffer buffer) {
        if (!keyRequested) {
            // Before any key request, the same buffer object comes back unchanged.
            return buffer;
        }
        byte[] result = encrypt(toBytes(buffer));
        // A native null is passed on as null, so the caller has to treat it as a failed write.
        return result == null ? null : wrap(result);
    }

    /**
     * The data read; null when decryption fails.
     */
    public ByteBuffer decryptBuffer(ByteBuffer buffer) {
        if (!keyRequested) {
            return buffer;
        }
        byte[] result = decrypt(toBytes(buffer));
        // A native null is passed on as null, so the caller has to treat it as a failed read.
        return result == null ? null : wrap(result);
    }

    /**
     * The bytes between the buffer's position and limit; the buffer itself is left as it was.
     */
    public static byte[] toBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() shares the bytes but keeps its own position, so the caller's buffer is not
        // moved.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    public static ByteBuffer wrap(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Buffers are returned little-endian, the same order the protocol messages are written in.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }
}
