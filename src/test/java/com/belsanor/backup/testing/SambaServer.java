// Debian's Samba on 127.0.0.1:445 with a private smb.conf: a user share and a guest share, for the SMB tests.
package com.belsanor.backup.testing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Construction writes a private smb.conf under a new temporary folder, registers the share user
 * and starts smbd in the foreground. stop() must follow every start, because it ends the daemon
 * and its helpers and deletes the folder.
 */
public final class SambaServer {

	public static final String HOST = "127.0.0.1";
	public static final String USER_SHARE = "backup";
	public static final String GUEST_SHARE = "public";
	public static final String USER = "smbtest";
	public static final String PASSWORD = "smbtest-pw";

	private final File dir;
	private final File conf;
	private final File userShare;
	private final File guestShare;
	private Process process;

	public SambaServer() throws IOException, InterruptedException {
		// Port 445 is fixed in the configuration, so another server already there would answer the
		// tests instead; construction is refused.
		if (accepts()) {
			throw new IllegalStateException(HOST + ":445 is already in use");
		}
		dir = Files.createTempDirectory("samba").toFile();
		userShare = new File(dir, USER_SHARE);
		guestShare = new File(dir, GUEST_SHARE);
		// Every state, lock, cache, pid and log directory that smbd uses is placed under the
		// temporary folder by the configuration below.
		for (String name : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc", "log" }) {
			new File(dir, name).mkdirs();
		}
		userShare.mkdirs();
		guestShare.mkdirs();
		// The share users must reach their folders through the temp folder.
		run("chmod", "755", dir.getPath());
		// Mode 777 on both shares lets the mapped user and the guest account write into them.
		run("chmod", "777", userShare.getPath(), guestShare.getPath());
		conf = new File(dir, "smb.conf");
		Writer w = new FileWriter(conf);
		try {
			// Samba listens only on loopback port 445 without NetBIOS, accepts NT1 as the lowest
			// protocol, maps unknown users to guest and loads no printers. The user share admits
			// only USER, and the guest share admits only guests.
			w.write("[global]\n"
					+ "\tworkgroup = WORKGROUP\n"
					+ "\tserver role = standalone server\n"
					+ "\tinterfaces = lo\n"
					+ "\tbind interfaces only = yes\n"
					+ "\tsmb ports = 445\n"
					+ "\tdisable netbios = yes\n"
					+ "\tserver min protocol = NT1\n"
					+ "\tmap to guest = Bad User\n"
					+ "\tload printers = no\n"
					+ "\tprinting = bsd\n"
					+ "\tprintcap name = /dev/null\n"
					+ "\tdisable spoolss = yes\n"
					+ "\tprivate dir = " + dir + "/private\n"
					+ "\tlock directory = " + dir + "/lock\n"
					+ "\tstate directory = " + dir + "/state\n"
					+ "\tcache directory = " + dir + "/cache\n"
					+ "\tpid directory = " + dir + "/pid\n"
					+ "\tncalrpc dir = " + dir + "/ncalrpc\n"
					+ "\tlog file = " + dir + "/log/log.%m\n"
					+ "[" + USER_SHARE + "]\n"
					+ "\tpath = " + userShare + "\n"
					+ "\tvalid users = " + USER + "\n"
					+ "\twritable = yes\n"
					+ "[" + GUEST_SHARE + "]\n"
					+ "\tpath = " + guestShare + "\n"
					+ "\tguest ok = yes\n"
					+ "\tguest only = yes\n"
					+ "\twritable = yes\n");
		} finally {
			w.close();
		}
		// The system account is created only when id reports it missing; -M skips a home folder
		// and the nologin shell prevents logins.
		if (run("id", "-u", USER) != 0) {
			run("useradd", "-M", "-s", "/usr/sbin/nologin", USER);
		}
		// With -a -s, smbpasswd reads the new password twice from standard input and adds the user
		// to Samba's database under this configuration; its output goes to the log named in the
		// error.
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", USER)
				.redirectErrorStream(true).redirectOutput(new File(dir, "log/smbpasswd")).start();
		OutputStream in = p.getOutputStream();
		in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes("UTF-8"));
		in.close();
		if (p.waitFor() != 0) {
			throw new IOException("smbpasswd failed, see " + dir + "/log/smbpasswd");
		}
		// -F keeps smbd in the foreground as a child of this JVM, so isAlive reveals a crash
		// during start-up.
		process = new ProcessBuilder("smbd", "-F", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "log/smbd.out")).start();
		// Polls the port every 50 ms for up to ten seconds; an exit or a timeout cleans up through
		// stop() before the failure is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (!accepts()) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				stop();
				throw new IOException("smbd did not start, see " + dir + "/log");
			}
			Thread.sleep(50);
		}
	}

	public File getUserShare() {
		return userShare;
	}

	public File getGuestShare() {
		return guestShare;
	}

	public void stop() throws IOException, InterruptedException {
		// smbd is ended through its pid file first, then a samba-dcerpcd pid file is handled the
		// same way if it exists, and the folder is deleted last.
		terminate(new File(dir, "pid/smbd.pid"));
		if (process != null) {
			process.waitFor(5, TimeUnit.SECONDS);
			process = null;
		}
		terminate(new File(dir, "pid/samba-dcerpcd.pid"));
		delete(dir);
	}

	private static void terminate(File pidFile) throws IOException, InterruptedException {
		if (!pidFile.exists()) {
			return;
		}
		String pid = new String(Files.readAllBytes(pidFile.toPath()), "US-ASCII").trim();
		run("kill", "-TERM", pid);
		// Its workers (one smbd per connection, the rpcd helpers) are in its process group.
		for (int i = 0; i < 100 && groupAlive(pid); i++) {
			Thread.sleep(50);
		}
	}

	private static boolean groupAlive(String group) {
		File[] processes = new File("/proc").listFiles();
		for (File process : processes) {
			try {
				String stat = new String(Files.readAllBytes(new File(process, "stat").toPath()), "US-ASCII");
				// after "pid (name) ": state, parent, process group; a zombie has exited already
				String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				if (!"Z".equals(fields[0]) && group.equals(fields[2])) {
					return true;
				}
			} catch (IOException e) {
				// not a process, or gone
			}
		}
		return false;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static boolean accepts() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(HOST, 445), 200);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	private static int run(String... command) throws IOException, InterruptedException {
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("/dev/null")).start().waitFor();
	}
}
