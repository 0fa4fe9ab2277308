// Apache FtpServer embedded on 127.0.0.1 (a free port) with one writable user, for the FTP tests.
package com.belsanor.backup.testing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Construction starts the server, so an instance is usable at once and must be stopped; each
 * instance gets a new temporary folder as its only user's home.
 */
public final class FtpTestServer {

	public static final String HOST = "127.0.0.1";
	public static final String USER = "ftptest";
	public static final String PASSWORD = "ftptest-pw";

	private final FtpServerFactory factory = new FtpServerFactory();
	private final FtpServer server;
	private final File home;

	public FtpTestServer() throws IOException, FtpException {
		home = Files.createTempDirectory("ftp").toFile();
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// Passive and active data connections are pinned to the loopback address as well, so file
		// transfers use the same interface as the control connection.
		data.setPassiveAddress(HOST);
		data.setPassiveExternalAddress(HOST);
		data.setActiveLocalAddress(HOST);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		// Port 0 lets the system choose a free port when binding; getPort reads the bound port
		// back from the listener, which is valid because the constructor has already started the
		// server.
		listener.setPort(0);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// With clear-text encryption the password is stored and compared exactly as given.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getPath());
		List<Authority> authorities = new ArrayList<Authority>();
		// Without WritePermission the user could only read, while the transport tests create,
		// rename and delete under the home folder.
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		userManager.save(user);
		factory.setUserManager(userManager);
		server = factory.createServer();
		server.start();
	}

	public int getPort() {
		return factory.getListener("default").getPort();
	}

	public File getHome() {
		return home;
	}

	/** The client connections the server still has open. */
	public int openSessions() {
		return factory.getListener("default").getActiveSessions().size();
	}

	/** Closes every control connection from the server's side, as a server timeout or restart does. */
	public void dropConnections() {
		for (FtpIoSession session : factory.getListener("default").getActiveSessions()) {
			// closeNow ends each session at once and awaitUninterruptibly waits until it is
			// closed, so the client's next command meets a dead connection.
			session.closeNow().awaitUninterruptibly();
		}
	}

	public void stop() {
		server.stop();
	}
}
