package app.config.platform.runtime.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import app.elf.ElfReader;

/**
 * Loads a native library by name through the system ({@link LoaderSource}); when the system
 * cannot find it, or when {@link #force} is set, the library is copied out of the APK
 * ({@link FallbackLoader}) and loaded from that copy. With {@link #recursive} the libraries it
 * needs are loaded the same way first.
 */
public class NativeLoader {
    public final LoaderSource source;
    public final FallbackLoader fallback;
    public final Set<String> loadedLibraries = new HashSet<>();
    /**
     * Skip the system load and always use a fresh copy from the APK.
     */
    public boolean force;
    /**
     * Load the libraries that a copied library needs before it.
     */
    public boolean recursive;

    public NativeLoader(LoaderSource source, FallbackLoader fallback) {
        this.source = source;
        this.fallback = fallback;
    }

    public void loadLibrary(Context context, String library) {
        // force skips this check, so every forced call copies and loads again.
        if (loadedLibraries.contains(library) && !force) {
            return;
        }
        if (!force) {
            try {
                source.loadLibrary(library);
                // Recorded only once the system load has succeeded.
                loadedLibraries.add(library);
                return;
            } catch (UnsatisfiedLinkError e) {
                // not on the system's path: fall back to a copy from the APK
            }
        }

        // The copy sits in the app's private "lib" directory under the mapped name, e.g. "foo" is
        // stored as libfoo.so.
        File copy = new File(context.getDir("lib", Context.MODE_PRIVATE), source.mapLibraryName(library));
        // A copy older than the base APK is replaced, so after an app update the old library is
        // not loaded. A missing library throws from installLibrary, and nothing is loaded.
        if (force || !copy.exists()
                || copy.lastModified() < new File(context.getApplicationInfo().sourceDir).lastModified()) {
            fallback.installLibrary(context, source.supportedAbis(), source.mapLibraryName(library), copy);
        }

        if (recursive) {
            ElfReader reader = null;
            try {
                reader = new ElfReader(copy);
                for (String dependency : reader.parseNeededDependencies()) {
                    String name = source.unmapLibraryName(dependency);
                    // With force, loadLibrary would skip the system, so each dependency is given
                    // the system's copy first here. Only one the system cannot find is copied.
                    if (force) {
                        try {
                            source.loadLibrary(name);
                            loadedLibraries.add(name);
                            continue;
                        } catch (UnsatisfiedLinkError ignored) {
                            // not on the system's path: take a copy from the APK
                        }
                    }
                    // Each dependency is loaded before this library, so it is already in the
                    // process when this one links.
                    loadLibrary(context, name);
                }
            } catch (IOException e) {
                // the dependencies could not be read; the library itself is still loaded below
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // System.load needs an absolute path.
        source.loadPath(copy.getAbsolutePath());
        loadedLibraries.add(library);
    }
}
