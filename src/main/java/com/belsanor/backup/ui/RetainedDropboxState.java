/*
 * Plain holder grouping a connection test task, a config entity and a Dropbox config, with public
 * fields and no behaviour.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.transport.ConnectionTestTask;
import com.belsanor.backup.config.DropboxConfig;

final class RetainedDropboxState {
    public ConnectionTestTask connectionTask;
    public ConfigEntity config;
    public DropboxConfig dropboxConfig;
}
