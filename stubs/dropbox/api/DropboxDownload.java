// Stands in for the Dropbox SDK's download result of a file in the local account folder.
package dropbox.api;

import java.io.InputStream;

public class DropboxDownload {

	/** Error text, null when the file could be opened. */
	public final String error;
	/** The file's content. */
	public final InputStream content;

	DropboxDownload(String error, InputStream content) {
		this.error = error;
		this.content = content;
	}

	/** True when the download failed. */
	public boolean failed() {
		return error != null;
	}
}
