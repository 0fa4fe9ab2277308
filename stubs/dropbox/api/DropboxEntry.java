// Stands in for the Dropbox SDK's metadata entry of a file or folder in the local account folder.
package dropbox.api;

import java.io.File;
import java.util.ArrayList;

public class DropboxEntry {

	/** Status of the call (200 = found). */
	public final int status;
	/** Full path in the account, "/dir/file". */
	public final String path;
	public final long size;
	public final boolean directory;
	public final long lastModified;
	/** Entries of a folder; null for a file. */
	public final ArrayList<DropboxEntry> contents;

	DropboxEntry(int status, String path, File file) {
		this(status, path, file, true);
	}

	private DropboxEntry(int status, String path, File file, boolean list) {
		this.status = status;
		this.path = path;
		this.size = file != null && file.isFile() ? file.length() : 0;
		this.directory = file != null && file.isDirectory();
		this.lastModified = file != null ? file.lastModified() : 0;
		File[] children = list && directory ? file.listFiles() : null;
		if (children != null) {
			this.contents = new ArrayList<DropboxEntry>();
			String prefix = path.endsWith("/") ? path : path + "/";
			for (File child : children) {
				this.contents.add(new DropboxEntry(200, prefix + child.getName(), child, false));
			}
		} else {
			this.contents = null;
		}
	}
}
