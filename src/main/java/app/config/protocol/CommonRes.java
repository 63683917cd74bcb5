package app.config.protocol;

/**
 * A response of the LBS protocol, with the server's result code.
 */
public abstract class CommonRes implements ProtocolMessage {
    public int resCode;

    /**
     * The server answers 200 when the request succeeded.
     */
    public boolean isSuccess() {
        // Any other code counts as failure, including the 0 of an unset field.
        return resCode == 200;
    }
}
