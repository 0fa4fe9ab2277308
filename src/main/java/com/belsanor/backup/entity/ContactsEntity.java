/*
 * Backs up and restores the device's raw contacts through ContactSnapshot. Backup serializes every
 * non-deleted raw contact into a temporary cache file as an int count followed by snapshots. Only
 * after that succeeds does it copy the file into the transport's "contacts" stream. Restore reads
 * that stream back in the same order, clears all existing raw contacts, and reinserts each
 * snapshot as its own batch. Both paths report per-contact sizes to the listener and always end
 * with onFinished.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.belsanor.backup.config.TransportType;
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

public class ContactsEntity extends BackupHandler {
	private static final String TAG = ContactsEntity.class.getSimpleName();

	private final ContentResolver resolver;
	private final String description;
	private String name = null;
	/**
	 * Minus one means not yet computed; removeItem can overwrite the cached value.
	 */
	private long totalSize = -1;

	public ContactsEntity(final Context context, EntityType entity) {
		super(entity, context);
		this.resolver = context.getContentResolver();
		this.name = entity.getName(context);
		this.description = entity.getDisplayName(context);
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getTypeName() {
		return this.description;
	}

	@Override
	public final ArrayList listItems(final Transport transport, final boolean compress, final String password) {
		return null;
	}

	@Override
	public final long estimateSize(final Transport transport, final boolean compress, final String password) {
		// Sizes are summed once by loading a full snapshot per raw contact; this query has no
		// DELETED filter, unlike the one in backup.
		if (this.totalSize == -1) {
			totalSize = 0;
			Cursor cursor = resolver.query(RawContacts.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						final long idColumn = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
						ContactSnapshot snapshot = new ContactSnapshot();
						ContactSnapshot.loadFromRawContact(snapshot, resolver, idColumn);
						totalSize += snapshot.getSize();
					}
				} finally {
					cursor.close();
				}
			}
		}

		return this.totalSize;
	}

	@Override
	public final void backup(final Transport transport, final boolean compress, final String password,
			final ProgressListener listener, int from) throws IOException {
		long total = 0;
		boolean ok = false;
		File tmp = null;
		try {
			// Writing to a temp file first means the transport stream is opened only once every
			// contact was read without error or cancellation.
			tmp = File.createTempFile("contacts_", null, context.getCacheDir());
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				final Cursor cursor = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + " <> 1", null, null);
				if (cursor != null) {
					fos = new FileOutputStream(tmp);
					dos = new DataOutputStream(fos);
					// The header is the cursor's row count, which must equal the number of
					// snapshots written for restore to read them back.
					dos.writeInt(cursor.getCount());
					total = 0;
					try {
						while (cursor.moveToNext()) {
							final long idColumn = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
							ContactSnapshot snapshot = new ContactSnapshot();
							ContactSnapshot.loadFromRawContact(snapshot, resolver, idColumn);
							snapshot.writeTo(dos);
							if (listener != null) {
								listener.onProgress(snapshot.getSize());

								if (listener.isCancelled()) {
									// Returning here skips ok = true, so nothing reaches the
									// transport; the outer finally still deletes the temp file and
									// reports onFinished with the partial total and false.
									return;
								}
							}
							total += snapshot.getSize();
						}
					} finally {
						cursor.close();
					}
					ok = true;
				}
			} finally {
				if (dos != null) {
					dos.close();
				} else if (fos != null) {
					fos.close();
				}
			}

			// Store into the real backup
			OutputStream output = null;
			InputStream input = null;
			if (ok) {
				try {
					// Opens the OutputStream, if possible, with encryption
					// enabled
					output = StreamUtils.openOutput(transport, compress, password, "contacts");
					input = new FileInputStream(tmp);

					// Copies the temp file into the transport stream 4096 bytes at a time until
					// read returns -1.
					final byte[] buf = new byte[4096];
					int i = 0;
					while ((i = input.read(buf)) != -1) {
						output.write(buf, 0, i);
					}
				} catch (Throwable e) {
					// A failed copy sets ok back to false, so the listener learns of the failure
					// while the exception propagates.
					ok = false;
					throw e;
				} finally {
					if (input != null) {
						input.close(); // this also closes tmp
					}

					if (output != null) {
						output.close();
					}
				}

				// The transfer is completed only after both streams were closed.
				transport.completeTransfer(true);
			}
		} finally {
			// The temp file is removed on every path; a failed delete is only logged.
			if (tmp != null && tmp.exists() && !tmp.delete()) {
				Log.e("com.example.backup", TAG + ".backup: can't delete file " + tmp);
			}

			if (listener != null) {
				listener.onFinished(total, ok);
			}
		}
	}

	@Override
	public final void restore(final Transport transport, final boolean compress, final String password, final ProgressListener listener,
			final BackupMeta info, String backupid) throws OperationApplicationException, RemoteException, IOException {
		long total = 0;
		boolean ok = false;
		try {
			InputStream input = null;
			DataInputStream dis = null;
			try {
				// Opens the InputStream, if possible, with decryption enabled
				input = StreamUtils.openInput(transport, compress, password, "contacts");
				dis = new DataInputStream(input);
				// The count matches the header written by backup; the delete below passes
				// CALLER_IS_SYNCADAPTER, so the provider removes raw contacts outright instead of
				// only flagging them deleted.
				final int count = dis.readInt();
				// The device's contacts give way only once the backup could be read.
				this.resolver.delete(
						RawContacts.CONTENT_URI.buildUpon()
								.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
				// Each contact is inserted in its own batch, so if one batch fails the contacts
				// inserted before it remain.
				for (int i = 0; i < count; ++i) {
					final ContactSnapshot snapshot = new ContactSnapshot();
					snapshot.readFrom(dis);
					final ArrayList<ContentProviderOperation> actions = snapshot.buildInsertOperations();
					this.resolver.applyBatch(ContactsContract.AUTHORITY, actions);

					if (listener != null) {
						listener.onProgress(snapshot.getSize());

						if (listener.isCancelled()) {
							// Cancelling leaves the loop normally, so ok still becomes true:
							// cancelling after 3 of 10 contacts reports onFinished with those 3
							// sizes and true.
							break;
						}
					}
					total += snapshot.getSize();
				}

			} finally {
				if (dis != null) {
					dis.close();
				} else if (input != null) {
					input.close();
				}
			}
			ok = true;
		} finally {
			if (listener != null) {
				listener.onFinished(total, ok);
			}
		}
	}

	@Override
	public final void removeItem(long i) {
		totalSize = i;
	}

	@Override
	public final boolean accepts(TransportType transportType) {
		// Accepted for any transport type, as long as the contacts provider resolves a MIME type
		// for raw contacts.
		return resolver.getType(RawContacts.CONTENT_URI) != null;
	}
}
