/*
 * Holds an SmbConfig and a ConfigEntity together in two public, mutable fields with no logic of
 * its own.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.model.ConfigEntity;

final class TransportConfigHolder {

    public SmbConfig settings;
    public ConfigEntity item;
}
