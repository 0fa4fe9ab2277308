// Stands in for the Dropbox SDK's API client: keeps the account's files in a local folder (system property dropbox.folder).
package dropbox.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxClient {

	/** Folder that holds the account's files; a path "/a/b" of the account is this folder's "a/b". */
	static File folder() {
		return new File(System.getProperty("dropbox.folder",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
	}

	private boolean signedIn;

	public DropboxClient() {
	}

	private static File file(String path) {
		// A null path is the folder itself; no call reads its root argument, which Dropbox uses to
		// choose between the whole account and the app folder.
		return new File(folder(), path == null ? "" : path);
	}

	/** Reads the application's JSON settings and opens a session that is not signed in yet. */
	public DropboxSession createSession(InputStream in) throws JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
		return new DropboxSession(0, null, null);
	}

	/** Signs in with a stored token pair; null when the pair is not usable. */
	public DropboxSession signInWithToken(String tokenKey, String tokenSecret, DropboxSession session) {
		if (session == null || tokenKey == null || tokenKey.length() == 0 || tokenSecret == null || tokenSecret.length() == 0) {
			return null;
		}
		signedIn = true;
		return new DropboxSession(1, tokenKey, tokenSecret);
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	/** Signs in with e-mail and password: any non-empty pair is accepted. */
	public DropboxSession signIn(DropboxSession session, String user, String password) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			signedIn = false;
			return new DropboxSession(0, "401", "Unauthorized");
		}
		signedIn = true;
		return new DropboxSession(1, user, Integer.toHexString(password.hashCode()));
	}

	public DropboxAccount accountInfo() {
		if (!signedIn) {
			return new DropboxAccount(true);
		}
		return new DropboxAccount(false);
	}

	/** Metadata of a path, with the entries of a folder. */
	public DropboxEntry metadata(String root, String path, String hash) {
		// The hash is ignored, so a full listing always comes back, where Dropbox answers 304 when
		// the listing still has that hash.
		File file = file(path);
		String name = path == null || path.length() == 0 ? "/" : path;
		if (!signedIn || !file.exists()) {
			return new DropboxEntry(signedIn ? 404 : 401, name, null);
		}
		return new DropboxEntry(200, name, file);
	}

	public boolean createFolder(String root, String path) {
		// No sign-in check here, unlike the other calls and the Dropbox server, which refuses
		// calls without a valid token.
		return file(path).mkdirs();
	}

	/** Opens a file of the account for reading. */
	public DropboxDownload download(String root, String path) throws IOException {
		File file = file(path);
		if (!signedIn) {
			return new DropboxDownload("Unauthorized", null);
		}
		if (!file.isFile()) {
			return new DropboxDownload("File not found: " + path, null);
		}
		return new DropboxDownload(null, new FileInputStream(file));
	}

	/** Uploads a local file into a folder of the account under the file's own name. */
	public boolean upload(String root, String remoteDir, File local) {
		if (!signedIn) {
			return false;
		}
		File dir = file(remoteDir);
		dir.mkdirs();
		try {
			InputStream in = new FileInputStream(local);
			try {
				OutputStream out = new FileOutputStream(new File(dir, local.getName()));
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes a file or a folder with all it holds. */
	public boolean delete(String root, String path) {
		File file = file(path);
		return signedIn && file.exists() && delete(file);
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/** Moves or renames a file or folder. */
	public boolean move(String root, String fromPath, String toPath) {
		File to = file(toPath);
		return signedIn && !to.exists() && file(fromPath).renameTo(to);
	}
}
