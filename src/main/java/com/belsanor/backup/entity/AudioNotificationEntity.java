/*
 * Backs up and restores notification sounds from the external MediaStore audio table. getEntries
 * builds and caches one TableBackup per volume that the provider recognises. That list feeds the
 * row check in accepts, the cached size in estimateSize, and the backup loop. Restore reads each
 * table back and turns every row into a delete-then-insert pair of operations, applied as one
 * batch on the media authority. A .nomedia marker is kept in the Notifications folder until
 * restore ends.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.db.ColumnSchema;
import com.belsanor.backup.db.DbRecord;
import com.belsanor.backup.db.TableBackup;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class AudioNotificationEntity extends BackupHandler {
    /**
     * Volume names passed to MediaStore.Audio.Media.getContentUri, not column names; only the
     * external volume is used.
     */
    private static final String[] volumes = {"external"};
    private ArrayList cachedEntries = null;
    private final String displayName;
    private long elapsedTime = 0;
    private final String name;
    private final ContentResolver resolver;
    private long size = -1;

    public AudioNotificationEntity(Context context) {
        super(EntityType.AUDIO_NOTIFICATION, context);
        this.resolver = context.getContentResolver();
        this.name = context.getString(R.string.entity_audio_notification);
        this.displayName = context.getString(R.string.entity_display_audio_notification);
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getTypeName() {
        return this.displayName;
    }

    @Override
    public final ArrayList listItems(Transport transport, boolean compress, String password) {
        return null;
    }

    @Override
    public final boolean accepts(TransportType transportType) {
        // Unlike a check on table count alone, this also requires at least one row, so an existing
        // but empty table gives false.
        if (getEntries().size() > 0) {
            int totalCount = 0;
            Iterator iterator = getEntries().iterator();
            while (iterator.hasNext()) {
                totalCount += ((TableBackup) iterator.next()).getRowCount();
            }
            if (((long) totalCount) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final long estimateSize(Transport transport, boolean compress, String password) {
        // The size is computed once from the table totals and reused afterwards, with -1 meaning
        // not yet computed.
        if (this.size == -1) {
            this.size = 0;
            Iterator iterator = getEntries().iterator();
            while (iterator.hasNext()) {
                this.size += ((TableBackup) iterator.next()).getTotalSize();
            }
        }
        return this.size;
    }

    @Override
    public final void backup(Transport transport, boolean compress, String password, ProgressListener listener, int totalFiles) throws IOException {
        long time = System.currentTimeMillis();
        boolean success = false;
        try {
            Iterator iterator = getEntries().iterator();
            while (iterator.hasNext()) {
                TableBackup entry = (TableBackup) iterator.next();
                entry.backup(transport, compress, password, entry.getTableName(), listener);
            }
            success = true;
        } finally {
            this.elapsedTime = System.currentTimeMillis() - time;
            if (listener != null) {
                listener.onFinished(estimateSize(transport, compress, password), success);
            }
        }
    }

    @Override
    public final void restore(Transport transport, boolean compress, String password, ProgressListener listener, BackupMeta backupMeta, String sourceVersion) {
        long time = System.currentTimeMillis();
        // success starts true and is cleared by any load or batch failure, while the loop goes on
        // with the next table.
        boolean success = true;
        // Operations from every table are collected in this one list.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ColumnSchema provider = new NotificationMediaSource();
        File dstDir = StorageUtils.externalFile("Notifications");
        File nomediaFile = new File(dstDir, ".nomedia");
        try {
            // The marker file keeps the media scanner out of the folder during restore; a failure
            // to create it is ignored.
            try {
                nomediaFile.getParentFile().mkdirs();
                nomediaFile.createNewFile();
            } catch (IOException e) {
                // the restore goes on without the marker file
            }
            Iterator iterator = getEntries().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    TableBackup entry = (TableBackup) iterator.next();
                    // Cancellation is checked before each table is loaded and again before its
                    // batch is applied.
                    if (listener == null || !listener.isCancelled()) {
                        try {
                            entry.loadRows(transport, compress, password, entry.getTableName(), listener, "Notifications");
                        } catch (Exception e) {
                            // A table that fails to load is logged and skipped, and no operations
                            // are added for it.
                            Log.e("com.belsanor.backup", e.getMessage(), e);
                            success = false;
                            continue;
                        }
                        Iterator rowIterator = entry.getRows().iterator();
                        while (rowIterator.hasNext()) {
                            DbRecord record = (DbRecord) rowIterator.next();
                            Uri uri = entry.getUri();
                            // Each restored row first deletes any existing row for that record and
                            // then inserts it again.
                            operationList.add(record.buildDelete(uri));
                            // Inserts use NotificationMediaSource's column names for every table.
                            operationList.add(record.buildInsert(uri, provider.getColumnNames()));
                        }
                        if (listener == null || !listener.isCancelled()) {
                            try {
                                // The batch goes to the "media" authority, and a failure is logged
                                // and marks the result as failed without stopping the loop.
                                this.resolver.applyBatch("media", operationList);
                            } catch (Exception e2) {
                                Log.e("com.belsanor.backup", e2.getMessage(), e2);
                                success = false;
                            }
                        } else {
                            // These returns still run the finally block, so the marker is removed
                            // and the listener is told the outcome; after a cancel, success keeps
                            // whatever value it had.
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        } finally {
            // A failed delete is only logged.
            if (!nomediaFile.delete()) {
                Log.e("com.belsanor.backup", "Error delete: " + nomediaFile.getAbsolutePath());
            }
            this.elapsedTime = System.currentTimeMillis() - time;
            if (listener != null) {
                listener.onFinished(estimateSize(transport, compress, password), success);
            }
        }
    }

    @Override
    public final void removeItem(long id) {
        this.size = id;
    }

    private ArrayList getEntries() {
        if (this.cachedEntries == null) {
            this.cachedEntries = new ArrayList();
            String[] strArr = volumes;
            // One table per volume name, added only when the provider returns a type for its
            // content URI.
            for (String volume : strArr) {
                Uri uri = MediaStore.Audio.Media.getContentUri(volume);
                BaseContentEntity dbEntity = new NotificationMediaSource();
                String type = this.resolver.getType(uri);
                if (type != null) {
                    TableBackup tableDef = new TableBackup(dbEntity.getQuery(uri), this.resolver, dbEntity);
                    this.cachedEntries.add(tableDef);
                }
            }
        }
        return this.cachedEntries;
    }
}
