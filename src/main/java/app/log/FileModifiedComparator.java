/*
 * Orders File objects by last-modified time, oldest first, for LogCleanupTask; Long.compare avoids
 * subtraction overflow.
 */
package app.log;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator {
    @Override
    public int compare(Object lhsObj, Object rhsObj) {
        File lhs = (File)lhsObj;
        File rhs = (File)rhsObj;
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
