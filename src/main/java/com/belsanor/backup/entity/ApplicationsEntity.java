/*
 * Backs up the user's installed applications and restores them as APK files. Backup walks the
 * entity list from getApplications and lets each ApkFileEntity store itself. It then writes a
 * "data" stream holding a count followed by each entity's record, which loadEntities reads back in
 * the same order. Restore copies every selected regular file from the transport into a folder on
 * external storage, keeps only APKs newer than what is installed, and hands those to an install
 * prompt. The entities list is shared state: it is built lazily, can be replaced by
 * selectApplications or loadEntities, and is reused by estimateSize and backup.
 */
package com.belsanor.backup.entity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.belsanor.backup.DropboxConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.PackageUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class ApplicationsEntity extends BackupHandler {
	private String name = null;

	private final String description;

	private long elapsedTime = 0;

	/**
	 * Minus one marks the size as not yet computed; estimateSize fills it once and removeItem can
	 * overwrite it.
	 */
	private long totalSize = -1;

	private ArrayList entities = null;
	
	/**
	 * When non-null, restore keeps a file only if some entry here ends with that file's name; null
	 * keeps every file.
	 */
	private ArrayList<String> selectedNames = null;

	public ApplicationsEntity(final Context context, EntityType entity) {
		super(EntityType.APPLICATIONS, context);

		this.name = entity.getName(context);
		this.description = entity.getDisplayName(context);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getTypeName() {
		return this.description;
	}

	@Override
	public boolean accepts(TransportType transportType) {
		return true;
	}

	@Override
	public ArrayList listItems(final Transport transport, final boolean compress, final String password) {
		return null;
	}

	@Override
	public long estimateSize(final Transport transport, final boolean compress, final String password) {

		// The sum is computed only on the first call; later calls return the cached total even if
		// the entity list was replaced since.
		if (this.totalSize == -1) {
			ArrayList<ApkFileEntity> entities = getApplications(context);
			this.totalSize = 0;
			for (ApkFileEntity entity : entities) {
				this.totalSize += entity.estimateSize(transport, compress, password);
			}
		}

		return this.totalSize;
	}

	@Override
	public void backup(final Transport transport, final boolean compress, final String password,
			final ProgressListener listener, int from) throws IOException {
		long start = System.currentTimeMillis();

		try {
			ArrayList<ApkFileEntity> entities = getApplications(context);
			// Each application is stored first, so the index below is written only after every APK
			// was handed to the transport.
			for (ApkFileEntity entity : entities) {
				entity.backup(transport, compress, password, listener, from);
			}

			OutputStream output = null;
			DataOutputStream dos = null;
			try {
				output = com.belsanor.backup.util.StreamUtils.openOutput(transport, compress, password, "data");
				dos = new DataOutputStream(output);
				// The index layout is an int count followed by one record per entity; loadEntities
				// depends on exactly this order.
				dos.writeInt(entities.size());

				Iterator i = entities.iterator();
				while (i.hasNext()) {
					((ApkFileEntity) i.next()).write(dos);
				}
			} finally {
				// Closing the DataOutputStream also closes the stream it wraps, so output is
				// closed directly only when wrapping never happened.
				if (dos != null) {
					dos.close();
				} else if (output != null) {
					output.close();
				}
			}

			transport.completeTransfer(true);

		} catch (Exception e) {
			Log.e("com.example.backup", e.getMessage(), e);
			throw e;
		} finally {
			// Elapsed time is recorded whether the backup succeeded or threw.
			this.elapsedTime = System.currentTimeMillis() - start;
		}
	}

	/**
	 * Restores application files from backup into a directory on external
	 * storage and offers to install the restored applications.
	 */
	@Override
	public void restore(final Transport transport, final boolean compress, final String password,
			final ProgressListener listener, final BackupMeta info, String backupid) throws IOException {

		File root = Environment.getExternalStorageDirectory();
		File restored = new File(root, DropboxConfig.restoredFolderName);
		if (!restored.exists()) {
			if (!restored.mkdirs()) {
				throw new IOException(context.getString(R.string.applicationentity_failed_to_create_a_temporary_directory));
			}
		}
		
		Log.d("com.example.backup", "restore application entity start");

		ArrayList<FileEntry> fileEntries = transport.listFiles();
		ArrayList<String> installedAPKS = new ArrayList<String>();
		for (FileEntry file : fileEntries) {
			boolean toRestore = true;
			if(selectedNames != null) {
				boolean selected = false;
				for (String applicationsName : selectedNames) {
					// Matching uses endsWith, so a selected entry such as "x/app.apk" matches a
					// transport file named "app.apk".
					if(applicationsName.endsWith(file.getName())) {
						selected = true;
					}
				}
				toRestore = selected;
			}
			
			if(toRestore) {
				
				// Canonical paths are compared, so a name whose ".." parts resolve outside the
				// restore folder is never written.
				if (file.isDirectory() || file.isLink() || !isInsideFolder(restored, new File(restored, file.getName()))) {
					// Skip directories, symbolic links and names outside the restore folder
				} else {
					final File dest = new File(restored, file.getName());
					Log.d("com.example.backup", "restore " + file.getName() + " (" + file.getSize() + ") to " + dest);

					ApkFileEntity ae = new ApkFileEntity(context, dest);
					ae.restore(transport, compress, password, listener, info, backupid);
					// The APK and, below, the folder are only scheduled for deletion at VM exit,
					// so the files stay on disk while the install prompt uses their paths.
					dest.deleteOnExit();

					installedAPKS.add(dest.getPath());
				}
			}
		}
		
		if (restored.exists()) {
			restored.deleteOnExit();
		}

		//install applications
		ArrayList<String> installableAPKS = filterInstallable(installedAPKS);

		//ask user permission to install packages.
		if (installableAPKS.size() > 0) {
			// The prompt receives this entity and the remaining paths; files filtered out have
			// already been deleted.
			ApkInstallPrompt prompt = new ApkInstallPrompt(this, installableAPKS);
			prompt.showInstallPrompt();
		}
		
	}

	private static boolean isInsideFolder(File folder, File child) throws IOException {
		String base = folder.getCanonicalPath();
		// A trailing separator is added so that a sibling such as /a/bc is not treated as inside
		// /a/b by the prefix test.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return child.getCanonicalPath().startsWith(base);
	}

	private ArrayList<String> filterInstallable(ArrayList<String> apks) {

		ArrayList<String> installable = new ArrayList<String>();

		int size = apks.size();
		for (int i = 0; i < size; i++) {
			String apk = apks.get(i);

			boolean skip = shouldSkipApk(apk);

			// Skipped files are deleted right away; any exception from the delete is ignored and
			// the loop continues.
			if (skip) {
				try {
					new File(apk).delete();
				} catch (Exception e) {
				}
			} else {
				installable.add(apk);
			}
		}
		return installable;
	}

	// Files that are not APKs, and APKs not newer than the installed version, are skipped
	private boolean shouldSkipApk(String apk) {
		// Non-APK names are skipped. For an APK, a package that is not installed makes
		// getPackageInfo throw, and the catch turns that into false, so the file stays
		// installable. An installed versionCode equal to or above the archive's skips it: archive
		// 5 against installed 5 is skipped, while 6 against 5 is kept.
		if (apk.toLowerCase().endsWith(".apk")) {
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo archivePackageInfo = pm.getPackageArchiveInfo(apk,0);
				if (archivePackageInfo == null)
					throw new Exception(context.getString(R.string.restoreactivity_file) + apk + context.getString(R.string.restoreactivity_corrupted_or_is_not_an_application));
				PackageInfo installedPackageInfo = pm.getPackageInfo(archivePackageInfo.packageName,0);
				if (archivePackageInfo.versionCode <= installedPackageInfo.versionCode) 
					return true;
			}
			catch (Exception e)
			{
				return false;
			}
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the entity list from the "data" stream written by backup, reading the count first
	 * and then that many ApkFileEntity records from the same stream.
	 */
	public void loadEntities(final Transport transport, final boolean compress, final String password) throws IOException {
		InputStream input = null;
		DataInputStream dis = null;
		try {
			// Opens the InputStream, if possible, with decryption enabled
			input = com.belsanor.backup.util.StreamUtils.openInput(transport, compress, password, "data");

			Log.d("com.example.backup", "restoreInfo: is available: " + input.available());

			dis = new DataInputStream(input);
			final int count = dis.readInt();

			Log.d("com.example.backup", "restoreInfo: dis available: " + dis.available() + " count:" + count);
			entities = new ArrayList();
			for (int i = 0; i < count; ++i) {
				final ApkFileEntity backup = new ApkFileEntity(this.context, dis);
				entities.add(backup);
			}
		} finally {
			if (dis != null) {
				dis.close();
			}

			if (input != null) {
				input.close();
			}
		}
	}

	@Override
	public void removeItem(long i) {
		// Overwrites the cached size; passing -1 makes the next estimateSize recompute it.
		totalSize = i;
	}

	Activity activity;

	public ArrayList getApplications(Context context) {
		// The list is built only once from the user packages; after selectApplications or
		// loadEntities replace it, this returns whichever list is current.
		if (entities == null) {
			entities = new ArrayList();

			ArrayList<PackageInfo> selectedPackages = PackageUtils.listUserPackages(context);

			for (PackageInfo packageInfo : selectedPackages) {
				ApkFileEntity apkEntity = new ApkFileEntity(context, packageInfo);
				entities.add(apkEntity);
			}
		}

		return entities;
	}
	
	public void selectApplications(Context context, ArrayList selectedNames) {
		// Keeps only packages whose packageName appears in selectedNames; a name with no installed
		// package is dropped, and an empty selection yields no entities.
		entities = new ArrayList();

		ArrayList<PackageInfo> selectedPackages = PackageUtils.listUserPackages(context);

		for (PackageInfo packageInfo : selectedPackages) {
			if(selectedNames.contains(packageInfo.packageName)) {
				ApkFileEntity apkEntity = new ApkFileEntity(context, packageInfo);
				entities.add(apkEntity);
			}
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setSelectedNames(ArrayList selectedNames) {
		this.selectedNames = selectedNames;
	}
}
