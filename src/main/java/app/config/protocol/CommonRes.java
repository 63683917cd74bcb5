package app.config.protocol;

/**
 * A response of the LBS protocol, with the server's result code.
 */
public abstract class CommonRes implements ProtocolMessage {
    public int resCode;
}
