/*
 * Base for storage back ends: it holds the connection details and declares navigation and file
 * operations that work against a current directory each subclass keeps. openDirectory and
 * createDirectory compose resetDirectory, makeDirectory and changeDirectory, so their argument is
 * always taken from the home directory. Most operations take names relative to the current
 * directory, so callers position it before reading, writing or deleting.
 */
package com.belsanor.backup.transport;

import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Generic class for transport operations
 * 
 * 
 */
public abstract class Transport {

    /**
     * Protected so subclasses can use them. SdCardTransport passes empty strings.
     */
    protected String host;
    protected String user;
    protected String password;
    private static final String TAG = Transport.class.getSimpleName();

    public Transport(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public abstract void checkAvailable() throws IOException;

    public abstract void close() throws IOException;

    public final void openDirectory(String newDirectory) throws IOException {
        Log.d(TransportFactory.TAG, TAG + ".toDirectory(" + newDirectory + ")");
        // Resetting first makes newDirectory resolve from home rather than from wherever earlier
        // calls left the current directory.
        resetDirectory();
        changeDirectory(newDirectory);
    }

    public final void createDirectory(String newDirectory) throws IOException {
        Log.d(TransportFactory.TAG, TAG + ".createDirectory(" + newDirectory + ")");
        resetDirectory();
        // The new folder is made under home, because the reset above runs first.
        boolean created = makeDirectory(newDirectory);
        // A false result becomes an exception. On success the current directory ends inside the
        // new folder.
        if (!created) {
            throw new IOException(BackupApplication.getLocalizedString(R.string.error_directory_create_unable));
        }
        changeDirectory(newDirectory);
    }

    /** Returns current directory path. */
    public abstract String getPath();

    public abstract FileEntry getCurrentEntry() throws IOException;

    public abstract boolean changeToEntry(FileEntry entry) throws IOException;

    public abstract boolean changeDirectory(String newDirectory) throws IOException;

    /**
     * Make new directory in current directory
     *
     * @param newDirectory new directory name
     * @return true if directory is created
     * @throws IOException
     */
    public abstract boolean makeDirectory(String newDirectory) throws IOException;

    public abstract boolean renameDirectory(String oldDirectory, String newDirectory) throws IOException;

    /** Returns true if given folder exist in current folder */
    public abstract boolean exists(String folder) throws IOException;

    /** Get to home directory */
    public abstract boolean resetDirectory() throws IOException;

    public abstract OutputStream openOutputStream(String filename) throws IOException;

    public abstract InputStream openInputStream(String filename) throws IOException;

    public abstract boolean completeTransfer(boolean complete) throws IOException;

    /** Returns list of files in current directory. */
    public abstract ArrayList listFiles() throws IOException;

    public abstract boolean deleteFile(String filename) throws IOException;

    public abstract boolean goToParent() throws IOException;

    public abstract boolean deleteDirectory(String folder) throws IOException;

    public abstract TransportType getType();
}
