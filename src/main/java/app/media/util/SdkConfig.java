/*
 * Holds shared settings that callers must place in the public instance field before calling
 * getInstance, which otherwise throws IllegalStateException.
 */
package app.media.util;

public final class SdkConfig {

    public static SdkConfig instance;
    public boolean enableFlag = false;
    public int timeoutSeconds;
    public int mode;
    public boolean pending = false;
    public boolean initialized = false;
    public boolean active = false;
    /**
     * Whether AudioParams turns the low voice suppression on when it loads.
     */
    public boolean lowVoiceSuppression = false;

    public static SdkConfig getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("SdkConfig not initialized yet!");
    }

    public SdkConfig() {
        reset();
    }

    /**
     * Restores the defaults: enableFlag off, timeoutSeconds 10, mode 1, and neither pending nor
     * active. initialized and lowVoiceSuppression keep their values.
     */
    public final void reset() {
        enableFlag = false;
        timeoutSeconds = 10;
        mode = 1;
        pending = false;
        active = false;
    }
}
