package sg.bigo.opensdk.rtm.rtmexchangekey;

/**
 * Java face of the native signing: encrypts and decrypts the SDK's stored data. A null result
 * means the native side could not do it.
 */
public class SignUtil {

    public static native byte[] encrypt(byte[] data, byte[] key);

    public static native byte[] decrypt(byte[] data, byte[] key);

    /**
     * Switches the native side to its test keys.
     */
    public static native void setTestEnv(boolean testEnv);
}
