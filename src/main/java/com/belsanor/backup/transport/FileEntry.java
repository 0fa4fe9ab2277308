/*
 * Read-only view of one listed file, directory or parent-directory entry.
 */
package com.belsanor.backup.transport;

public interface FileEntry {
    boolean isParent();
    boolean isDirectory();
    String getName();
    String getPath();
    long getLastModified();
    boolean isHidden();
    boolean isFile();
    boolean isLink();
    long getSize();
}
