package app.protocol;

import java.nio.ByteOrder;

/**
 * The byte order of the values the link writes itself. The SOCKS5 requests build their address
 * and port so that little-endian writes put them on the wire in network order.
 */
public class ByteOrders {
    /**
     * Changing this reverses every multi-byte value the link writes, including the SOCKS5 address
     * and port.
     */
    public static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;
}
