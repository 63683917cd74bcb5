package sg.bigo.opensdk.api;

import java.util.Map;

import sg.bigo.opensdk.utils.Log;

/**
 * Debugging and logging hooks for the engine.
 */
public interface IDebugger {

    /**
     * Enable debug mode
     */
    void enableDebug(boolean enable);

    /**
     * Set log
     */
    void setLogger(Log.ILog log);

    /**
     * Get logger
     * @return log
     */
    Log.ILog getLoger();

    /**
     * get the engine debug info string
     *
     * @return debug info.
     */
    String printDebugInfo();

    /**
     * Structured form of the text returned by printDebugInfo.
     */
    Map<String, Object> getDebugInfo();

    /**
     * Gives access to developer mock helpers, such as fetching a token from a custom server.
     */
    IDeveloperMock getDeveloperMock();
}
