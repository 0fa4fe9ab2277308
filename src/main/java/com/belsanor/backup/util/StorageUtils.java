/*
 * Converts file paths between absolute form and a storage type ("external" or "root") plus a
 * relative path, which resolvePath turns back into an absolute path. It also builds random unique
 * file names. Both base directories are read once, when the class loads.
 */
package com.belsanor.backup.util;

import android.os.Environment;

import java.io.File;
import java.util.UUID;

public final class StorageUtils {

    private static final String externalPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private static final String rootPath = Environment.getRootDirectory().getAbsolutePath();

    private StorageUtils() {
    }

    public static File externalFile(final String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public static String uniqueFileName(final String fileName) {
        final int lastDot = fileName.lastIndexOf('.');
        final String extension;
        if (lastDot >= 0) {
            // The extension is the text after the last dot, so "photo.jpg" yields a random UUID
            // followed by ".jpg".
            extension = fileName.substring(lastDot + 1);
        } else {
            extension = null;
        }
        return new StringBuilder(UUID.randomUUID().toString()).append('.').append(extension)
                .toString();
    }

    public static String storageType(final String path) {
        String root = "";
        // External storage is tested first, and a path under neither base gives an empty string.
        if (path.startsWith(externalPath)) {
            root = "external";
        } else if (path.startsWith(rootPath)) {
            root = "root";
        }
        return root;
    }

    public static String relativePath(final String path) {
        final String fullName = new File(path).getAbsolutePath();
        String relativePath;
        if (fullName.startsWith(externalPath)) {
            // The +1 also drops the separator: with base "/sdcard", "/sdcard/a/b.txt" becomes
            // "a/b.txt".
            relativePath = path.substring(externalPath.length() + 1);
        } else if (fullName.startsWith(rootPath)) {
            relativePath = path.substring(rootPath.length() + 1);
        } else {
            // Outside both bases, the absolute path itself is returned.
            relativePath = fullName;
        }
        return relativePath;
    }

    public static String resolvePath(final String storageType, final String storagePath,
            final String filePath) {
        final String fullName;
        if ("external".equals(storageType)) {
            if (storagePath != null) {
                // check if filePath in storagePath
                if (!filePath.startsWith(storagePath)) {
                    // storagePath names a folder under external storage. With storagePath
                    // "Backups", "x.zip" resolves to Backups/x.zip under external storage, and so
                    // does "Backups/x.zip", because the prefix is not added twice.
                    fullName = new File(new File(externalPath, storagePath), filePath)
                            .getAbsolutePath();
                } else {
                    fullName = new File(externalPath, filePath).getAbsolutePath();
                }
            } else {
                fullName = new File(externalPath, filePath).getAbsolutePath();
            }
        } else if ("root".equals(storageType)) {
            fullName = new File(rootPath, filePath).getAbsolutePath();
        } else {
            // An unknown storage type gives null.
            fullName = null;
        }
        return fullName;
    }
}
