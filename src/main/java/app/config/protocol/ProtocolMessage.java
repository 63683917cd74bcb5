package app.config.protocol;

/**
 * A message of the LBS protocol: its uri and sequence number go with it on the link.
 */
public interface ProtocolMessage extends Marshallable {
    int uri();

    int seq();

    /**
     * The seq travels with the message, and the sender assigns it through this method.
     */
    void setSeq(int seq);
}
