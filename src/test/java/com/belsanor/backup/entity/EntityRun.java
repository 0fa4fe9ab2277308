/*
 * Drives entity handlers through backup and restore for the Robolectric tests and keeps the setup
 * they share. The constructor mounts external storage and creates the backups folder under the
 * cache dir, and providers registers TableProvider under authorities, together with a package
 * listing them. backup and restore each open a transport from config, or an SD card transport on
 * folder when config is null. backup writes one subfolder per handler and then the backupinfo;
 * restore loads that backupinfo and walks its ordered handlers, so restore needs a bucket name
 * returned by backup. The listener answers from the mutable cancelled and finished fields, which
 * tests set and read between calls.
 */
package com.belsanor.backup.entity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.transport.SdCardTransport;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import host.TableProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs handlers the way BackupService and RestoreTask do: one bucket folder on the SD card
 * transport (or the one of {@link #config}), one folder per entity, a backupinfo, with a password.
 */
final class EntityRun {
	static final String PASSWORD = "s3cret";

	final Context context = RuntimeEnvironment.getApplication();
	/** The restore screen, handed to the handlers as RestoreTask does. */
	Activity activity;
	final File folder;
	/** Where the buckets go; null for the SD card transport on {@link #folder}. */
	AbstractConfig config;
	boolean compressed = true;
	/** What the listener answers when asked whether the run was cancelled. */
	boolean cancelled;
	/**
	 * One entry per onFinished call across all runs: the reported progress when ok, otherwise -1.
	 * Tests read the last entry.
	 */
	final List<Double> finished = new ArrayList<Double>();
	final ProgressListener listener = new ProgressListener() {
		@Override
		public void onProgress(double progress) {
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void onFinished(double progress, boolean ok) {
			finished.add(ok ? progress : -1);
		}
	};

	EntityRun() {
		// Marks external storage as mounted and creates its folder, because tests write files
		// there before backing up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		// Buckets are kept under the cache dir, not the card, so the only files on the card are
		// those tests write or restore.
		folder = new File(context.getCacheDir(), "backups");
		folder.mkdirs();
	}

	SdCardTransport transport() {
		SdcardConfig config = new SdcardConfig();
		config.setDirectory(folder.getAbsolutePath());
		return new SdCardTransport(config);
	}

	/** Installs a fresh, empty stand-in provider under each authority (one package, as on a device). */
	void providers(String... authorities) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.android.providers.host";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.providers = new ProviderInfo[authorities.length];
		for (int i = 0; i < authorities.length; i++) {
			ProviderInfo p = new ProviderInfo();
			p.authority = authorities[i];
			p.name = TableProvider.class.getName();
			p.packageName = pi.packageName;
			p.applicationInfo = pi.applicationInfo;
			pi.providers[i] = p;
			for (String authority : authorities[i].split(";")) {
				Robolectric.setupContentProvider(TableProvider.class, authority);
			}
		}
		shadowOf(context.getPackageManager()).installPackage(pi);
	}

	private Transport configured() {
		return config == null ? transport() : TransportFactory.createTransport(config);
	}

	/** Backs up the types into a new bucket; returns its folder name. */
	String backup(EntityType... types) throws Exception {
		Transport t = configured();
		t.checkAvailable();
		BackupMeta meta = new BackupMeta(context);
		meta.setPassword(PASSWORD);
		meta.setCompressed(compressed);
		// getDir gives the new bucket's name, which is also returned so restore and entityFolder
		// can find it.
		String path = meta.getDir();
		t.createDirectory(path);
		for (EntityType type : types) {
			BackupHandler handler = type.createHandler(context);
			// Each handler writes into its own subfolder named by getName, and openDirectory(path)
			// goes back to the bucket before the next handler.
			t.makeDirectory(handler.getName());
			t.changeDirectory(handler.getName());
			handler.backup(t, compressed, PASSWORD, listener, 0);
			// Handlers are added to the meta only after their backup, and the meta is saved after
			// the loop, so an exception from any handler leaves no backupinfo.
			meta.addEntity(handler);
			t.openDirectory(path);
		}
		meta.save(t);
		return path;
	}

	/** Restores every entity of the bucket; returns its meta. */
	BackupMeta restore(String bucket) throws Exception {
		Transport t = configured();
		t.checkAvailable();
		// The activity is used in place of the application context when a test has set one.
		BackupMeta meta = new BackupMeta(activity != null ? activity : context);
		t.resetDirectory();
		t.changeDirectory(bucket);
		meta.load(t);
		meta.setDir(bucket);
		for (BackupHandler handler : meta.getOrderedEntities()) {
			// The transport is reset and moved into the bucket before every handler, so each
			// starts in its own folder wherever the previous one left it.
			t.resetDirectory();
			t.changeDirectory(bucket);
			t.changeDirectory(handler.getName());
			if (handler instanceof ApplicationsEntity) {
				((ApplicationsEntity) handler).setActivity(activity);
			}
			// Compression comes from the loaded meta rather than the compressed field, so a
			// restore follows how the bucket was written.
			handler.restore(t, meta.isCompressed(), PASSWORD, listener, meta, null);
		}
		return meta;
	}

	File entityFolder(String bucket, EntityType type) {
		// Builds the path folder/bucket/entity name, the layout the SD card transport writes under
		// folder.
		return new File(new File(folder, bucket), type.getName(context));
	}

	/**
	 * Deletes children before their folder because File.delete fails on a non-empty directory;
	 * failed deletes are ignored.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
