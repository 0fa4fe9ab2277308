package com.belsanor.backup.config;

import android.content.Context;
import android.content.Intent;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.ui.BackupTasksActivity;
import com.belsanor.backup.ui.BrowseSmbServersActivity;
import com.belsanor.backup.ui.ConfigDropboxActivity;
import com.belsanor.backup.ui.ConfigFtpActivity;
import com.belsanor.backup.ui.ConfigSdcardActivity;
import com.belsanor.backup.ui.ConfigSmbActivity;
import com.belsanor.backup.ui.TransportConfigDropboxActivity;
import com.belsanor.backup.ui.TransportConfigFtpActivity;
import com.belsanor.backup.ui.TransportConfigSmbActivity;
import com.belsanor.backup.ui.TransportConfigsActivity;

/**
 * Each transport's getType returns its constant here.
 */
public enum TransportType {
    SDCARD(R.string.location_sdcard, R.drawable.ic_transport_sdcard, ConfigSdcardActivity.class, ConfigSdcardActivity.class),
    FTP(R.string.location_ftp, R.drawable.ic_transport_ftp, ConfigFtpActivity.class, TransportConfigFtpActivity.class),
    DROPBOX(R.string.location_dropbox, R.drawable.ic_transport_dropbox, ConfigDropboxActivity.class, TransportConfigDropboxActivity.class),
    SMB(R.string.location_smb, R.drawable.ic_transport_smb, ConfigSmbActivity.class, TransportConfigSmbActivity.class);

    private final int title;
    private final int iconResId;
    private final Class taskActivity;
    private final Class configActivity;

    TransportType(int title, int iconResId, Class taskActivity, Class configActivity) {
        this.title = title;
        this.iconResId = iconResId;
        this.taskActivity = taskActivity;
        this.configActivity = configActivity;
    }

    public final AbstractConfig createConfig() {
        switch (this) {
        case SDCARD: return new SdcardConfig();
        case FTP: return new FtpConfig();
        case DROPBOX: return new DropboxConfig();
        default: return new SmbConfig();
        }
    }

    /**
     * Everything but the SD card goes over the network.
     */
    public final boolean isRemote() {
        return this != SDCARD;
    }

    public final int getTitle() {
        return title;
    }

    public final int getIconResId() {
        return iconResId;
    }

    /**
     * A type is offered when backups can be packaged and both databases and APKs can be backed up.
     */
    public final boolean isEnabled(boolean canPackage, boolean canBackup) {
        return canPackage && canBackup;
    }

    public final int getDisabledMessageRes(boolean canBackupDb, boolean canBackupApks) {
        if (!canBackupDb) {
            return R.string.transport_disabled_db;
        }
        if (!canBackupApks) {
            return R.string.transport_disabled_apks;
        }
        return R.string.transport_disabled;
    }

    /**
     * The SD card needs mounted, writable storage; the other types need a network connection.
     */
    public final boolean isAvailable(boolean networkAvailable, boolean storageWritable) {
        return isRemote() ? networkAvailable : storageWritable;
    }

    public final int getUnavailableMessage(boolean networkAvailable, boolean storageWritable) {
        return isRemote() ? R.string.networkfailure : R.string.sdunmountedfailure;
    }

    /**
     * Editor of a new backup task of this type.
     */
    public final Intent createAddIntent(Context context, int taskCount) {
        final Intent intent = new Intent(context, taskActivity);
        intent.putExtra("com.belsanor.backup.Operation", "backup");
        intent.putExtra("isFirst", taskCount == 0);
        return intent;
    }

    /**
     * Editor of a saved restore config of this type. The SD card has no saved configs: its screen
     * is opened in restore mode.
     */
    public final Intent createConfigIntent(Context context) {
        final Intent intent = new Intent(context, configActivity);
        if (this == SDCARD) {
            intent.putExtra("com.belsanor.backup.Operation", "restore");
            intent.putExtra("isFirst", true);
        }
        return intent;
    }

    /**
     * The task list of this type, or the add screen when there is no task yet.
     */
    public final Intent createBackupIntent(Context context, int countBackupTasks) {
        if (countBackupTasks == 0) {
            return createAddIntent(context, countBackupTasks);
        }
        final Intent intent = BackupTasksActivity.createIntent(context);
        intent.putExtra("TRANSPORT_TYPE", name());
        return intent;
    }

    /**
     * The saved configs of this type, or the config editor when there is none. SMB without saved
     * configs opens the server browser, whose add button opens the config editor.
     */
    public final Intent createRestoreIntent(Context context, int countConfigs) {
        if (countConfigs == 0 && this == SMB) {
            return new Intent(context, BrowseSmbServersActivity.class);
        }
        if (countConfigs == 0 || this == SDCARD) {
            return createConfigIntent(context);
        }
        return TransportConfigsActivity.createIntent(context, name());
    }
}
