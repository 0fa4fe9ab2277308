/*
 * Backs up and restores the podcast rows of the MediaStore audio table as one handler kind.
 * loadItems builds one TableBackup per known volume from a PodcastQuery, once per instance, and
 * accepts, estimateSize, backup and restore all walk that same cached list. estimateSize keeps the
 * summed table size in cachedSize, and removeItem overwrites it with a value read from saved
 * metadata. restore places a .nomedia marker in the Podcasts folder, reloads each table's rows,
 * and turns every row into a delete followed by an insert. It applies them as a MediaStore batch
 * and removes the marker on every exit path.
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

public final class AudioPodcastEntity extends BackupHandler {

    private final ContentResolver resolver;
    /**
     * Volumes probed for an audio table; only the external volume is listed, so loadItems builds
     * at most one TableBackup.
     */
    private static final String[] volumeNames = { "external" };

    /**
     * Filled lazily by loadItems and only assigned when null, so every later call reuses the same
     * tables.
     */
    private ArrayList items = null;
    /**
     * -1 means not yet computed, because 0 is a valid summed size.
     */
    private long cachedSize = -1;
    private long lastDuration = 0;

    private final String name;
    private final String displayName;

    public AudioPodcastEntity(Context context) {
	super(EntityType.AUDIO_PODCAST, context);

	resolver = context.getContentResolver();
	name = context.getString(R.string.entity_audio_podcast);
	displayName = context.getString(R.string.entity_display_audio_podcast);
    }

    @Override
    public String getName() {
	return name;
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
    public boolean accepts(TransportType type) {
	// The first call here also queries the provider through loadItems.
	final ArrayList items = loadItems();
	if (items.size() > 0) {
	    int totalRows = 0;

	    final Iterator i = items.iterator();
	    while (i.hasNext()) {
		final TableBackup item = (TableBackup) i.next();
		totalRows += item.getRowCount();
	    }
	    // True only when at least one row exists across all tables; an empty table list or tables
	    // with zero rows both give false.
	    if (totalRows > 0L) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public long estimateSize(Transport transport, boolean compress, String password) {
	// Summed once: tables of 4096 and 1024 bytes give 5120, which is returned on every later call
	// until removeItem replaces it.
	if (cachedSize == -1L) {
	    cachedSize = 0L;

	    final Iterator i = loadItems().iterator();
	    while (i.hasNext()) {
		final TableBackup item = (TableBackup) i.next();
		cachedSize += item.getTotalSize();
	    }
	}

	return cachedSize;
    }

    @Override
    public void backup(final Transport transport, final boolean compress, final String password, final ProgressListener callback, int flags) throws IOException {
	final long startTime = System.currentTimeMillis();
	// Stays false if any table backup throws; the exception still propagates after finally reports
	// completion.
	boolean success = false;
	try {
	    final Iterator i = loadItems().iterator();
	    while (i.hasNext()) {
		final TableBackup item = (TableBackup) i.next();
		item.backup(transport, compress, password, item.getTableName(), callback);
	    }

	    success = true;
	} finally {
	    lastDuration = System.currentTimeMillis() - startTime;
	    if (callback != null) {
		// The size reported is the cached estimate, not a count of bytes actually written.
		callback.onFinished(estimateSize(transport, compress, password), success);
	    }
	}
    }

    @Override
    public void restore(Transport transport, boolean compress, String password, ProgressListener callback, BackupMeta bucketMeta, String dir) {
	final long startTime = System.currentTimeMillis();
	boolean success = true;

	final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	final ColumnSchema table = new PodcastQuery();

	// A .nomedia file makes the Android media scanner skip this folder while restored files are
	// placed there; the finally block deletes it again.
	final File noMediaFile = new File(StorageUtils.externalFile("Podcasts"), ".nomedia");

	try {
	    try {
		noMediaFile.getParentFile().mkdirs();
		// A failure to create the marker is ignored and the restore goes on.
		noMediaFile.createNewFile();
	    } catch (IOException e) {
		// Nothing to do with this
	    }

	    success = true;
	    final Iterator i = loadItems().iterator();
	    while (i.hasNext()) {
		TableBackup item = (TableBackup) i.next();

		// Stop processing if user canceled
		if ((callback != null) && (callback.isCancelled())) {
		    // Returning here still runs finally, so the marker is deleted and onFinished reports
		    // the current success value.
		    return;
		}

		try {
		    // A load failure marks the run as failed and skips only this table.
		    item.loadRows(transport, compress, password, item.getTableName(), callback, "Podcasts");
		} catch (Exception e) {
		    Log.e("com.belsanor.backup", e.getMessage(), e);
		    success = false;
		    continue;
		}

		final Iterator /* <DbRecord> */rows = item.getRows().iterator();
		while (rows.hasNext()) {
		    final DbRecord row = (DbRecord) rows.next();
		    final Uri contentUri = item.getUri();
		    // The delete is queued before the insert, and a batch applies operations in list
		    // order, so the row's existing entry is removed before it is added again.
		    operations.add(row.buildDelete(contentUri));
		    // Only the columns that PodcastQuery lists are written by the insert.
		    operations.add(row.buildInsert(contentUri, table.getColumnNames()));
		}

		// Stop processing if user canceled
		if ((callback != null) && (callback.isCancelled())) {
		    return;
		}

		try {
		    // A failed batch sets success to false but does not stop the loop.
		    resolver.applyBatch(MediaStore.AUTHORITY, operations);
		} catch (Exception e) {
		    Log.e("com.belsanor.backup", e.getMessage(), e);
		    success = false;
		}
	    }
	} finally {
	    // Runs on every exit, including a cancel or an exception.
	    if (!noMediaFile.delete()) {
		Log.e("com.belsanor.backup", "Error delete: " + noMediaFile.getAbsolutePath());
	    }
	    lastDuration = System.currentTimeMillis() - startTime;
	    if (callback != null) {
		callback.onFinished(estimateSize(transport, compress, password), success);
	    }
	}
    }

    @Override
    public void removeItem(long size) {
	// Replaces the cached estimate with the size stored in backup metadata, so estimateSize no
	// longer sums the tables.
	cachedSize = size;
    }

    private ArrayList loadItems() {
	if (items == null) {
	    items = new ArrayList();

	    for (String volumeName : volumeNames) {
		final Uri baseUri = MediaStore.Audio.Media.getContentUri(volumeName);
		final BaseContentEntity fileQuery = new PodcastQuery();

		// Only load this volume if the provider knows its type
		if (resolver.getType(baseUri) != null) {
		    // The query is built from the volume's content URI, and the same PodcastQuery also
		    // serves as the table's column schema.
		    final TableBackup entry = new TableBackup(fileQuery.getQuery(baseUri), resolver, fileQuery);
		    items.add(entry);
		}
	    }
	}

	return items;
    }

}
