package com.belsanor.backup.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.belsanor.backup.config.DropboxConfig;

import java.io.File;
import java.io.FileOutputStream;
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
		System.setProperty("dropbox.folder", account.getPath());
		try {
			DropboxConfig config = new DropboxConfig();
			config.setUsername("user@example.com");
			config.setPassword("secret");
			config.setDirectory("/");
			run.config = config;
			for (boolean compressed : new boolean[] { false, true }) {
				run.compressed = compressed;
				roundTrip(run);
			}
		} finally {
			System.clearProperty("dropbox.folder");
		}
	}

	private void roundTrip(EntityRun run) throws Exception {
		write("Documents/letter.txt", "Dear Anna");
		write("Documents/old/notes.txt", "buy milk");
		write("DCIM/Camera/pic.jpg", "\u00ff\u00d8 picture");
		write("top.txt", "at the top");
		write(".hidden/secret.txt", "not backed up");
		new File(card, "Empty/Nested").mkdirs();
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 5000; i++) {
			big.append(i).append(',');
		}
		write("Download/big.csv", big.toString());
		Map<String, String> before = new TreeMap<String, String>();
		tree(card, "", before);

		String bucket = run.backup(EntityType.SDCARD);
		Map<String, String> backedUp = new TreeMap<String, String>();
		tree(card, "", backedUp);
		assertEquals(before, backedUp);
		EntityRun.delete(card);
		card.mkdirs();
		run.restore(bucket);

		before.remove(".hidden/secret.txt");
		Map<String, String> after = new TreeMap<String, String>();
		tree(card, "", after);
		assertEquals(before, after);
		assertFalse(new File(card, "Empty").exists());
	}
}
