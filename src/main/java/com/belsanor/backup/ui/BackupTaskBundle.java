package com.belsanor.backup.ui;

import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.transport.ConnectionTestTask;

/**
 * Plain holder that groups a task with its FTP settings and connection test task; the fields are
 * set directly.
 */
final class BackupTaskBundle {

	public ConfigEntity task;
	public FtpConfig transportSettings;
	public ConnectionTestTask writer;

}
