// Stands in for the Dropbox SDK's session: status is the sign-in status (1 = signed in), key and secret the token pair or the error.
package dropbox.api;

public class DropboxSession {

	public final int status;
	public final String key;
	public final String secret;

	DropboxSession(int status, String key, String secret) {
		this.status = status;
		this.key = key;
		this.secret = secret;
	}

	@Override
	public String toString() {
		return "session " + status;
	}
}
