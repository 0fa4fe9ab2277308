package com.belsanor.backup.transport;

import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;

import dropbox.api.DropboxAccount;
import dropbox.api.DropboxClient;
import dropbox.api.DropboxDownload;
import dropbox.api.DropboxEntry;
import dropbox.api.DropboxSession;

/**
 * Dropbox transport. File values are used only to build slash-separated remote paths. Writes are
 * staged as local files and uploaded later by completeTransfer.
 */
public class DropboxTransport extends Transport {

	private final static String TAG = DropboxTransport.class.getSimpleName();
	private final DropboxClient client = new DropboxClient();
	private DropboxSession session;
	private DropboxAccount account;
	private DropboxEntry metadata;
	private String tokenKey;
	private String tokenSecret;
	private final File rootDir;
	private File currentDir;
	private File cacheFile;
	/**
	 * pendingDirs and pendingFiles are parallel queues. Entry i of each belongs to the same
	 * write: the remote directory and the local cache file. They must be added and removed
	 * together.
	 */
	private Vector pendingDirs = new Vector();
	private Vector pendingFiles = new Vector();

	public DropboxTransport(final DropboxConfig profile) throws UnsupportedEncodingException, JSONException {
		super("", profile.getUsername(), profile.getPassword());
		String auth = com.belsanor.backup.DropboxConfig.buildDropboxConfig();
		InputStream in = new ByteArrayInputStream(auth.getBytes("UTF-8"));
		session = client.createSession(in);
		tokenKey = profile.getAccessTokenKey();
		tokenSecret = profile.getAccessTokenSecret();
		rootDir = new File( profile.getDirectory() );
		currentDir = new File( profile.getDirectory() );
	}

	@Override
	public void checkAvailable() throws IOException {
		Log.v("com.belsanor.backup", TAG + ".authenticate()");
		boolean result = false;

		// The stored token pair is tried first. If it yields no session, the tokens are cleared so
		// that later calls go straight to login, which still has the session to log in with.
		if (session != null  && !TextUtils.isEmpty(tokenKey) && !TextUtils.isEmpty(tokenSecret)) {
			DropboxSession tokenSession = client.signInWithToken(tokenKey, tokenSecret, session);
			if(tokenSession != null) {
				session = tokenSession;
				result = true;
			} else {
				tokenKey = null;
				tokenSecret = null;
				result = false;
			}
		}

		if (!result) {
			// login() returns 1 on success, 0 on an account error and 2 on a network error
			final int status = login();
			// Any status but 1 throws, with the network-error message.
			switch (status) {
			case 1:
				break;
			default:
				throw new IOException(BackupApplication.getLocalizedString(R.string.dropboxtransport_network_error));
			}
		}


	}

	@Override
	public void close() {

	}

	@Override
	public String getPath() {
		return currentDir.getPath();
	}

