/*
 * Wraps the content provider URIs of one entity type as a list of table backups, built once by the
 * constructor. A URI is kept only when its provider authority is listed on the device and its data
 * type resolves, with calendar URIs kept even without a type. backup and restore walk the tables
 * in order, each reading or writing under a flat name derived from its URI path. The total size is
 * summed once and cached, and each run records its duration and notifies an optional progress
 * listener when it ends.
 */
package com.belsanor.backup.entity;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.db.ProviderSchema;
import com.belsanor.backup.db.TableBackup;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.PackageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class ContentResolverEntity extends BackupHandler {
	private String name = null;

	/**
	 * -1 marks the size as not yet computed; estimateSize fills it once and removeItem can
	 * overwrite it.
	 */
	private long size = -1;

	/**
	 * Milliseconds taken by the last backup or restore, recorded even when that run throws.
	 */
	private long lastDuration = 0;
	
	private final String rootPath;

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final String getTypeName() {
		return rootPath;
	}

	/**
	 * Stays empty when the type has no URIs; otherwise holds only the tables accepted by the
	 * constructor.
	 */
	private ArrayList entities = new ArrayList();

	/**
	 * Ignores the transport type: true only when the constructor kept at least one table.
	 */
	@Override
	public final boolean accepts(TransportType transportId) {
		return this.entities.size() > 0;
	}

	@Override
	public final ArrayList listItems(Transport transport, boolean compress, String password) {
		return null;
	}

	@Override
	public final long estimateSize(Transport transport, boolean compress, String password) {
		// Sums each table's total size on the first call and caches it; an empty table list caches
		// 0, so later calls skip the loop.
		if (this.size == -1) {
			this.size = 0;
			for (Iterator it = entities.iterator(); it.hasNext();) {
				TableBackup entity = (TableBackup) it.next();
				this.size += entity.getTotalSize();
			}
		}
		return this.size;
	}

	@Override
	public final void backup(Transport transport, boolean compress, String password, ProgressListener progress,
			int position) throws IOException {
		final long startTime = System.currentTimeMillis();
		try {
			for (Iterator it = entities.iterator(); it.hasNext();) {
				TableBackup entity = (TableBackup) it.next();
				final String fullPath = uriToPath(entity.getUri());
				Log.v("com.belsanor.backup", "backup() from " + entity.getUri() + " to " + fullPath);
				entity.backup(transport, compress, password, fullPath, progress);
			}
		} finally {
			// The finally block runs even if a table throws, so the duration is recorded and a
			// given listener is notified with the cached estimate as the size.
			this.lastDuration = System.currentTimeMillis() - startTime;
			if (progress != null)
				progress.onFinished(estimateSize(transport, compress, password), true);
		}
	}

	@Override
	public final void restore(Transport transport, boolean compress, String password, ProgressListener progress,
			BackupMeta meta, String contactsAccountName) throws IOException {
		final long startTime = System.currentTimeMillis();
		boolean success = true;
		try {
			// Every table is attempted even after one fails; success ends false if any table
			// returns false, e.g. true, false, true gives false.
			for (Iterator it = entities.iterator(); it.hasNext();) {
				TableBackup entity = (TableBackup) it.next();
				final String fullPath = uriToPath(entity.getUri());
				Log.v("com.belsanor.backup", "restore() from " + fullPath + " to " + entity.getUri());
				boolean nr = entity.restore(transport, compress, password, fullPath, progress, meta,
						contactsAccountName);
				success = (success && nr);
			}
		} finally {
			this.lastDuration = System.currentTimeMillis() - startTime;
			if (progress != null)
				progress.onFinished(estimateSize(transport, compress, password), success);
		}
	}

	@Override
	public final void removeItem(long size) {
		// Overwrites the cached estimate, so estimateSize returns this value next time instead of
		// summing the tables.
		this.size = size;
	}

	// Turns the URI path into a flat name: "data" when empty, slashes replaced with '_'.
	private static String uriToPath(final Uri uri) {
		// For "/events/" the trailing and then the leading slash are removed, giving "events";
		// "/a/b" gives "a_b"; a null URI, an empty path or a bare "/" stays "data".
		String result = "data";
		if (uri != null) {
			String path = uri.getEncodedPath();
			if (!TextUtils.isEmpty(path)) {
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
				if (path.startsWith("/"))
					path = path.substring(1);
				if (path.length() != 0) {
					result = path.replace('/', '_');
				}
			}
		}
		return result;
	}

	public ContentResolverEntity(Context context, EntityType entityType) {
		super(entityType, context);

		this.name = entityType.getName(context);
		
		rootPath = entityType.getDisplayName(context);

		/** Detect all entities */
		final Uri[] urls = entityType.getUris();
		// When the type has no URIs the field keeps its initial empty list, so accepts returns
		// false.
		if (urls != null) {
			// Build resources
			final ContentResolver cr = context.getContentResolver();

			this.entities = new ArrayList(urls.length);
			// A URI is kept only if its authority appears among the provider authorities
			// PackageUtils lists.
			final ArrayList authorities = PackageUtils.listProviderAuthorities(context);

			for (Uri uri : urls) {
				if (authorities.contains(uri.getAuthority())) {
					String dataType = null;
					try {
						// Any exception from getType is swallowed and treated as no type; calendar
						// URIs are kept even then, while other untyped URIs are dropped.
						dataType = cr.getType(uri);
					} catch (Exception err) {
					}
					if (dataType != null || this.getType() == EntityType.CALENDAR) {
						ProviderSchema dbAdapter = new ProviderSchema(uri);
						// The first two flags are the inverse of the type's settings.
						dbAdapter.setClearTable(!entityType.isKeepExistingRows());
						dbAdapter.setInsertRows(!entityType.isSkipInsert());
						dbAdapter.setKeepIds(entityType.isKeepIds());
						entities.add(new TableBackup(uri, cr, dbAdapter));
					}
				}
			}
		}
	}
}
