/*
 * FileFilter that accepts only files the File API reports as not hidden.
 */
package com.belsanor.backup.util;

import java.io.File;
import java.io.FileFilter;

public final class VisibleFileFilter implements FileFilter {

    @Override
    public boolean accept(final File file) {
        return !file.isHidden();
    }
}
