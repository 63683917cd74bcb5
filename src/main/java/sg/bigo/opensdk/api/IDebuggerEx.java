package sg.bigo.opensdk.api;

/**
 * Adds an internal hook for log reinitialization.
 */
public interface IDebuggerEx extends IDebugger {

    /**
     * Reinitialize tobLogger if necessary
     */
    void reInitTobLogIfNeed();

}
