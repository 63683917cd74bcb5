package session.stat;

/**
 * Reports are sent by casting this reporter to ReportSink.
 */
public interface StatReporter {
}
