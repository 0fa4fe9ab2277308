package com.belsanor.backup.ui;

import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.transport.SmbConnectionTask;
import com.belsanor.backup.config.DropboxConfig;

/**
 * Plain holder for the connection task and both configs; fields are public.
 */
final class RetainedDropboxState {
    public SmbConnectionTask connectionTask;
    public ConfigEntity config;
    public DropboxConfig dropboxConfig;
}
