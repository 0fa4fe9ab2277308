// Stands in for the Dropbox SDK's account info of the local account folder.
package dropbox.api;

import java.io.File;

public class DropboxAccount {

	public final String errorCode;
	public final String errorMessage;
	public final String displayName;
	public final String quota;
	public final String userId;
	public final String email;
	private final boolean error;

	DropboxAccount(boolean error) {
		this.error = error;
		File folder = DropboxClient.folder();
		this.errorCode = error ? "401" : null;
		this.errorMessage = error ? "Unauthorized" : null;
		this.displayName = error ? null : folder.getName();
		// Quota here is the folder's usable disk space, where Dropbox reports the account's
		// storage quota.
		this.quota = error ? null : String.valueOf(folder.getUsableSpace());
		this.userId = error ? null : "1";
		this.email = error ? null : folder.getPath();
	}

	/** True when the account could not be read. */
	public boolean failed() {
		return error;
	}
}
