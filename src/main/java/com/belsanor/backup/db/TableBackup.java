/*
 * Backs up and restores the rows that a content-provider query returns. During backup, queryRows
 * reads every row into DbRecords, keeping only the columns the ColumnSchema does not mark SKIP.
 * They are serialized as a row count followed by each record into a cache file, and that file is
 * then copied to the transport stream. During restore, loadRows reads the same layout back, and
 * the schema decides whether the table is cleared, whether rows are inserted with or without their
 * ids, and each field then applies its own restore step. Rows, field list, total size and row
 * count are all computed lazily and cached on the instance.
 */
package com.belsanor.backup.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.entity.ProgressListener;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import jcifs.util.transport.TransportException;

public class TableBackup {

	private static final String TAG = TableBackup.class.getSimpleName();
	
	private final ProviderQuery source;
	private final ColumnSchema policy;
	private final ContentResolver resolver;
	
	/**
	 * -1 means not yet computed. getTotalSize fills this from the loaded rows.
	 */
	private long totalSize = -1;
	/**
	 * -1 means not yet counted. getRowCount fills this with its own query and keeps it, so later
	 * provider changes are not seen.
	 */
	private int rowCount = -1;
	
	private ArrayList<DbRecord> rows = null;
	/**
	 * Built once from the first cursor and reused, so any later cursor must have the same column
	 * layout.
	 */
	private ArrayList<DbFieldInfo> fields = null;

	public TableBackup(Uri uri, ContentResolver resolver, ColumnSchema policy) {
		this.source = new ProviderQuery(uri);
		this.resolver = resolver;
		this.policy = policy;
	}
	
	public TableBackup(ProviderQuery source, ContentResolver resolver, ColumnSchema policy) {
		this.source = source;
		this.resolver = resolver;
		this.policy = policy;
	}
	
	public final ArrayList<DbRecord> getRows() {
		return rows;
	}
	
