/*
 * Backs up and restores one application's APK file as a single stream entry. An instance gets its
 * file either directly or, on first use, from the PackageInfo's public source directory; instances
 * read from a stream carry only the AppInfo. backup copies the file into an output opened by
 * StreamUtils, under a name derived from the path. restore reads the entry named after the file
 * back to the file's own path. Both report bytes to the ProgressListener and stop early when it is
 * cancelled, and failures are rethrown unchanged after the streams are closed.
 */
package com.belsanor.backup.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** This backup handler provides backup handling for a single application's APK
 * file. */
public class ApkFileEntity extends BackupHandler {
    private static final String TAG = ApkFileEntity.class.getSimpleName();

	/**
	 * Source of the APK path when apkFile is not given; only the PackageInfo constructor sets it.
	 */
	private PackageInfo packageInfo = null;
	/**
	 * Given directly by the File constructor, or resolved from packageInfo and cached by
	 * getApkFile.
	 */
	private File apkFile = null;

	/**
	 * Application details that write sends out; null for objects built from a File.
	 */
	private AppInfo data = null;

	/** String representing type of this backup handler. */
	private String displayName;

	/** Constructor of new object.
	 * 
	 * @param context a {@link Context} instance.
	 * @param packageInfo a {@link PackageInfo} object containing information
	 * about single package. */
	public ApkFileEntity(Context context, PackageInfo packageInfo) {
		super(EntityType.APPLICATIONS, context);
		
		this.packageInfo = packageInfo;
		data = new AppInfo(packageInfo, context.getPackageManager());
		this.displayName = EntityType.APPLICATIONS.getDisplayName(this.context);
	}

	/** Constructor of a new object.
	 * 
	 * @param context a {@link Context} instance.
	 * @param dis a stream to read the application info from.
	 */
	public ApkFileEntity(Context context, DataInputStream dis) throws IOException {
		super(EntityType.APPLICATIONS, context);
		
		// Only data is set here. apkFile and packageInfo stay null, so getApkFile returns null for
		// objects built this way.
		data = new AppInfo(dis);
	}
	

	/** Constructor of a new object.
	 * 
	 * @param context a {@link Context} instance.
	 * @param apkFile the APK file.
	 */
	public ApkFileEntity(Context context, File apkFile) {
		super(EntityType.APPLICATIONS, context);
		
		this.apkFile = apkFile;
		this.displayName = EntityType.APPLICATIONS.getDisplayName(this.context);
	}

    @Override
	public String getName() {
		return getApkFile().getPath();
	}

    @Override
	public String getTypeName() {
		return displayName;
	}

    @Override
	public boolean accepts(TransportType transportType) {
    	// An APK can be sent over every transport type.
    	return true;
    }

    @Override
	public ArrayList listItems(Transport transport, boolean compress, String password) {
		// A single file has no item list, so null is returned instead of an empty list.
		return null;
	}

    @Override
	public long estimateSize(Transport transport, boolean compress, String password) {
        // File.length returns 0 for a missing file.
        return getApkFile().length();
    }

    @Override
	public void backup(Transport transport, boolean compress, String password, ProgressListener progress, int maxSize) throws IOException {
        final File file = getApkFile();
        
		FileInputStream fis = null;
    	OutputStream os = null;
        try {
            fis = new FileInputStream(file);
            
        	final byte[] buffer = new byte[4096];
        	String name = file.getName();
        	// For example, "/data/app/com.example/pkg.apk" drops "/pkg.apk", appends ".apk" and is
        	// stored as "com.example.apk".
        	if (name.endsWith("pkg.apk")) {
        		String path = file.getAbsolutePath();
        		int lastPkgIndex = path.length() - "/pkg.apk".length();
        		name = path.substring(0, lastPkgIndex) + ".apk";
        		name = new File(name).getName();
        	}
        	// The output is opened only after the name is final, so each APK becomes one entry
        	// under that name.
        	os = StreamUtils.openOutput(transport, compress, password, name);

        	int len = 0;
			// A read of 0 or -1 ends the copy, and progress is reported once per chunk of up to
			// 4096 bytes.
			while ((len = fis.read(buffer)) > 0) {
                os.write(buffer, 0, len);
                
                if (progress != null) {
                    progress.onProgress(len);
                    if (progress.isCancelled()) {
                    	// Returning on cancel still closes both streams in finally.
                    	return;
                    }
                }
			}
        } catch (Exception ex) {
        	// Checked exceptions are rethrown unwrapped even though only IOException is declared,
        	// so callers may receive any exception type.
        	throw sneakyThrow(ex);
        } finally {
        	if (fis != null) {
        		fis.close();
        	}
        	
			// Runs after the input is closed, on every exit path, including cancel and failure.
			StreamUtils.closeOutputStream(os, true, transport);
        }
    }

    @Override
	public void restore(Transport transport, boolean compress, String password, ProgressListener progress, BackupMeta backupInfo, String basePackagePath) {
		InputStream is = null;
		OutputStream bos = null;
		OutputStream fos = null;
		Exception e = null;
		File file = getApkFile();
		try {
			is = StreamUtils.openInput(transport, compress, password, file.getName());
			// A null stream means there is no entry for this name, and restore ends without error.
			if (is == null) {
				return;
			}
			
			String path = file.getPath();
			byte[] buf = new byte[4096];
			int len;
			Log.v("com.belsanor.backup", TAG + ".download: path: " + file.getPath());
			// Writes back to the APK's own path, replacing any existing file there.
			fos = new FileOutputStream(path);
			bos = new BufferedOutputStream(fos);
			while ((len = is.read(buf)) > 0) {
				bos.write(buf, 0, len);
				if (progress != null) {
					progress.onProgress(len);
					if (progress.isCancelled()) {
						// Cancelling leaves the target file holding only the bytes copied so far.
						return;
					}
				}
			}
		} catch (Exception exp) {
			// The exception is held until the streams are closed and is then rethrown unchecked.
			e = exp;
			Log.e("com.belsanor.backup", TAG + "restore", exp);
		} finally {
			// bos wraps fos. Closing bos first flushes buffered bytes before fos is closed.
			StreamUtils.closeOutputStream(bos, false, transport);
			StreamUtils.closeOutputStream(fos, false, transport);
			StreamUtils.closeStream(is, transport);
		}

		// The stored exception is thrown only after finally has closed the streams.
		if (e != null) {
			throw sneakyThrow(e);
		}
	}

    @Override
	public void removeItem(long itemSize) {
    	// A single APK has no sub-items, so this has no effect.
    	return;
    }
	
	/**
	 * Null for objects built from a File.
	 */
	public AppInfo getData() {
        return data;
	}

	/** Gets the APK file; on the first lookup from the package info an
	 * unreadable file yields {@code null}. */
	private File getApkFile() {
		File file;
		// The PackageInfo path is resolved only once; later calls return the cached apkFile
		// without checking it again, even if it could not be read the first time.
		if (apkFile == null && packageInfo != null) {
			apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
			file = apkFile.canRead() ? apkFile : null;
		} else {
			file = apkFile;
		}
		return file;
	}
	
	/**
	 * Writes the data to the given stream.
	 *
	 * @param out
	 *            the output stream to write the data to.
	 * @throws IOException
	 *             if there was an I/O error writing to the stream.
	 */
	public void write(DataOutputStream out) throws IOException {
        data.writeTo(out);
    }

	/** Rethrows the given exception unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so the original throwable propagates as is. The
		// return type exists only so callers can write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
