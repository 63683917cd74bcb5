/*
 * Holds process-wide static settings, including a library loader, that other classes assign and
 * read directly.
 */
package app.config2;

public class LibraryConfig {
    public interface LibraryLoader {
    }

    public static LibraryLoader libraryLoader = null;
    public static int defaultIndex = -1;
    public static int counter = 0;
    public static boolean enabled = false;
    public static int defaultMode = 1;
    public static int lib = 0;
    public static int key = 0;
}