	public final void backup(Transport transport, boolean compress, String passwd, String path, 
			ProgressListener callback) throws IOException {
		
		Log.v("com.belsanor.backup", TAG + ":backup() from " + source.uri + " to " + path);
		
		// queryRows always leaves rows non-null, so an unreadable source still produces a backup
		// of zero rows.
		if (rows == null) {
			queryRows();
		}
		
		if (rows != null) {
			
			OutputStream fileOut = null;
			DataOutputStream data = null;
			String error = "";
			boolean cancelled = false;
			final int count = rows.size();
			// rows are written to a temporary file first and then copied to the target stream
			final String pathCashFile = BackupApplication.getAppContext().getCacheDir() + "/" + new Random().nextInt() + ".tablecashe";
			new File(pathCashFile).createNewFile();
			
			try {				
				fileOut = new FileOutputStream(pathCashFile);				
				data = new DataOutputStream(fileOut);
				// The layout is a row count followed by each record, which is what loadRows reads
				// back.
				data.writeInt(count);
				
				for (DbRecord record : rows) {
					record.write(transport, compress, passwd, data);
					if (callback != null) {
						callback.onProgress(record.getTotalLength());
						if (callback.isCancelled()) {
							cancelled = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				// TransportException messages are left out of the thrown text, so the user sees
				// only the generic connection error.
				error = (e instanceof TransportException) ? "" : e.getMessage();
				Log.e("com.belsanor.backup", e.getMessage(), e);
				
				if (data != null) {
					data.flush();
					data.close();
				} else if (fileOut != null) {
					fileOut.close();
				}
				if (fileOut != null) {
					try {
						fileOut.flush();
						fileOut.close();
					} catch (Exception e2) {}
				}
				if (new File(pathCashFile).exists())
					new File(pathCashFile).delete();
				throw new IOException(BackupApplication.getLocalizedString(R.string.backup_unknown_connection_error) + ": " + error);
			}
			
			data.flush();
			data.close();
			try {
				fileOut.flush();
				fileOut.close();
			} catch (Exception e) {}
			
			// A cancelled backup deletes the partial cache file, writes nothing to the target and
			// surfaces as an IOException.
			if (cancelled) {
				if (new File(pathCashFile).exists())
					new File(pathCashFile).delete();
				throw new IOException(BackupApplication.getLocalizedString(R.string.backup_unknown_connection_error) + ": " + error);
			}
			
			OutputStream write = null;
			InputStream cash = null;
			try {
				write = StreamUtils.openOutput(transport, compress, passwd, path);
				cash = new FileInputStream(pathCashFile);
				
				int readedBytes;
				byte[] buffer = new byte[4096];

				// Copies the cache file to the transport stream in 4 KB chunks.
				// StreamUtils.openOutput applies the compress and passwd settings.
				while (-1 != (readedBytes = cash.read(buffer)))
					write.write(buffer, 0, readedBytes);
				
				write.flush();
			} finally {
				if (cash != null)
					cash.close();
				if (write != null)
					write.close();
				if (new File(pathCashFile).exists())
					new File(pathCashFile).delete();
			}
			transport.completeTransfer(true);
		}
	}

	public final boolean restore(Transport transport, boolean compress, String passwd, String path, 
			ProgressListener callback, BackupMeta backupInfo, final String remPath) throws IOException {
		
		Log.v("com.belsanor.backup", TAG + ":restore() from " + path + " to " + source.uri);
		
		// Every row is loaded into memory before the table is touched.
		loadRows(transport, compress, passwd, path, callback, remPath);
		// A restore cancelled while loading leaves the table as it is.
		if (callback != null && callback.isCancelled()) {
			return true;
		}
		
		// With clearing on, rows matching the source selection are deleted first. If that delete
		// fails, the restore stops with false before anything is inserted.
		if (policy.isClearTable()) {
			try {
				resolver.delete(source.uri, source.selection, source.selectionArgs);
			} catch (Exception e) {
				Log.e("com.belsanor.backup", e.getMessage(), e);
				return false;
			}
		}
			
		boolean success = true;		
		for (DbRecord record : rows) {
			if (callback != null) {
				if (callback.isCancelled()) {
					break;
				}
			}
			
			// A failed insert marks the restore unsuccessful and skips applyTo and the progress
			// report for that row, but the remaining rows are still processed.
			if (policy.isInsertRows()) {
				// Without keepIds, the provider assigns new ids.
				ContentValues values = policy.isKeepIds() ? record.toContentValues() : record.toContentValuesWithoutId();
				try {
					resolver.insert(source.uri, values);
				} catch (Exception e) {
					Log.e("com.belsanor.backup", e.getMessage(), e);
					success = false;
					continue;
				}
			}
			
			try {
				// applyTo runs even when insertion is off, so field-level restores still happen
				// for a schema that only restores values.
				boolean result = record.applyTo(transport, compress, passwd, backupInfo);
				if (!result)
					success = result;		
			} catch (Exception e) {
				Log.e("com.belsanor.backup", e.getMessage(), e);
				success = false;
				continue;
			}
			// Progress is reported only for rows that got past both insert and applyTo.
			if (callback != null)
				callback.onProgress(record.getTotalLength());	
		}
		return success;
	}

	public final void sortRows() {
		Collections.sort(rows, new RecordComparator(this));
	}

	public final void replaceRows(Uri uri) {
		// Each row is reduced to the schema's column names, and those values must include _id
		// because the delete below is keyed on it.
		final ContentValues[] values = new ContentValues[rows.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = rows.get(i).toContentValuesFor(policy.getColumnNames());
		// Each existing row is removed by uri/_id, for example uri/42, and then all rows are
		// re-inserted in one bulkInsert.
		for (int i = 0; i < values.length; i++)
			resolver.delete(ContentUris.withAppendedId(uri, values[i].getAsLong("_id")), null, null);
		resolver.bulkInsert(uri, values);
	}
	
	/**
	 * Replaces any current rows with the records read from the stream. Returns true both after a
	 * full read and after a cancellation, which leaves rows holding only the records read so far.
	 * Read errors propagate as IOException once the streams are closed.
	 */
	public final boolean loadRows(Transport transport, boolean compress, String passwd,
			String path, ProgressListener callback, String remPath) throws IOException {
		
		InputStream in = null;
		DataInputStream data = null;
		try {
			in = StreamUtils.openInput(transport, compress, passwd, path);
			data = new DataInputStream(in);
			final int count = data.readInt();
			rows = new ArrayList<DbRecord>();
			
			for (int i = 0; i < count; i++) {
				DbRecord record = new DbRecord();
				record.read(data, transport, compress, passwd, remPath);
				rows.add(record);
				if (callback != null) {
					callback.onProgress(record.getTotalLength());	
					if (callback.isCancelled()) {
						return true;
					}
				}
			}
		} finally {
			if (data != null) {
				data.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return true;
	}
	
	public final long getTotalSize() {
		if (totalSize == -1) {
			// Set to 0 before summing, so the sum is cached even when there are no rows.
			totalSize = 0;
			if (rows == null) {
				queryRows();
			}
			Iterator<DbRecord> records = rows.iterator();
			while (records.hasNext()) {
				totalSize += records.next().getTotalLength();
			}
		}
		return totalSize;
	}
	
	public final int getRowCount() {
		
		if (rowCount == -1) {
			Cursor cursor = null;
			try {
				cursor = source.query(resolver);
				// A null cursor or a query exception both count as 0 rows.
				rowCount = cursor != null ? cursor.getCount() : 0;
			} catch (Exception e) {
				rowCount = 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return rowCount;
	}
	
	private ArrayList<DbFieldInfo> buildFields(Cursor cursor) {

		if (fields == null) {
			final String[] names = cursor.getColumnNames();	
			fields = new ArrayList<DbFieldInfo>(names.length);
			
			for (String name : names) {
				final ColumnType type = policy.getColumnType(name);
				// Columns the schema maps to SKIP are left out of the backup. The index is taken
				// from this cursor.
				if (type != ColumnType.SKIP) {
					DbFieldInfo info = new DbFieldInfo(name, cursor.getColumnIndex(name), type);
					fields.add(info);
				}
			}
		}
		return fields;
	}
	
	private void queryRows() {
		// Reset first, so a failed query still leaves an empty list rather than null.
		rows = new ArrayList<DbRecord>();

		try {
			Cursor cursor = source.query(resolver);
			if (cursor == null) {
				throw new Exception(BackupApplication.getLocalizedString(R.string.dbtable_can_not_query_data));
			} else {
				ArrayList<DbFieldInfo> fields = buildFields(cursor);

				Log.d("com.belsanor.backup", "query: " + source.uri);
				
				if (cursor.moveToFirst()) {
					do {
						DbRecord record = new DbRecord();
						for (DbFieldInfo field : fields) {
							record.addFromCursor(cursor, field);
						}
						rows.add(record);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		}
	}
	
	public final Uri getUri() {
		return source.uri;
	}
	
	/**
	 * Builds a name from the URI path. Edge slashes are dropped and inner slashes become
	 * underscores, so "/contacts/raw/" gives "contacts_raw". A missing or empty path gives "data".
	 */
	public final String getTableName() {
		
		if (source.uri == null) {
			return "data";
		} else {
			String path = source.uri.getEncodedPath();
			if (TextUtils.isEmpty(path)) {
				return "data";
			} else {
				if (path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				if (path.length() == 0) {
					return "data";
				}
				return path.replace('/', '_');
			}
		}
		
	}
	
}