	@Override
	public FileEntry getCurrentEntry() throws IOException {
		metadata = client.metadata("dropbox", currentDir.getAbsolutePath(), "");
		if (metadata == null) {
			return null;
		} else if (metadata.status != 200) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.dropboxtransport_wrong_path));
		}
		return new FileItem(metadata);
	}

	@Override
	public boolean changeToEntry(FileEntry entry) {
		// Always returns false, even though currentDir has changed.
		currentDir = new File(entry.getPath());
		Log.v("com.belsanor.backup", TAG + ".changeDir: " + currentDir);
		return false;
	}

	@Override
	public boolean changeDirectory(String newDir) {
		// getParentFile returns null at the root, which leaves currentDir null.
		if (newDir.equals("..")) {
			currentDir = currentDir.getParentFile();
		} else {
			currentDir = new File(currentDir, newDir);
		}
		Log.v("com.belsanor.backup", TAG + ".changeDir: " + currentDir);
		return true;
	}

	@Override
	public boolean makeDirectory(String newDir) {
		File subdir = new File( currentDir, newDir);
		// The result of the call is ignored, and true is always returned.
		client.createFolder("dropbox", subdir.getAbsolutePath());
		return true;
	}

	@Override
	public boolean exists(String file) {
		// Always false; existence is never checked for this transport.
		return false;
	}

	@Override
	public boolean resetDirectory() {
		currentDir = new File( rootDir.getAbsolutePath() );
		Log.v("com.belsanor.backup", TAG + ".resetDir: " + currentDir);
		return true;
	}

	@Override
	public OutputStream openOutputStream(String outputPath) throws IOException {
		// The cache file is placed in the application's cache folder at outputPath, so any
		// subdirectories in outputPath must already exist. The recorded upload target is currentDir
		// at this moment, so later directory changes do not affect it.
		cacheFile = new File(BackupApplication.getAppContext().getCacheDir(), outputPath);
		Log.v("com.belsanor.backup", TAG + "cache: " + cacheFile.getAbsolutePath());
		// Queue entries are added before the file is opened and stay queued if opening fails.
		pendingDirs.add(currentDir.getAbsolutePath());
		pendingFiles.add(cacheFile);
		OutputStream outputStream = null;
		Log.v("com.belsanor.backup", TAG + ".getOutputStream: " + outputPath);
		try {
			outputStream = new FileOutputStream(cacheFile);
			outputStream = new BufferedOutputStream(outputStream, 4096);
		} catch (IOException e) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.dropboxtransport_failed_to_create));
		}
		return outputStream;
	}

	@Override
	public InputStream openInputStream(String filePath) throws IOException {
		// A filePath already starting with currentDir's path is used as is. Otherwise it is
		// resolved under currentDir: with currentDir /Backup, "a.zip" and "/Backup/a.zip" both
		// give /Backup/a.zip.
		File file = filePath.startsWith( currentDir.getPath() ) ? new File(filePath) : new File(currentDir, filePath);
		Log.v("com.belsanor.backup", TAG + ".getInputStream(" + file + ")");
		final DropboxDownload result = client.download("dropbox", file.getAbsolutePath());
		if( result != null ) {
			if( result.failed() ) {
				throw new IOException( result.error );
			}
			InputStream stream = result.content;
			if (stream != null) {
				stream = new BufferedInputStream(stream, 4096);
			}

			if (stream == null) {
				String message = BackupApplication.getLocalizedString(R.string.error_empty_input_stream);
				throw new IOException(message);
			}
			return stream;
		}
		// A null result is reported as a download failure.
		String message = BackupApplication.getLocalizedString(R.string.error_download_file);
		throw new IOException(message);
	}

	@Override
	public boolean completeTransfer(boolean complete) throws IOException {
		// Uploads queued files oldest first and deletes each local copy once it is uploaded; a
		// failed upload keeps its local copy and makes the call throw once the queue is done, a
		// failed delete is only logged. Streams from openOutputStream must be closed before this
		// call, or the cache files may be incomplete.
		boolean uploaded = true;
		synchronized(pendingFiles) {
			while (pendingFiles.size() > 0) {
				File localFile = (File)pendingFiles.remove(0);
				String remoteDir = (String)pendingDirs.remove(0);
				Log.d("com.belsanor.backup", TAG + ".flush: "+localFile + " " + localFile.length() + " to " + remoteDir);
				if (!client.upload("dropbox", remoteDir, localFile))
					uploaded = false;
				else if (!localFile.delete())
					Log.e("com.belsanor.backup", "Unable delete: " + localFile);
			}
		}
		if (!uploaded) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.dropboxtransport_network_error));
		}
		return true;
	}

	@Override
	public ArrayList listFiles() {
		metadata = client.metadata("dropbox", currentDir.getAbsolutePath(), "");
		// Stays null unless both metadata and its contents list are present.
		ArrayList<FileItem> result = null;
		if (metadata != null && metadata.contents != null) {
			result = new  ArrayList<FileItem>();
			// Adds a parent entry for non-root paths. This one passes Long.MAX_VALUE as the last
			// argument, where SmbTransport passes 0.
			if(!"/".equals(metadata.path)){
				File parentFile = new File(metadata.path).getParentFile();
				if(parentFile != null) {
					result.add(new FileItem( parentFile.getName(), 0, parentFile.getPath(), true, true, Long.MAX_VALUE));
				}
			}
			for (DropboxEntry entry : metadata.contents) {
				result.add( new FileItem( entry ));
			}
		}
		return result;
	}

	@Override
	public boolean deleteFile(String fileName) {
		File file = new File(currentDir, fileName);
		return client.delete("dropbox", file.getAbsolutePath());
	}

	@Override
	public boolean deleteDirectory(String name) {
		Log.v("com.belsanor.backup", TAG + ".deleteDir(" + currentDir + "/" + name + ")");
		File dir = new File(currentDir, name);
		Log.v("com.belsanor.backup", TAG + ".deleteDir(" + dir + ")");
		return client.delete("dropbox", dir.getAbsolutePath());
	}

	// Returns 1 on success, 0 on an account error, 2 on a network error or the session status on a failed login
	private int login() {
		int code = 2;
		Log.v("com.belsanor.backup", TAG + ".login()");
		if (session != null) {
			try {
				if(!client.isSignedIn()) {
					session = client.signIn(session, user, password);
					Log.d("com.belsanor.backup", TAG + " " + session);
					// A status other than 1 is returned unchanged; checkAvailable treats every
					// status but 1 as an error.
					if (session.status != 1) {
						Log.e("com.belsanor.backup", TAG + ".login() Authenticate error: " + session.status + " " + session.key + " " + session.secret);
						return session.status;
					}
				}
				this.account = client.accountInfo();
				if (!account.failed()) {
					code = 1;
					Log.i("com.belsanor.backup", TAG + " Account: "+ "Name: "+ account.displayName  +"\n"
							+ "E-mail: "+ account.email +"\n"
							+ "User ID: "+ account.userId +"\n"
							+ "Quota: "+ account.quota);
				} else {
					Log.e("com.belsanor.backup", TAG+ " Account error: "+ account.errorCode + " " + account.errorMessage);
					code = 0;
				}
			} catch (Exception e) {
				// Any exception leaves the code at 2, which checkAvailable reports as a network
				// error.
				Log.e("com.belsanor.backup", TAG + " Error in logging in.", e);
			}
		}
		return code;
	}

	@Override
	public boolean goToParent()  {
		// At the root, getParentFile returns null and currentDir becomes null.
		currentDir = currentDir.getParentFile();
		return true;
	}

	@Override
	public TransportType getType() {
		return TransportType.DROPBOX;
	}

	@Override
	public boolean renameDirectory(String name, String newName) {
		Log.v("com.belsanor.backup", TAG + ".renameDir(" + currentDir + ")");
		Log.v("com.belsanor.backup", TAG + ".renameDir(" + name + ")");
		File dir = new File(currentDir, name);
		File dirNew = new File(currentDir, newName);
		Log.v("com.belsanor.backup", TAG + ".deleteDir(" + dir + ")");
		return client.move("dropbox", dir.getAbsolutePath(), dirNew.getAbsolutePath());
	}
}
