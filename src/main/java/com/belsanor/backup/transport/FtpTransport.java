package com.belsanor.backup.transport;

import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Class to perform tasks related to FTP. Most of these methods are blocking
 * methods and may throw exception if something is wrong with the network
 * connection.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class FtpTransport extends Transport {

	// Log tag taken from the class name.
	private static final String TAG = FtpTransport.class.getSimpleName();

	// All methods share this one client and its single control connection.
	private final FTPClient ftpClient = new FTPClient();

	/** Port number of the FTP server. */
	private int port = 21;

	/** Remote path to start browsing from. */
	private String workingDirectory;

	/** Set to true to not open data port from the server. */
	private boolean passiveMode = false;

	private boolean loggedIn = false;

	private boolean connected = false;

	/** Number of times we will attempt to connect. */
	private int connectAttempts = 1;

	// Seconds slept by every close() call. It grows by one per call and returns to 1 only when a
	// connection is closed.
	private int retryDelaySeconds = 1;

	// Depth of the entry deleteRecursively is visiting below the directory deleteDirectory removes.
	private int recursionDepth;

	private final FtpConfig settings;

	public FtpTransport(FtpConfig settings) {
		super(settings.getAddress(), settings.getUsername(), settings
				.getPassword());
		this.port = settings.getPort();
		this.passiveMode = settings.isPassive();
		this.workingDirectory = settings.getDirectory();
		this.settings = settings;
	}

	@Override
	public final OutputStream openOutputStream(String filename)
			throws IOException {
		// Each transfer starts on a fresh session. close() disconnects, after sleeping at least
		// one second, and checkAvailable() logs in again.
		close();
		checkAvailable();

		// These replace the 3000 ms data timeout that checkAvailable() sets.
		ftpClient.setDataTimeout(10000);
		ftpClient.setDefaultTimeout(10000);
		OutputStream os = ftpClient.storeFileStream(filename);
		int reply = ftpClient.getReplyCode();
		// Any 1xx, 2xx or 3xx reply is accepted. Otherwise the server's reply text becomes the
		// exception message.
		if (!FTPReply.isPositiveCompletion(reply)
				&& !FTPReply.isPositiveIntermediate(reply)
				&& !FTPReply.isPositivePreliminary(reply)) {
			throw new IOException(ftpClient.getReplyString());
		}

		// After this stream is closed, completeTransfer(true) runs completePendingCommand, which
		// Commons Net requires before the next command.
		return new BufferedOutputStream(os, 4096);
	}

	@Override
	public final InputStream openInputStream(String filename)
			throws IOException {
		close();
		checkAvailable();
		ftpClient.setDataTimeout(10000);
		ftpClient.setDefaultTimeout(10000);
		InputStream is = ftpClient.retrieveFileStream(filename);

		if (is != null) {
			is = new BufferedInputStream(is, 4096);
		}

		// A null stream means the server refused the transfer.
		if (is == null) {
			String message = BackupApplication
					.getLocalizedString(R.string.error_empty_input_stream);
			throw new IOException(message);
		}

		return is;
	}

	@Override
	public final void checkAvailable() throws IOException {
		// Each failed login adds two to the counter, one here and one below. Starting from 1, the
		// sixth attempt takes it to 12 and then 13, and the loop throws.
		while (true) {
			if (!connected) {
				connectAttempts++;
				this.ftpClient.connect(this.host, this.port);
				// Timeouts grow with the counter: at 2 the default is 2000 ms and the connect
				// timeout 4000 ms. Both are set after connect(), so they govern the next
				// connection.
				this.ftpClient.setDefaultTimeout(connectAttempts * 1000);
				this.ftpClient.setConnectTimeout(connectAttempts * 1000 * 2);
				this.ftpClient.setKeepAlive(true);
				// connected is set before login so that close() below disconnects even when login
				// fails.
				connected = true;
				loggedIn = this.ftpClient.login(this.user, this.password);
			}
			if (loggedIn) {
				break;
			}
			connectAttempts++;
			if (connectAttempts > 11) {
				throw new IOException(
						BackupApplication
								.getLocalizedString(R.string.ftptransport_username_or_password_wrong));
			}
			// Disconnects and sleeps before the next attempt. The disconnect resets the delay to 1
			// s.
			close();
		}
		// A successful login starts the next retry sequence from 1 again.
		connectAttempts = 1;

		this.ftpClient.setDataTimeout(3000);
		// Binary mode keeps backup bytes unchanged, whereas ASCII mode may rewrite line endings.
		this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		if (passiveMode) {
			// Set after every login, because the library does not keep this mode across
			// reconnections.
			this.ftpClient.enterLocalPassiveMode();
		}

		// Change working directory
		if (!TextUtils.isEmpty(workingDirectory)) {
			this.ftpClient.changeWorkingDirectory(workingDirectory);
			this.ftpClient.printWorkingDirectory();
		}
	}

	@Override
	public final void close() throws IOException {
		// Wait a few seconds to attempt to reconnect
		try {
			Thread.sleep(retryDelaySeconds * 1000);
		} catch (InterruptedException e) {
			// Rethrows the InterruptedException unchecked, since close() declares only
			// IOException.
			throw FtpTransport.<RuntimeException> sneakyThrow(e);
		}
		retryDelaySeconds++;

		// Without a connection the call only sleeps.
		if (!connected) {
			return;
		}

		// connected and the delay are reset even when the server has already dropped the
		// connection, so the next checkAvailable() connects again.
		if (this.ftpClient.isConnected()) {
			if (loggedIn) {
				try {
					this.ftpClient.logout();
				} catch (IOException e) {
					// A dropped connection cannot log out; it is disconnected all the same.
				}
			}
			this.ftpClient.disconnect();
		}
		connected = false;
		retryDelaySeconds = 1;
	}

	@Override
	public final boolean changeToEntry(FileEntry entry) throws IOException {
		return changeDirectory(entry.getPath());
	}

	@Override
	public final boolean changeDirectory(String path) throws IOException {
		close();
		checkAvailable();
		// An empty path leaves the directory as it is, as in checkAvailable().
		if (!this.ftpClient.changeWorkingDirectory(path) && !TextUtils.isEmpty(path)) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.ftptransport_path_not_allowed));
		}
		// Stores the path the server reports, so listFiles and getPath use that form.
		this.workingDirectory = this.ftpClient.printWorkingDirectory();

		return true;
	}

	@Override
	public final boolean goToParent() throws IOException {
		// Does not reconnect. workingDirectory follows the server, as in changeDirectory, so the next
		// reconnect returns to the parent.
		boolean changed = ftpClient.changeToParentDirectory();
		this.workingDirectory = this.ftpClient.printWorkingDirectory();
		return changed;
	}

	@Override
	public final boolean makeDirectory(String newPath) throws IOException {
		close();
		checkAvailable();
		return this.ftpClient.makeDirectory(newPath);
	}

	@Override
	public final boolean exists(String name) throws IOException {
		// The name counts as existing when the server lists at least one directory entry for it.
		FTPFile[] files = this.ftpClient.listDirectories(name);
		return files != null && files.length > 0;
	}

	@Override
	public final boolean resetDirectory() throws IOException {
		changeDirectory(this.settings.getDirectory());
		return true;
	}

	@Override
	public final ArrayList listFiles() throws IOException {
		// Returns null, not an empty list, when the listing throws anything or the server returns
		// none.
		ArrayList entries = null;
		FTPFile[] files;

		try {
			files = ftpClient.listFiles();
			if (null == files)
				return entries;
		} catch (Throwable e) {
			// A failed listing yields no entries
			return entries;
		}

		for (FTPFile file : files) {
			Log.d("com.belsanor.backup", "FTPFile: " + file);
		}

		entries = new ArrayList();

		String path = this.workingDirectory;

		// Outside the root, the first entry points to the parent. For "/backup/phone" it is named
		// "backup" with path "/backup".
		if (!"/".equals(path)) {
			File parent = new File(path).getParentFile();
			if (parent != null)
				entries
						.add(new FileItem(parent.getName(), 0,
								parent.getPath(), true, true,
								Long.MAX_VALUE));
		}

		for (FTPFile file : files) {
			// Child paths are workingDirectory joined with the entry name.
			File dir = new File(path, file.getName());
			entries.add(new FileItem(file, dir.getPath()));
		}

		return entries;
	}

	@Override
	public final String getPath() {
		return workingDirectory;
	}

	@Override
	public final FileEntry getCurrentEntry() {
		File f = new File(workingDirectory);
		return new FileItem(f.getName(), 0, f.getPath(), true, true,
				Long.MAX_VALUE);
	}

	@Override
	public synchronized final boolean completeTransfer(boolean complete)
			throws IOException {
		// false skips the server round trip and reports success.
		return complete ? ftpClient.completePendingCommand() : true;
	}

	@Override
	public final boolean deleteFile(String file) {
		// Returns true whenever no IOException occurs, whatever the server replied.
		try {
			this.ftpClient.deleteFile(file);
			return true;
		} catch (IOException ignored) {
			// Ignored
		}
		return false;
	}

	@Override
	public final boolean deleteDirectory(String name) {
		// Only the current directory is searched for an entry with exactly this name. true is
		// returned even when none matches.
		this.recursionDepth = 0;

		try {
			final FTPFile[] files = this.ftpClient.listFiles();
			for (FTPFile file : files) {
				if (file.getName().equals(name)) {
					deleteRecursively(file);
					break;
				}
			}
			return true;
		} catch (IOException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		}

		return false;
	}

	@Override
	public final TransportType getType() {
		return TransportType.FTP;
	}

	private void deleteRecursively(FTPFile target) throws IOException {
		// The counter is the depth of the entry, so this caps the nesting at 100 levels, not the
		// number of entries. StackOverflowError is not an IOException, so deleteDirectory does not
		// catch it.
		if (this.recursionDepth >= 100) {
			throw new StackOverflowError();
		}

		if (target.isDirectory()) {
			// Order matters: enter the directory, delete its children, step back out, then remove
			// the now-empty directory by name.
			this.ftpClient.changeWorkingDirectory(target.getName());
			// Hidden entries are listed too, so dot-files do not keep the directory non-empty.
			this.ftpClient.setListHiddenFiles(true);
			final FTPFile[] subdir = this.ftpClient.listFiles();
			for (FTPFile file : subdir) {
				// Skips the self and parent entries that some servers include in listings.
				if (!file.getName().equals(".") && !file.getName().equals("..")) {
					this.recursionDepth++;
					deleteRecursively(file);
					this.recursionDepth--;
				}
			}
			this.ftpClient.setListHiddenFiles(false);
			this.ftpClient.changeToParentDirectory();
			this.ftpClient.removeDirectory(target.getName());
		} else {
			this.ftpClient.deleteFile(target.getName());
		}

	}

	@Override
	public final boolean renameDirectory(String from, String to) {
		try {
			return this.ftpClient.rename(from, to);
		} catch (IOException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		}
		return false;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so a checked exception escapes undeclared. The return
		// type only lets callers write throw.
		throw (T) thrown;
	}

}
