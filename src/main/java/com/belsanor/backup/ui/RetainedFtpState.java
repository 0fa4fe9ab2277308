/*
 * Has no logic of its own: all three fields start as null until other code assigns them.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.transport.ConnectionTestTask;

/**
 * Plain holder for the FTP config screen's entity, config and connection task across a
 * configuration change; fields are public.
 */
final class RetainedFtpState {
    public ConfigEntity entity;
    public FtpConfig config;
    public ConnectionTestTask connectTask;
}
