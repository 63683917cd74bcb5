package app.log2;

import java.util.regex.Pattern;

/**
 * Compiles a whitespace pattern and calls myPid, but keeps neither result.
 */
public class ProcessInfo {
    static {
        // the compiled pattern is not kept
        Pattern.compile("\\s+");
    }

    public ProcessInfo() {
        android.os.Process.myPid();
    }
}
