package session.stat;

import java.util.HashMap;

/**
 * Receives the connection and proto statistics reports; type "1" is a session report, "2" a
 * proto report.
 */
public interface StatReporter {
    void report(String type, HashMap<String, String> stat);
}
