package com.belsanor.backup.transport;

/**
 * Each transport's getType returns its constant here.
 */
public enum TransportType {
    FTP, SDCARD, SMB, DROPBOX
}
