/*
 * Gives the backup code file access to an SMB share through jcifs, with a current directory that
 * relative operations resolve against. checkAvailable must run first. It sets the jcifs
 * properties, builds the starting SmbFile from the share, host or workgroup, and attaches NTLM
 * credentials when a username is set. It then enters the configured directory and records it as
 * baseDir for resetDirectory. Navigation methods replace currentDir only after the target is
 * readable, and jcifs auth failures become IOExceptions with localized messages. Streams read and
 * write the share directly, so completeTransfer has nothing left to send.
 */
package com.belsanor.backup.transport;

import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbTransport extends Transport {

    private final static String TAG = SmbTransport.class.getSimpleName();
    /**
     * The constructor stores the profile fields under other names: domain gets the workgroup,
     * server gets the host, and url gets the share.
     */
    private String domain = "";
    private String server = "";
    private String url = "";
    /**
     * Directory entered right after connecting; when empty, the share or host itself is the base.
     */
    private String initialPath = "";
    private String username = "";
    private String smbPassword = "";
    /**
     * Set only by checkAvailable, after the initial directory change.
     */
    private SmbFile baseDir;
    /**
     * Null until checkAvailable runs. getPath and listFiles dereference it, and resetDirectory
     * calls checkAvailable while it is still null.
     */
    private SmbFile currentDir;

    public SmbTransport(final SmbConfig profile) {
        // The superclass gets an empty host; this class keeps its own copies of the username and
        // password below.
        super("", profile.getUsername(), profile.getPassword());
        this.domain = profile.getWorkgroup();
        this.server = profile.getHost();
        this.url = profile.getShare();
        this.initialPath = profile.getDirectory();
        this.username = profile.getUsername();
        this.smbPassword = profile.getPassword();
        Log.v("com.belsanor.backup", TAG + ".init: " + profile.describe());
    }

    @Override
    public final void checkAvailable() throws IOException {
        // Config properties are static, so they apply process-wide. They are set on each check,
        // before the first SmbFile is built below.
        Config.setProperty("jcifs.encoding", "Cp1252");
        Config.setProperty("jcifs.smb.lmCompatibility", "3");
        Config.setProperty("jcifs.netbios.hostname", "AndroidPhone");
        Config.registerSmbURLHandler();
        // A non-empty url takes priority. Otherwise the host is used, resolved against the
        // workgroup URL when one is set. With a username set, it carries NTLM credentials.
        if (!TextUtils.isEmpty(url)) {
            currentDir = new SmbFile(url);
        } else {
            if (TextUtils.isEmpty(domain)) {
                currentDir = new SmbFile(server);
            } else {
                currentDir = new SmbFile(new SmbFile(domain), server);
            }
        }
        if(!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
            // Rebuilding the file from its canonical path is how the credentials get attached. The
            // domain field, which holds the workgroup, becomes the NTLM domain.
            currentDir = new SmbFile(currentDir.getCanonicalPath(),  authentication);
        }

        // canRead can also throw SmbException, an IOException, which reaches the caller unchanged.
        if (!currentDir.canRead()) {
            throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_path_not_allowed));
        }

        // changeDirectory attaches credentials when a username is set, as above.
        if (!TextUtils.isEmpty(initialPath)) {
            this.changeDirectory(initialPath);
        }

        // Recorded after the initial directory change, so resetDirectory returns to the configured
        // directory, not the share root.
        baseDir = currentDir;

    }

    @Override
    public final void close() {
    }

    @Override
    public final String getPath() {
        return currentDir.getPath();
    }

    @Override
    public final FileEntry getCurrentEntry() throws SmbException {
        return new FileItem(currentDir);
    }

    @Override
    public final boolean changeToEntry(FileEntry entry) throws IOException {
        // The entry path is taken as a full SMB URL, unlike changeDirectory, which resolves a name
        // against currentDir.
        SmbFile dir = new SmbFile(entry.getPath());
        if(!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
            dir = new SmbFile(dir.getCanonicalPath(),  authentication);
        }
        // currentDir stays as it was when either exception is thrown. An auth failure maps to
        // the access message; an unreadable path maps to path-not-allowed.
        try {
            if (!dir.canRead()) {
                throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_path_not_allowed));
            }
        } catch (SmbAuthException e) {
          throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
        }
        currentDir = dir;
        Log.v("com.belsanor.backup", TAG + ".changeDir: " + currentDir);
        return true;
    }

    @Override
    public final boolean changeDirectory(String newDir) throws IOException {
        if (!newDir.endsWith("/")) {
            newDir += "/";
        }
        SmbFile dir = new SmbFile(currentDir, newDir);

        if(!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
            dir = new SmbFile(dir.getCanonicalPath(),  authentication);
        }
        try {
             if (!dir.canRead()) {
                 throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_path_not_allowed));
             }
        } catch (SmbAuthException e) {
              throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
        }
        // As in changeToEntry, currentDir is replaced only after the readability check passes.
        currentDir = dir;
        Log.v("com.belsanor.backup", TAG + ".changeDir: " + newDir + " - " + currentDir);

        return true;
    }

    @Override
    public final boolean makeDirectory(String newDir) throws IOException {
        if (!newDir.endsWith("/")) {
            newDir += "/";
        }

        // Built without credentials first, even when a username is set.
        SmbFile sub = new SmbFile(currentDir, newDir);
        try {
            // Checking existence before mkdir gives an existing directory the directory-exists
            // message instead of a jcifs error.
            if (sub.exists()) {
                throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_directory_exists));
            }
            try {
				sub.mkdir();
			} catch (SmbAuthException e) {
				if(TextUtils.isEmpty(username)){
					throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
				}
				else{
					// On an auth failure with a username set, mkdir is retried once on a copy of
					// currentDir carrying the credentials. A second auth failure gives the access
					// message.
					NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
					sub = new SmbFile(new SmbFile(currentDir.getCanonicalPath(), authentication), newDir);
					try {
				        sub.mkdir();
				        // Returns at once, so the success log below is skipped on the retry path.
				        return true;
				    } catch (SmbAuthException e2) {
				    	throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
				    }
				}
			}
        } catch (IOException e) {
        	// The outer catch also receives the IOExceptions thrown above. Messages containing the
        	// directory-exists or access text pass through. Any other IOException, such as an
        	// SmbException from mkdir, becomes the unable-to-create message.
        	if(e.getMessage().contains(BackupApplication.getLocalizedString(R.string.smbtransport_directory_exists))){
        		throw new IOException(e.getMessage());
        	}
        	else if(e.getMessage().contains(BackupApplication.getLocalizedString(R.string.smbtransport_access))){
        		throw new IOException(e.getMessage());
        	}
        	else{
        		throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_unable_to_create_directory));
        	}
        }
        Log.v("com.belsanor.backup", TAG + ".makeDir: " + sub);
        return true;
    }

    @Override
    public final boolean exists(String filePath) throws IOException {
        // Resolved against currentDir without adding credentials, whatever the username.
        final SmbFile file = new SmbFile(currentDir, filePath);
        return file.exists();
    }

    @Override
    public final boolean resetDirectory() throws IOException {
    	if(currentDir == null){
			// Connects when checkAvailable has not set currentDir yet, so that baseDir is filled
			// before it is copied.
			this.checkAvailable();
		}
    	currentDir = baseDir;
        Log.v("com.belsanor.backup", TAG + ".resetDir: " + currentDir);

        return true;
    }

    @Override
    public final OutputStream openOutputStream(String filePath) throws IOException {
        final SmbFile file = new SmbFile(currentDir, filePath);
        try {
            // A failed createNewFile is only logged; getOutputStream below is still tried and
            // throws if the file cannot be opened.
            file.createNewFile();
        } catch (SmbException e) {
        	Log.v(TAG, e.getMessage());
        }
        final OutputStream os = file.getOutputStream();
        return new BufferedOutputStream(os, 4096);
    }

    @Override
    public final InputStream openInputStream(String filePath) throws IOException {
        // getInputStream throws when the file cannot be opened, so the checks below only guard
        // against a null stream.
        final InputStream is = new SmbFile(currentDir, filePath).getInputStream();
        InputStream stream = null;
        if (is != null) {
            stream = new BufferedInputStream(is, 4096);
        }

        if (stream == null) {
        	String message = BackupApplication.getLocalizedString(R.string.error_empty_input_stream);
            throw new IOException(message);
        }

        return stream;
    }

    @Override
    public final boolean completeTransfer(boolean complete) {
        // Writes already went to the share through the streams from openOutputStream, so nothing
        // is queued; the flag is ignored.
        return true;
    }

    @Override
    public final ArrayList listFiles() throws IOException {
    	ArrayList<FileItem> result = new ArrayList<FileItem>();
        SmbFile[] files;

        try {
        	Log.v("com.belsanor.backup", "listFiles: " + currentDir.getPath());
        	files = currentDir.listFiles();
        } catch(SmbAuthException e) {
        	// SmbAuthException is a subclass of SmbException, so it must be caught before the
        	// broader catch below. With a username set, currentDir is replaced by a copy carrying
        	// the credentials, which it keeps afterwards, and the listing is retried once.
        	if(TextUtils.isEmpty(username)) {
        		throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
        	} else {
        		NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
                try {
                	currentDir = new SmbFile(currentDir.getCanonicalPath(), authentication);
                	files = currentDir.listFiles();
                } catch (MalformedURLException e2) {
                	Log.e("com.belsanor.backup", e.getMessage(), e);
 				   	return null;
                } catch (SmbAuthException e2) {
                	// The configured credentials are refused as well.
                	throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
                } catch (SmbException e2) {
                	Log.e("com.belsanor.backup", e.getMessage(), e);
 				   	return null;
                }
             }
        } catch(SmbException e) {
            // Any other listing failure still returns a list, holding only the parent entry when
            // there is one.
            Log.e("com.belsanor.backup", e.getMessage(), e);
            try{
                if(!currentDir.getParent().endsWith("smb://")){
                    SmbFile parentEntry = new SmbFile(currentDir.getParent());
                    result.add(new FileItem(parentEntry, true));
                }
           } catch (Exception e2) {
            	Log.e("com.belsanor.backup", e.getMessage(), e);
            }
            return result;
        }

        if (files != null) {
        	try{
             if(!currentDir.getParent().endsWith("smb://")){
        		SmbFile parentEntry = new SmbFile(currentDir.getParent());
                // The parent entry is built from name and path alone, with no further server call;
                // the branch for a null listing below adds the same entry.
                result.add(new FileItem(parentEntry.getName(), 0, parentEntry.getPath(), true, true, 0));
            }
           } catch (Exception e) {
        	    Log.e("com.belsanor.backup", e.getMessage(), e);
            }

            for (int i = 0; i < files.length; ++i) {
            	try{
            		// isHidden queries the server; a failure there drops only that child and is
            		// logged.
            		if(!files[i].isHidden()){
            			result.add(new FileItem(files[i]));
            		}
        		} catch(SmbException e) {
        			Log.v("com.belsanor.backup", e.getMessage(), e);
        		}
            }
        } else {
        	try{
            if(!currentDir.getParent().endsWith("smb://")){
                SmbFile parentEntry = new SmbFile(currentDir.getParent());
                result.add(new FileItem(parentEntry.getName(), 0, parentEntry.getPath(), true, true, 0));
            }
           } catch (Exception e) {
              Log.e("com.belsanor.backup", e.getMessage(), e);
            }
        }

        return result;
    }

    @Override
    public final boolean deleteFile(String name) throws IOException {
        SmbFile file = new SmbFile(currentDir, name);
        if(!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
            file = new SmbFile(file.getCanonicalPath(),  authentication);
        }
        // A file that is already missing counts as deleted and returns true without a delete call.
        if (!file.exists()) {
            return true;
        }
        try {
			file.delete();
		} catch (SmbAuthException e) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
		}
        Log.v("com.belsanor.backup", TAG + ".deleteFile: " + file);
        // delete returns nothing, so success is judged by a second exists call.
        return !file.exists();
    }

    @Override
    public final boolean deleteDirectory(String name) throws IOException {
        // The trailing slash marks a directory, as in changeDirectory.
        if (!name.endsWith("/")) {
            name += "/";
        }
        SmbFile dir = new SmbFile(currentDir, name);
        if(!TextUtils.isEmpty(username)) {
            NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, smbPassword);
            dir = new SmbFile(dir.getCanonicalPath(),  authentication);
        }
        try {
			// jcifs deletes a directory together with its contents.
			dir.delete();
		} catch (SmbAuthException e) {
			throw new IOException(BackupApplication.getLocalizedString(R.string.smbtransport_access));
		}
        Log.v("com.belsanor.backup", TAG + ".deleteDir: " + dir);

        // The result is whether the directory is gone after the delete.
        return !dir.exists();
    }

    @Override
    public final boolean goToParent() throws IOException {
        currentDir = new SmbFile(currentDir, "../");
        Log.v("com.belsanor.backup", TAG + ".upDir(): " + currentDir);
        return true;
    }

    @Override
    public final TransportType getType() {
        return TransportType.SMB;
    }

    @Override
    public final boolean renameDirectory(String name, String newName) throws IOException {
        if (!name.endsWith("/")) {
            name += "/";
        }
        if (!newName.endsWith("/")) {
            newName += "/";
        }
        // Both names carry trailing slashes so they resolve as directories in currentDir.
        SmbFile dir = new SmbFile(currentDir, name);
        SmbFile dirNew = new SmbFile(currentDir, newName);
        // renameTo throws SmbException on failure; otherwise the result is whether the old name is
        // gone.
        dir.renameTo(dirNew);
        Log.v("com.belsanor.backup", TAG + ".renameDir: " + dir);
        return !dir.exists();
    }

}
