// Stands in for the Dropbox SDK's download result of a file in the local account folder.
package com.a.a;

import java.io.InputStream;

public class f {

	/** Error text, null when the file could be opened. */
	public final String b;
	/** The file's content. */
	public final InputStream d;

	f(String error, InputStream content) {
		this.b = error;
		this.d = content;
	}

	/** True when the download failed. */
	public boolean a() {
		return b != null;
	}
}
