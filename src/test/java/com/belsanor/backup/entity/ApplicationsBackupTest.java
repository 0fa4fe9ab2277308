/*
 * Backs up and restores the APPLICATIONS entity with two packages registered in Robolectric's
 * package manager. Their APK files are written from embedded base64 data into a cache folder,
 * using two different path layouts. The main test backs up, removes both packages and deletes
 * their files, then restores into a fresh activity. It checks the restored APK names, the bytes of
 * one APK and the chain of install prompts. A second test points the backup at a directory that
 * does not exist and expects FileNotFoundException.
 */
package com.belsanor.backup.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.belsanor.backup.DropboxConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.transport.SdCardTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsBackupTest {

	/** Two APKs made by aapt: packages org.example.one and org.example.two, versionCode 3. */
	private static final String[] APKS = {
			"UEsDBBQAAgAIAAAAIQBwIKqGxQEAAHQEAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJVSyzIDURA9VzIx5CGRLDyiyspClQRlgbKibG1UWdgFeUyRMZWEsvQJPsJaWVhY+AYf4At8gh2ne+7EGFQxk5OZe/r0ud09NwUXgzRgUMXDCFDB53UWe58h1ohD4oa4I56IZ2LBAIvEFhEQt8Qj8UK8Em8ExJuoEVlcooke+vBwDh87/D8h8z2yhwa6GinhmEwXASNnZPaZcYqDL2pg+g+qaDd/6J3n0+P6Z0+HTg0ckZV5jPLdp67HqMcnO0cHA94BNlHn3WcNHaq7VPZRS+hrtsI6+YC71RlpUlf/5gvdLSB/TF0Dba11iozUM0CLyh6dtnGh3Z780ud/cj7n7Wr9PvmW1jcgN6HZbfbQxJUqA51yTXObOquV2CrD1TLXIeQIrGJDvS/oKK5LhMxcvrzMQ/w89iu1RvPPYvfLbvND/2vjcgXMjhhTJXqOMX0ix3cD+RXZux49vPPK6ES5Jn8f4+XKQc5+ReOwOti4CxRTlpOjXNAekCpEfjHdnOVSOq9QN2HjY3rWQi5vuXE+iyGnucJlE7lS77r1jOot2XpNrN50rA5X9Lb/ZF7kl47xkz/4OUTZ1lGO+SXzIt5JzNMk+Gj+H1BLAQIXAxQAAgAIAAAAIQBwIKqGxQEAAHQEAAATAAAAAAAAAAAAIAC2gQAAAABBbmRyb2lkTWFuaWZlc3QueG1sUEsFBgAAAAABAAEAQQAAAPYBAAAAAA==",
			"UEsDBBQAAgAIAAAAIQD856N2zQEAAHQEAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJWSv1ITURTGv0sSXAx/AkmBAjNUFs6QqGOhjJUOLY0zFnQBAmQgYScJaOkj8BDUjoWFhc/gA/AEPIKd/s7JXVgWmMHdfNm93/nOd885e0tKNCpLQcv6MSE1dH0d5d6fgtdgC5yBb+AX+A2eBek5eAdScA5+ggtwCf4AmTdogqpO1dFAQ3V1rL4+8L8LczuyqbZ6HpnXDkxPKZEjmI9kHOrTDbX05AGqbLf+lfcMzy7ruz0rOLW1DWvzeMR7H92AaJcnnetAI+5U62pxD6nhAHUP5VDNgr4ZK2zBp+zWItJB17rlK98thd9B19a+17oIY/WMtIdygNN7nXi3u/f0+T851/NOvP4+/J7XN4Kb8+x9eujoiytTn3KT6GdiNquXudUkqxesx7Aj8Epv3fsER3NdAzZz+/I2D/Pr0q/Vms2/qo0bu61e+X8NCStpaSKEZTCohDAE07wH2a9G73709Jdr0ifKGv57jrdrWnb2Gx5X1CnGE6lWipwd5VnvQaXZzC+nW4lcyec11s3F+JSftTE3E7nHPGtjznONqxZyrd430TOrdz7WG3L1lnN1JKaP/RfzMr9yjl+4w68C6rGOes6vmJfxlcI8Q4HP5v8PUEsBAhcDFAACAAgAAAAhAPzno3bNAQAAdAQAABMAAAAAAAAAAAAgALaBAAAAAEFuZHJvaWRNYW5pZmVzdC54bWxQSwUGAAAAAAEAAQBBAAAA/gEAAAAA" };
	private static final String[] PACKAGES = { "org.example.one", "org.example.two" };

	/**
	 * EntityRun supplies the context, folder, listener and the backup, restore and delete helpers
	 * used by both tests.
	 */
	private EntityRun run;
	private ShadowPackageManager pm;
	private File appDir;

	@Before
	public void setUp() throws Exception {
		run = new EntityRun();
		pm = shadowOf(run.context.getPackageManager());
		// Files written here are deleted before the restore, so the restored copies can only come
		// from the backup.
		appDir = new File(run.context.getCacheDir(), "app");
		appDir.mkdirs();
		for (int i = 0; i < APKS.length; i++) {
			// Both layouts of early Android: /data/app/<package>-1.apk and /data/app/<package>/pkg.apk
			File apk = i == 0 ? new File(appDir, PACKAGES[i] + "-1.apk") : new File(appDir, PACKAGES[i] + "/pkg.apk");
			apk.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(apk);
			// Decoding with Base64.DEFAULT turns each embedded string into the file's bytes.
			out.write(Base64.decode(APKS[i], Base64.DEFAULT));
			out.close();
			PackageInfo pi = new PackageInfo();
			pi.packageName = PACKAGES[i];
			pi.versionCode = 3;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = PACKAGES[i];
			// Both source paths point at the written file, so the backup finds the APK whichever
			// of the two it reads.
			pi.applicationInfo.sourceDir = apk.getAbsolutePath();
			pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
			pi.applicationInfo.nonLocalizedLabel = "Example " + i;
			// Installing the PackageInfo into the shadow makes the package visible as an installed
			// application.
			pm.installPackage(pi);
		}
	}

	@Test
	public void applicationsAreRestoredAndOfferedForInstallOneByOne() throws Exception {
		String bucket = run.backup(EntityType.APPLICATIONS);
		File folder = run.entityFolder(bucket, EntityType.APPLICATIONS);
		// The entity's payload is written as a file named data in the bucket's folder.
		assertTrue(new File(folder, "data").isFile());

		// An emptied device: the apps are gone.
		for (String name : PACKAGES) {
			pm.removePackage(name);
		}
		// The first APK's bytes are read before its file is deleted, so they can be compared with
		// the restored copy.
		byte[] one = Files.readAllBytes(new File(appDir, "org.example.one-1.apk").toPath());
		EntityRun.delete(appDir);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is set before restore, because the install prompts appear on it.
		run.activity = activity;
		run.restore(bucket);

		File restored = new File(Environment.getExternalStorageDirectory(), DropboxConfig.restoredFolderName);
		String[] names = restored.list();
		Arrays.sort(names);
		// The first file keeps its -1.apk name, while pkg.apk from a package folder is named after
		// its package; sorting removes any dependence on restore order.
		assertArrayEquals(new String[] { "org.example.one-1.apk", "org.example.two.apk" }, names);
		assertArrayEquals(one, Files.readAllBytes(new File(restored, "org.example.one-1.apk").toPath()));

		// One prompt a package: OK hands the first to the installer and opens the next prompt.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		String firstPackage = packageOf(first);
		// The positive button hands the first package to the installer; idling lets the next
		// prompt be posted.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install URI's last segment is the restored file name, which begins with the package
		// name.
		assertTrue(install.getData().getLastPathSegment().startsWith(firstPackage));
		String[] offered = { firstPackage, packageOf(ShadowAlertDialog.getLatestAlertDialog()) };
		Arrays.sort(offered);
		// PACKAGES is already in sorted order, so equality means each package was offered exactly
		// once, in either order.
		assertArrayEquals(PACKAGES, offered);
	}

	/** A backup that can't be written fails instead of passing for a whole one. */
	@Test(expected = java.io.FileNotFoundException.class)
	public void aBackupThatCannotBeWrittenFails() throws Exception {
		SdcardConfig gone = new SdcardConfig();
		// The directory named gone under run.folder is never created, so opening the backup file
		// fails.
		gone.setDirectory(new File(run.folder, "gone").getPath());
		EntityType.APPLICATIONS.createHandler(run.context).backup(new SdCardTransport(gone), false, null, run.listener, 0);
	}

	private static String packageOf(AlertDialog dialog) {
		String message = shadowOf(dialog).getMessage().toString();
		// Takes the last space-separated word of the message as the package name; a message with
		// no space is returned whole.
		return message.substring(message.lastIndexOf(' ') + 1);
	}
}
