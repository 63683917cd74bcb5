package app.config.platform.runtime.loader;

import android.os.Build;

/**
 * The system's own library loader, as {@link NativeLoader} uses it: load by name, load by path,
 * and the file names and ABIs that the device goes by.
 */
public class LoaderSource {

    public void loadLibrary(String libraryName) {
        System.loadLibrary(libraryName);
    }

    public void loadPath(String libraryPath) {
        System.load(libraryPath);
    }

    /**
     * "foo" gives "libfoo.so".
     */
    public String mapLibraryName(String libraryName) {
        return System.mapLibraryName(libraryName);
    }

    /**
     * "libfoo.so" gives "foo"; other names come back as they are.
     */
    public String unmapLibraryName(String mappedLibraryName) {
        if (mappedLibraryName.startsWith("lib") && mappedLibraryName.endsWith(".so")) {
            // "libfoo.so" has length 9, so substring(3, 6) gives "foo".
            return mappedLibraryName.substring(3, mappedLibraryName.length() - 3);
        }
        return mappedLibraryName;
    }

    /**
     * The ABIs the device runs, the preferred one first.
     */
    public String[] supportedAbis() {
        // A null or empty list falls back to the single CPU_ABI, so callers always get at least
        // one ABI.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[] {Build.CPU_ABI};
    }
}
