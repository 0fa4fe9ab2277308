package com.belsanor.backup.transport;

import java.io.File;
import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPFile;

import dropbox.api.DropboxEntry;

/**
 * class that contains information about directory's file
 * 
 * 
 */
public final class FileItem implements FileEntry {
	
	private final String name;	//item's name. E.g. README.txt
	private final String path;	//full path to item
	private final boolean directory;	//true if item is directory
	private final long size;
	private final long lastModified;
	private boolean parent = false;	//true if this object is pointer to parent directory
	private boolean link = false;	//true if item is a symbolic link

    public FileItem(String name, long size, String path, boolean directory, boolean parent, long lastModified) {
        this.name = name;
        this.size = size;
        this.path = path;
        this.directory = directory;
        this.parent = parent;
        this.lastModified = lastModified;
    }

    /**
     * The byte parameter only separates this signature from the public one; its value is never
     * read. The name is the part after the last "/" of the string stored as path. Example:
     * "/docs/a.txt" gives "a.txt"; the root "/" gives "".
     */
    private FileItem(DropboxEntry metadata, byte internal) {
        this(new File(metadata.path).getName(), metadata.size, metadata.path, metadata.directory, false, metadata.lastModified);
    }

    /**
	 * Construct object to store information about item, using a metadata object.
	 *
	 * @param metadata
	 *            item metadata
	 */
	public FileItem(DropboxEntry metadata) {
		this(metadata, (byte)0);
	}

    /**
     * Here path is the directory passed in, not joined with the file's name, unlike the File and
     * SMB constructors.
     */
    private FileItem(FTPFile file, String currentPath, byte internal) {
        this(file.getName(), file.getSize(), currentPath, file.isDirectory(),
                false, file.getTimestamp().getTimeInMillis());
    }

	/** Construct object to store information about item, using FTP object.
	 * 
	 * @param file object received from FTP
	 * @param currentPath current path to directory in FTP
	 */
	public FileItem(FTPFile file, String currentPath) {
        this(file, currentPath, (byte)0);
	}

	/**
	 * Construct object to store information about item, using existing File
	 * object.
	 * 
	 * @param file
	 *            list of Files from existing directory.
	 * @param isParent
	 *            true if parent references to upper directory.
	 */
	public FileItem(File file, boolean isParent) {
        // The stored path is absolute, so it can be passed straight back to changeToEntry.
        this(file.getName(), file.length(), file.getAbsolutePath(), file.isDirectory(), isParent,
                file.lastModified());
        try {
            File parentDir = file.getParentFile();
            File local = parentDir == null ? file : new File(parentDir.getCanonicalFile(), file.getName());
            this.link = !local.getCanonicalFile().equals(local.getAbsoluteFile());
        } catch (IOException e) {
            this.link = false;
        }
	}

	/**
	 * Construct object to store information about item, using existing File
	 * object.
	 * 
	 * @param file
	 *            list of Files from existing directory.
	 */
	public FileItem(File file) {
		this(file, false);
	}

	/**
	 * Construct object to store information about item, using existing SMB
	 * object.
	 * 
	 * @param file
	 *            list of Files from existing directory.
	 * @param isParent
	 *            true if parent references to upper directory.
	 * @throws jcifs.smb.SmbException 
	 */
	public FileItem(SmbFile file, boolean isParent) throws SmbException {
		this(file.getName(), file.length(), file.getPath(), file.isDirectory(), isParent, 
                file.getLastModified());
	}

	/**
	 * Construct object to store information about item, using existing SMB
	 * object.
	 * 
	 * @param file
	 *            list of Files from existing directory.
	 * @throws jcifs.smb.SmbException 
	 */
	public FileItem(SmbFile file) throws SmbException {
		this(file, false);
	}

	/** Check if this file is parent to real 
	 * @return true if it's parent ( upper level), otherwise - false
	 */
	public final boolean isParent(){
		return parent;
	}
	
	/** Check if this file is directory or file. 
	 * @return true if it's directory, otherwise - false
	 */
	public final boolean isDirectory() {
		return directory;
	}

	/**
	 * Return the name of the file or directory represented by this object.
	 * 
	 * @return the name of the file this object represents.
	 */
	public final String getName() {
		return name;
	}

	/** Returns full path to the file. */
	public final String getPath() {
		return path;
	}

	public final String toString() {
		return path.toString();
	}
	
	public final long getLastModified() {
		return lastModified;
	}

	/** True for the parent entry and for names starting with a dot. */
	public final boolean isHidden() {
		return parent || name.startsWith(".");
	}

	public final boolean isFile() {
		return !directory && !parent;
	}

	public final boolean isLink() {
		return link;
	}

	public final long getSize() {
		return size;
	}
}
