/*
 * Copies files and assets to disk, deletes directory trees and unpacks zip archives, all through
 * writeStream, which streams 8 KB at a time into a new or truncated file. The asset copy and unzip
 * helpers log I/O failures and return false, while copyFile throws them to its caller.
 */
package com.ralbevan.mobile.videosdk.effect.venus;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.log2.Logger;

/**
 * File helpers for unpacking the effect engine's assets: copy, delete a tree, copy from assets
 * and unzip.
 */
public class FileUtils {

    public static final String TAG = "FileUtils";

    /**
     * Overwrites dst if it exists; the input stream is closed even when writing throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            writeStream(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Deletes dir and everything under it; returns false if something could not be deleted.
     */
    public static boolean deleteDirectory(File dir) {
        boolean ok = true;
        // Null for a plain file or an unreadable directory, and then only dir itself is deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The &= keeps deleting after a failure, so as much as possible goes.
                    ok &= deleteDirectory(child);
                } else {
                    ok &= child.delete();
                }
            }
        }
        // dir.delete runs before ok is checked, so it is tried anyway; it fails while any child is
        // left.
        return dir.delete() && ok;
    }

    /**
     * Copies the asset assetPath to destDir/fileName; returns false on failure.
     */
    public static boolean copyFileFromAsset(AssetManager assetManager, String assetPath, String destDir, String fileName) {
        InputStream in = null;
        try {
            in = assetManager.open(assetPath);
            // destDir must already exist, since no directories are made here.
            writeStream(in, new File(destDir, fileName));
            return true;
        } catch (IOException e) {
            Logger.logErrorWithThrowable(TAG, "copy asset " + assetPath + " failed", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unpacks the zip file into destDir.
     */
    public static boolean unZip(String zipPath, String destDir) {
        ZipInputStream zis = null;
        try {
            File dest = new File(destDir);
            zis = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Canonical paths resolve '..' and links, so an entry named '../x' resolves
                // outside destDir and aborts the whole unzip with false; entries already written
                // stay on disk.
                String outPath = out.getCanonicalPath();
                String destPath = dest.getCanonicalPath();
                // The separator keeps a sibling such as destDir2 from passing the prefix test
                // against destDir.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("zip entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent directories are made here because an archive need not list them
                    // before their files.
                    out.getParentFile().mkdirs();
                    // Reads from the zip stream stop at the end of the current entry, so only that
                    // entry's bytes are written.
                    writeStream(zis, out);
                }
                zis.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Logger.logErrorWithThrowable(TAG, "unzip " + zipPath + " failed", e);
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes what is left of in to dst; in stays open.
     */
    private static void writeStream(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
