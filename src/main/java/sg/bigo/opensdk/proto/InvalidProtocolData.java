package sg.bigo.opensdk.proto;

/**
 * Thrown when a message can't be read from its bytes.
 */
public class InvalidProtocolData extends Exception {
    /**
     * Checked, so every method that throws it has to declare it.
     */
    public InvalidProtocolData(String message) {
        super(message);
    }

    public InvalidProtocolData(Throwable cause) {
        super(cause);
    }
}
