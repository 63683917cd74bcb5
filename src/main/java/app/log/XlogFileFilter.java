/*
 * Accepts any name ending in "xlog", with or without a preceding dot.
 */
package app.log;

import java.io.File;
import java.io.FilenameFilter;

public final class XlogFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File file, String name) {
        return name.endsWith("xlog");
    }
}
