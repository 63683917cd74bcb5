/*
 * Copies a packaged zip from the app's assets into the app's internal files directory and unpacks
 * it there. The copy is skipped when the version line stored beside the unpacked files matches the
 * asset's version. copy reads the first line of the asset version file, checks the destination
 * folder, and deletes that folder if it is stale. It then copies and unzips the archive and writes
 * the version file only after the unzip succeeds. A static list remembers each dir that already
 * succeeded in this process, and the synchronized static method makes concurrent callers run one
 * at a time.
 */
package com.ralbevan.mobile.videosdk.effect.venus;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.log2.Logger;

public class VersionControl {
    public static final String TAG = "VersionControl";
    /**
     * Names of dirs already copied or found current; entries are added only on success and never
     * removed, and the contains check keeps them unique.
     */
    public static ArrayList<String> mCopyedList = new ArrayList<>();

    /**
     * dir is both the asset subfolder and the destination folder name under getFilesDir(). Returns
     * false on any failure to read, copy, unzip or write the version.
     */
    public static synchronized boolean copy(Context ctx, AssetManager assetManager, String dir, String versionFile, String fileZip) {
        long s = System.currentTimeMillis();
        Logger.logError(TAG, "[copy] begin! Thread: " + Thread.currentThread().getName());
        // A dir that succeeded earlier returns at once, without touching assets or disk.
        if (mCopyedList.contains(dir)) {
            Logger.logError(TAG, "[init] end ! copy before");
            return true;
        }
        InputStream assetIs = null;
        BufferedReader assetReader = null;
        String assetVersion;
        try {
            assetIs = assetManager.open(dir + File.separator + versionFile);
            assetReader = new BufferedReader(new InputStreamReader(assetIs));
            // Only the first line counts as the version; an empty asset file yields null and the
            // call fails below.
            assetVersion = assetReader.readLine();
        } catch (IOException e) {
            Logger.logErrorWithThrowable(TAG, " [init] IOException " + e.getMessage(), e);
            e.printStackTrace();
            return false;
        } finally {
            if (assetIs != null) {
                try {
                    assetIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (assetReader != null) {
                try {
                    assetReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (assetVersion == null) {
            Logger.logError(TAG, " [init] asset of venus is null");
            return false;
        }
        String path = ctx.getFilesDir().getPath();
        String destPath = path + File.separator + dir;
        File file = new File(destPath);
        // needCopy stays true when the destination is missing or is a plain file; needNewFile
        // marks an existing directory as stale.
        boolean needCopy = true;
        boolean needNewFile = false;
        if (file.exists()) {
            if (file.isDirectory()) {
                BufferedReader destReader = null;
                try {
                    destReader = new BufferedReader(new FileReader(destPath + File.separator  + versionFile));
                    String destVersion = destReader.readLine();
                    // Exact string match: asset "1.2" against stored "1.2" skips the copy, while
                    // "1.3" or a missing or empty version file marks the folder stale.
                    if (destVersion != null && destVersion.equals(assetVersion)) {
                        needCopy = false;
                    } else {
                        needNewFile = true;
                    }
                } catch (FileNotFoundException e) {
                    Logger.logWarn(TAG, "[init] FileNotFoundException " + e.getMessage());
                    needNewFile = true;
                } catch (IOException e) {
                    Logger.logWarn(TAG, "[init] IOException " + e.getMessage());
                    needNewFile = true;
                } finally {
                    if (destReader != null) {
                        try {
                            destReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (needNewFile) {
                    // The whole stale folder is removed so files from the old version do not mix
                    // with the new unpack.
                    FileUtils.deleteDirectory(file);
                }
            } else {
                // A regular file occupying the folder's name is deleted so mkdir below can create
                // the directory.
                file.delete();
            }
        }

        if (needCopy) {
            new File(destPath).mkdir();
            BufferedWriter writer = null;
            try {
                Logger.logError(TAG, "[init] copy begin");
                // The zip is staged in the files root, not inside destPath; a leftover from an
                // earlier failed call is removed first.
                File dstZipFile = new File(path + File.separator + fileZip);
                if (dstZipFile.exists()) {
                    dstZipFile.delete();
                }

                if (!FileUtils.copyFileFromAsset(assetManager, dir + File.separator + fileZip, path, fileZip)) {
                    Logger.logError(TAG, "[init] copy zip from asset fail");
                    return false;
                }
                boolean unzipRet = FileUtils.unZip(path + File.separator + fileZip, destPath);
                if (!unzipRet) {
                    Logger.logError(TAG, "[init] unzip fail");
                    return false;
                }
                // The staged zip is deleted only after a successful unzip; early failure returns
                // leave it for the delete above on the next call.
                File zipFile = new File(path + File.separator + fileZip);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                Logger.logError(TAG, "[init] copy end");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, "[init] copy fail " + e.getMessage(), e);
                e.printStackTrace();
                return false;
            }
            // Record the copied version next to the unpacked files
            try {
                // FileWriter truncates any existing file, so only the asset's first line ends up
                // stored.
                writer = new BufferedWriter(new FileWriter(destPath + File.separator + versionFile));
                writer.write(assetVersion);
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, "[init] write version fail " + e.getMessage(), e);
                e.printStackTrace();
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached both when the versions matched and after a fresh copy, so later calls for this
        // dir return early.
        mCopyedList.add(dir);
        Logger.logError(TAG, "[copy] copy done!  cost = " + (System.currentTimeMillis() - s));
        return true;
    }

}
