// Stands in for the Dropbox SDK's metadata entry of a file or folder in the local account folder.
package com.a.a;

import java.io.File;
import java.util.ArrayList;

public class h {

	/** Status of the call (200 = found). */
	public final int a;
	/** Full path in the account, "/dir/file". */
	public final String f;
	public final long d;
	public final boolean e;
	public final long g;
	/** Entries of a folder; null for a file. */
	public final ArrayList<h> h;

	h(int status, String path, File file) {
		this(status, path, file, true);
	}

	private h(int status, String path, File file, boolean list) {
		this.a = status;
		this.f = path;
		this.d = file != null && file.isFile() ? file.length() : 0;
		this.e = file != null && file.isDirectory();
		this.g = file != null ? file.lastModified() : 0;
		File[] children = list && e ? file.listFiles() : null;
		if (children != null) {
			this.h = new ArrayList<h>();
			String prefix = path.endsWith("/") ? path : path + "/";
			for (File child : children) {
				this.h.add(new h(200, prefix + child.getName(), child, false));
			}
		} else {
			this.h = null;
		}
	}
}
