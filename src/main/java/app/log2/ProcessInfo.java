package app.log2;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.util.regex.Pattern;

/**
 * Compiles a whitespace pattern and calls myPid, but keeps neither result. getProcessName tells
 * this process's name.
 */
public class ProcessInfo {
    static {
        // the compiled pattern is not kept
        Pattern.compile("\\s+");
    }

    public ProcessInfo() {
        android.os.Process.myPid();
    }

    /**
     * The name of this process, such as "pkg" or "pkg:remote"; an empty string if it cannot be
     * told.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        // /proc/self/cmdline holds the name, ended by a NUL byte
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[256];
            int len = in.read(buffer);
            int end = 0;
            while (end < len && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end).trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
