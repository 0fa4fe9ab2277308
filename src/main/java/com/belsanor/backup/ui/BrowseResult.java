/*
 * Immutable outcome of a BrowseTask, with one constructor for a loaded folder and its subfolders
 * and one for an exception. status tells readers which fields are set. taskobject keeps the
 * producing task but is not read here.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.transport.FileEntry;

import java.util.ArrayList;

/**
 * Status 0 carries the loaded folder and its subfolders. Status 2 carries only the exception
 * message, with folder and subfolders null.
 */
final class BrowseResult {
    final FileEntry folder;
    final String message;
    final int status;
    final ArrayList subfolders;
    private BrowseTask taskobject;

    public BrowseResult(BrowseTask taskobject, FileEntry folder, ArrayList subfolders) {
        this.taskobject = taskobject;
        this.folder = folder;
        this.subfolders = subfolders;
        this.status = 0;
        this.message = null;
    }

    public BrowseResult(BrowseTask taskobject, Exception e) {
        this.taskobject = taskobject;
        this.status = 2;
        // getMessage may return null, so status 2 does not guarantee a message.
        this.message = e.getMessage();
        this.folder = null;
        this.subfolders = null;
    }
}
