/*
 * Implements the transport on the local file system, with a mutable current directory that every
 * name-taking method resolves against. The starting directory comes from the config, or is
 * external storage when the config's directory is empty, and resetDirectory returns to it.
 * changeDirectory, changeToEntry and goToParent move the current directory, while the file and
 * folder operations build File objects under it. checkAvailable looks only at the external storage
 * mount state, not at the configured directory.
 */
package com.belsanor.backup.transport;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SdCardTransport extends Transport {
    private static final String TAG = SdCardTransport.class.getSimpleName();
    /**
     * Read once when the class loads. listFiles also uses it to decide where to stop offering a
     * parent entry.
     */
    private final static File externalRoot = Environment.getExternalStorageDirectory();
    private final File rootDir;
    private File currentDir;	//current directory we work with (root is mounted SD-card (on some devices it might be not default));

    public SdCardTransport(SdcardConfig config) {
        // Host, user and password are empty strings; this class never reads those fields.
        super("", "", "");
        if (TextUtils.isEmpty(config.getDirectory())) {
            currentDir = externalRoot;
        } else {
            currentDir = new File(config.getDirectory());
        }
        // Kept unchanged so resetDirectory can come back here after any amount of navigation.
        rootDir = currentDir;
    }
    
    @Override
    public final void checkAvailable() throws IOException {
    	String sdState = Environment.getExternalStorageState();
    	// Read-only is tested first because the else branch catches every state except
    	// MEDIA_MOUNTED, which would give a read-only card the not-mounted message.
    	if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.sdcardtransport_sdcard_is_read_only));
		} else if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
        	throw new IOException(BackupApplication.getLocalizedString(R.string.sdcardtransport_sdcard_is_not_mounted));
		}
    }

    @Override
    public final void close() {    
	}

    /**
	 * Returns current directory path.
	 */
    @Override
    public final String getPath() {
    	return currentDir.getPath();
    }

    @Override
    public final FileEntry getCurrentEntry() {
    	// Built fresh on each call, so it reflects the directory as it is now, never flagged as a
    	// parent.
    	return new FileItem(currentDir);
    }
    
	@Override
	public final boolean changeToEntry(FileEntry entry) throws IOException {
		// The entry's path is used as given, not resolved under the current directory.
		File dir = new File(entry.getPath());
		if (!dir.exists()) {
			// Both checks throw without a message and leave the current directory unchanged.
			throw new IOException();
		}
		if (!dir.isDirectory()) {
			throw new IOException();
		}
		currentDir = dir;
		Log.v(TransportFactory.TAG, TAG + ".changeDir: " + currentDir);
		return true;
	}

	@Override
    public final boolean changeDirectory(String newDir) throws IOException {
		// ".." moves up with no existence check. A name starting with "/" is absolute; any other
		// name is resolved under the current directory. A refused name leaves the current
		// directory as it was.
		if (newDir.equals("..")) {
			currentDir = currentDir.getParentFile();
		} else {
			File dir;
			if (newDir.startsWith("/")) {
				dir = new File(newDir);
			} else {
				dir = new File(currentDir, newDir);
			}
			if (!dir.exists()) {
				throw new IOException();
			}
			if (!dir.isDirectory()) {
				throw new IOException();
			}
			currentDir = dir;
		}
		Log.v(TransportFactory.TAG, TAG + ".changeDir: " + currentDir);
		return true;
	}

	@Override
    public final boolean makeDirectory(String newDir) throws IOException {
        File newFolder = new File(currentDir, newDir);
		// An existing folder is an error rather than success. mkdir creates only one level, so a
		// missing parent makes it return false.
		if (newFolder.exists()) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.sdcardtransport_directory_exists));
		}
		Log.v(TransportFactory.TAG, TAG + ".makeDir: " + newFolder);
		return newFolder.mkdir();
    }

	@Override	
    public final boolean exists(String folder) {
        return new File(currentDir, folder).exists();
	}
    
    @Override
	public final boolean resetDirectory() {
		// Rebuilt from the absolute path, so a relative configured directory becomes absolute
		// after a reset.
		currentDir = new File(rootDir.getAbsolutePath());
		Log.v(TransportFactory.TAG, TAG + ".resetDir: " + currentDir);
		return true;
	}

	/*
	 * File methods
	 */
	@Override
	public final OutputStream openOutputStream(String filename) throws FileNotFoundException {
		File file = new File(currentDir, filename);
		// Creates the file or truncates an existing one. The 4096-byte buffer only reaches disk on
		// flush or close.
		FileOutputStream fos = new FileOutputStream(file);
		return new BufferedOutputStream(fos, 4096);
	}

	@Override
	public final InputStream openInputStream(String filePath) throws IOException {
		File file;
		// The test is on text only. With current directory "/sdcard/backup",
		// "/sdcard/backup/a.zip" opens directly and "a.zip" resolves to the same file.
		if (filePath.startsWith(currentDir.getPath())) {
			file = new File(filePath);
		} else {
			file = new File(currentDir, filePath);
		}
		// A missing path and a directory both get the same not-found message.
		if (!file.exists()) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.error_file_not_found));
		}
		if (!file.isFile()) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.error_file_not_found));
		}
		FileInputStream fis = new FileInputStream(file);
		return new BufferedInputStream(fis, 4096);
	}

	/**
	 * Writes go straight to the file, so there is nothing to complete; it always reports false.
	 */
	@Override
	public final boolean completeTransfer(boolean complete) {
		return false;
	}

	@Override
	public final ArrayList listFiles() throws IOException {
		File[] files = currentDir.listFiles();
		// File.listFiles returns null when the current directory cannot be listed, and that
		// becomes an exception.
		if (files == null) {
			throw new IOException();
		}

		ArrayList fileList = new ArrayList();
		// compareTo compares path text, so the parent entry is left out only when the path matches
		// external storage exactly. It is also left out at the file system root, where there is no
		// parent.
		if (externalRoot.compareTo(currentDir) != 0) {
			File parent = currentDir.getParentFile();
			if (parent != null) {
				fileList.add(new FileItem(parent, true));
			}
		}
		for (File file: files) {
			// Entries keep the order File.listFiles gives; nothing is sorted.
			fileList.add(new FileItem(file));
		}

		return fileList;
	}

	@Override
	public final boolean deleteFile(String filename) {
		File file = new File(currentDir, filename);
		Log.v(TransportFactory.TAG, TAG + ".deleteFile: " + file);
		// An already missing file counts as deleted, so repeating a delete still returns true.
		if (!file.exists()) {
			return true;
		}
		return file.delete();
	}

	@Override
	public final boolean deleteDirectory(String dirname) {
		File dir = new File(currentDir, dirname);
		Log.v(TransportFactory.TAG, TAG + ".deleteDir: " + dir);
		
		// A missing directory also reports true. A failure midway reports false, and whatever was
		// already removed stays removed.
		if (dir.exists()) {
			try {
				deleteRecursively(dir);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}
	
	private void deleteRecursively(File folder) throws IOException {
		// Children go first because File.delete removes only empty directories. The first failed
		// delete throws and stops the walk.
		if (folder.isDirectory()) {
			File []files = folder.listFiles();
			for (File file : files) {
				deleteRecursively(file);
			}
		}
		Log.v(TransportFactory.TAG, TAG + ".doDelete: " + folder);
		if (!folder.delete()) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.sdcardtransport_could_not_delete) + folder);
		}
	}

	@Override
	public final boolean goToParent() {
		// Moves up without any check, like "..", and can go above the root directory.
		currentDir = currentDir.getParentFile();
		return true;
	}

	@Override
	public final TransportType getType() {
		return TransportType.SDCARD;
	}
	
	@Override
	public final boolean renameDirectory(String oldName, String newName) throws IOException {
		File folderFrom = new File(currentDir, oldName);
		Log.v(TransportFactory.TAG, TAG + ".renameDir: " + folderFrom);
		if (!folderFrom.exists()) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.sdcardtransport_directory) 
					+ oldName + BackupApplication.getLocalizedString(R.string.sdcardtransport_does_not_exist));
		}
		boolean retVal = false;
		try {
			// A SecurityException ends as false, the same as any other failed rename.
			retVal = folderFrom.renameTo(new File(currentDir, newName));
		} catch (SecurityException e) {
		}
		return retVal;
	}
}
