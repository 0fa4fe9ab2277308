/*
 * Tests the SD card entity: visible files on external storage are backed up and restored, and a
 * file that fails to copy fails the run. The round trip runs both through the SD card transport
 * and through a Dropbox config, compressed and uncompressed. write puts text files on the card and
 * tree maps each relative path to its text. roundTrip compares these maps before the backup, after
 * the backup, and after the card is wiped and restored.
 */
package com.belsanor.backup.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.transport.SdCardTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdCardBackupTest {

	private final File card = Environment.getExternalStorageDirectory();

	private void write(String path, String text) throws Exception {
		File file = new File(card, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Relative path to text of every file under the folder. */
	private static void tree(File folder, String prefix, Map<String, String> files) throws Exception {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Directories recurse with a longer prefix, so only files become keys and an
					// empty folder leaves no entry.
					tree(child, prefix + child.getName() + "/", files);
				} else {
					files.put(prefix + child.getName(), new String(Files.readAllBytes(child.toPath()), "UTF-8"));
				}
			}
		}
	}

	@Test
	public void visibleFilesOfTheCardComeBack() throws Exception {
		roundTrip(new EntityRun());
	}

	/** Dropbox stages uploads apart from the card and restores every folder, compressed or not. */
	@Test
	public void cardFilesRoundTripThroughDropbox() throws Exception {
		EntityRun run = new EntityRun();
		File account = new File(run.context.getFilesDir(), "dropbox");
		account.mkdirs();
		// Set only for this test and cleared in finally so it doesn't affect other tests.
		System.setProperty("dropbox.folder", account.getPath());
		try {
			DropboxConfig config = new DropboxConfig();
			config.setUsername("user@example.com");
			config.setPassword("secret");
			config.setDirectory("/");
			run.config = config;
			// The same run is reused, so each pass makes a new bucket, and write restores the card
			// files before each backup.
			for (boolean compressed : new boolean[] { false, true }) {
				run.compressed = compressed;
				roundTrip(run);
			}
		} finally {
			System.clearProperty("dropbox.folder");
		}
	}

	/** A file that can't be written into the backup, or read back from it, fails the run. */
	@Test
	public void aFileThatFailsToCopyFailsTheRun() throws Exception {
		EntityRun run = new EntityRun();
		write("top.txt", "at the top");
		// A transport on a folder that was never created, so writing the file into it throws
		// IOException.
		SdcardConfig gone = new SdcardConfig();
		gone.setDirectory(new File(run.folder, "gone").getPath());
		try {
			// A single file entity is backed up directly, uncompressed and with no password.
			new SdcardFileEntity(run.context, new File(card, "top.txt")).backup(new SdCardTransport(gone), false, null,
					run.listener, 0);
			fail();
		} catch (IOException expected) {
		}

		String bucket = run.backup(EntityType.SDCARD);
		// Overwrites the backed-up top.txt with text that isn't a zip, so reading it back during
		// the restore must throw.
		FileOutputStream damaged = new FileOutputStream(new File(run.entityFolder(bucket, EntityType.SDCARD), "top.txt"));
		damaged.write("not a zip".getBytes("UTF-8"));
		damaged.close();
		try {
			run.restore(bucket);
			fail();
		} catch (IOException expected) {
		}
	}

	private void roundTrip(EntityRun run) throws Exception {
		write("Documents/letter.txt", "Dear Anna");
		write("Documents/old/notes.txt", "buy milk");
		write("DCIM/Camera/pic.jpg", "\u00ff\u00d8 picture");
		write("top.txt", "at the top");
		write(".hidden/secret.txt", "not backed up");
		// A folder tree with no files; after the restore it must not exist.
		new File(card, "Empty/Nested").mkdirs();
		StringBuilder big = new StringBuilder();
		// Numbers 0 to 4999, each followed by a comma: 10×2 + 90×3 + 900×4 + 4000×5 = 23890
		// characters, enough for a file larger than the others.
		for (int i = 0; i < 5000; i++) {
			big.append(i).append(',');
		}
		write("Download/big.csv", big.toString());
		Map<String, String> before = new TreeMap<String, String>();
		tree(card, "", before);

		String bucket = run.backup(EntityType.SDCARD);
		Map<String, String> backedUp = new TreeMap<String, String>();
		tree(card, "", backedUp);
		// Backing up leaves the card's files unchanged.
		assertEquals(before, backedUp);
		EntityRun.delete(card);
		card.mkdirs();
		run.restore(bucket);

		// Files in hidden folders are not backed up, so the expected map drops that one.
		before.remove(".hidden/secret.txt");
		Map<String, String> after = new TreeMap<String, String>();
		tree(card, "", after);
		assertEquals(before, after);
		assertFalse(new File(card, "Empty").exists());
	}
}
