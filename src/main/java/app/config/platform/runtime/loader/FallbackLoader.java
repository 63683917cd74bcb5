package app.config.platform.runtime.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sg.bigo.opensdk.platform.common.relinker.MissingLibraryException;

/**
 * Used when the system cannot load a library by name: copies the library out of the app's own
 * APK files ("lib/&lt;abi&gt;/libfoo.so") to a file that can then be loaded by path.
 */
public class FallbackLoader {

    /**
     * Copies the first match, trying the ABIs in the given order, to destination. Throws
     * {@link MissingLibraryException} when no APK holds the library for any of them.
     */
    public void installLibrary(Context context, String[] abis, String mappedLibraryName, File destination) {
        // The base APK comes before the splits, so the base copy wins when several APKs hold the
        // library.
        List<String> apks = sourceApks(context);
        Set<String> foundAbis = new LinkedHashSet<>();
        for (String apk : apks) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(new File(apk), ZipFile.OPEN_READ);
                // ABIs are tried in order within each APK, so an APK holding any listed ABI wins
                // over a later APK holding a more preferred one.
                for (String abi : abis) {
                    ZipEntry entry = zipFile.getEntry("lib/" + abi + "/" + mappedLibraryName);
                    if (entry != null) {
                        try {
                            copy(zipFile, entry, destination);
                        } catch (IOException e) {
                            // A half-written file would otherwise exist and be newer than the APK,
                            // and it would be loaded as is next time.
                            destination.delete();
                            throw e;
                        }
                        return;
                    }
                }
                // Reached only when this APK held none of the ABIs: the ABIs it does hold are
                // collected for the exception.
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith("lib/")) {
                        // "lib/arm64-v8a/libfoo.so" gives "arm64-v8a". A name with no second slash
                        // (-1) or an empty ABI (4) adds nothing.
                        int end = name.indexOf('/', 4);
                        if (end > 4) {
                            foundAbis.add(name.substring(4, end));
                        }
                    }
                }
            } catch (IOException e) {
                // an unreadable APK is skipped; the next one may hold the library
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Also reached when there are no APKs at all. In that case foundAbis is empty.
        throw new MissingLibraryException(mappedLibraryName, abis, foundAbis.toArray(new String[0]));
    }

    private List<String> sourceApks(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        List<String> apks = new ArrayList<>();
        // splitSourceDirs is null when the app has no split APKs. Splits may hold the native
        // libraries too.
        if (appInfo.sourceDir != null) {
            apks.add(appInfo.sourceDir);
        }
        if (appInfo.splitSourceDirs != null) {
            for (String split : appInfo.splitSourceDirs) {
                apks.add(split);
            }
        }
        return apks;
    }

    private void copy(ZipFile zipFile, ZipEntry entry, File destination) throws IOException {
        InputStream in = zipFile.getInputStream(entry);
        OutputStream out = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        // Readable and executable for all users, not only the owner. The results of these calls
        // are not checked.
        destination.setReadable(true, false);
        destination.setExecutable(true, false);
    }
}
