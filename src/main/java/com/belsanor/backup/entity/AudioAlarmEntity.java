/*
 * Backs up and restores alarm audio entries from the device media store's external volume.
 * loadItems builds and caches one TableBackup per volume whose content URI reports a type, and
 * accepts, estimateSize, backup and restore all work from that cached list. Restore reads each
 * table's rows from the transport and queues a delete then an insert for each row. It applies them
 * as a batch on the media store authority while a .nomedia marker sits in the Alarms folder. Both
 * runs record their duration and report to the listener even when they fail.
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

public final class AudioAlarmEntity extends BackupHandler {
	private static final String[] EXTERNAL_VOLUMES = { "external" };

	/**
	 * Filled once by loadItems and never reset, so every later call sees the same tables.
	 */
	private ArrayList cachedItems = null;
	/**
	 * -1 marks the size as not yet computed; estimateSize fills it and removeItem overwrites it.
	 */
	private long cachedSize = -1L;

	/** Duration in milliseconds of the last backup or restore run, 0 if none
	 * has run yet. */
	private long lastDuration = 0L;

	private final ContentResolver resolver;
	private final String entityName;
	private final String displayName;

	public AudioAlarmEntity(Context context) {
		super(EntityType.AUDIO_ALARM, context);
		
		resolver = context.getContentResolver();
		entityName = context.getString(R.string.entity_audio_alarm);
		displayName = context.getString(R.string.entity_display_audio_alarm);
	}
	
	@Override
	public String getName() {
		return entityName;
	}
	
	@Override
	public String getTypeName() {
		return displayName;
	}
	
	@Override
	public ArrayList listItems(Transport transport, boolean compress, String password) {
		return null;
	}

	@Override
	public boolean accepts(TransportType transportType) {
		boolean rv = false;
		
		final ArrayList tables = loadItems();
		if (tables.size() > 0) {
			int totalRowCount = 0;
			for (TableBackup t : (ArrayList<TableBackup>)tables) {
				totalRowCount += t.getRowCount();
			}

			// True only when the cached tables hold at least one row in total; for example tables
			// with 0 and 3 rows sum to 3, so this accepts.
			rv = totalRowCount > 0L;
		}

		return rv;
	}

	@Override
	public long estimateSize(Transport transport, boolean compress, String password) {
		// The sum of table sizes is computed once per instance; later calls return the stored
		// value.
		if (cachedSize == -1L) {
			cachedSize = 0L;
			final ArrayList tables = loadItems();
			for (TableBackup t : (ArrayList<TableBackup>)tables) {
				cachedSize += t.getTotalSize();
			}
		}

		return cachedSize;
	}

	@Override
	public void backup(Transport transport, boolean compress, String password, ProgressListener progress, int maxSize) throws IOException {
		final long startTimestamp = System.currentTimeMillis();

		boolean success = false;
		try {
			for (TableBackup t : (ArrayList<TableBackup>)loadItems()) {
				t.backup(transport, compress, password, t.getTableName(), progress);
			}
			success = true;
		} finally {
			// Runs in finally, so the duration is recorded and onFinished reports success as false
			// when any table backup throws.
			lastDuration = System.currentTimeMillis() - startTimestamp;
			if (progress != null) {
				progress.onFinished(estimateSize(transport, compress, password), success);
			}
		}
	}

	@Override
	public void restore(Transport transport, boolean compress, String password,
			ProgressListener progress, BackupMeta backupInfo,
			String basePackagePath) {
		final long startTimestamp = System.currentTimeMillis();

		// Starts true and is cleared by any table whose load or batch fails, while the loop goes
		// on to the next table.
		boolean success = true;

		// List of changes to apply
		final ArrayList<ContentProviderOperation> operations =
			new ArrayList<ContentProviderOperation>();
		final ColumnSchema schema = new AlarmMediaSource();

		// Temporary .nomedia marker in the alarms folder, deleted when done
		final File dirAlarms = StorageUtils.externalFile("Alarms");
		final File mediaFile = new File(dirAlarms, ".nomedia");

		try {
			try {
				mediaFile.getParentFile().mkdirs();
				// The marker is made before any row is written and removed in finally; failure to
				// create it is ignored and the restore proceeds.
				mediaFile.createNewFile();
			} catch (IOException ex) {
				// Ignored
			}

			for (TableBackup t : (ArrayList<TableBackup>)loadItems()) {
				if (progress != null && progress.isCancelled()) {
					// Returning here still runs the finally block, so the marker is deleted and
					// the listener is told.
					return;
				}

				try {
					t.loadRows(transport, compress, password, t.getTableName(), progress, "Alarms");
				} catch (Exception ex) {
					Log.e("com.belsanor.backup", ex.getMessage(), ex);
					success = false;
					continue;
				}

				for (DbRecord row : (ArrayList<DbRecord>)t.getRows()) {
					final Uri uri = t.getUri();

					// Each row adds a delete followed by an insert, in that order, so the delete
					// is applied before the row is inserted again.
					operations.add(row.buildDelete(uri));
					operations.add(row.buildInsert(uri, schema.getColumnNames()));
				}

				if (progress != null && progress.isCancelled()) {
					return;
				}

				try {
					// A failed batch marks the run unsuccessful but does not stop later tables.
					resolver.applyBatch(MediaStore.AUTHORITY, operations);
				} catch (Exception ex) {
					Log.e("com.belsanor.backup", ex.getMessage(), ex);
					success = false;
				}
			}
		} finally {
			if (!mediaFile.delete()) {
				Log.e("com.belsanor.backup", "Error delete: " + mediaFile.getAbsolutePath());
			}

			lastDuration = System.currentTimeMillis() - startTimestamp;
			if (progress != null) {
				progress.onFinished(estimateSize(transport, compress, password), success);
			}
		}
	}

	@Override
	public void removeItem(long itemSize) {
		cachedSize = itemSize;
	}

	private ArrayList loadItems() {
		if (cachedItems == null) {
			cachedItems = new ArrayList();

			for (String volume : EXTERNAL_VOLUMES) {
				final Uri uri = MediaStore.Audio.Media.getContentUri(volume);
				final BaseContentEntity source = new AlarmMediaSource();
				final String type = resolver.getType(uri);
				// A null type means the provider does not serve this volume, so no table is added
				// for it.
				if (type != null) {
					final TableBackup tableBackup = new TableBackup(source.getQuery(uri), resolver, source);
					cachedItems.add(tableBackup);
				}
			}
		}

		return cachedItems;
	}
}
