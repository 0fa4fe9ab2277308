package com.belsanor.backup.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.provider.TransportConfigTable;

import java.io.IOException;

/**
 * One row of TransportConfigTable. The config bytes are deserialized on first use and the result
 * is cached.
 */
public final class ConfigEntity {
	public long id;
	public String type;
	public String displayName;
	public String description;
	public byte[] configBytes;
	private AbstractConfig config;

	/**
	 * Loads {@link ConfigEntity} instance with the given id from the {@link
	 * TransportConfigTable#CONTENT_URI} category or returns {@code null} if no
	 * entity with given id exists.
	 * <p>
	 * Use {@link #queryOne(ContentResolver, Uri)} as a common wrapper.
	 * 
	 * @param resolver
	 *            the resolver to send query
	 * @param id
	 *            ID of entity to load, must be positive number
	 * @return loaded entity object, or {@code null} if no entity with given ID
	 *         exists or id is negative or zero
	 * @see #queryOne(ContentResolver, Uri)
	 */
	public static final ConfigEntity load(ContentResolver resolver, long id) {
		// Ids of zero or below are never queried. An entity not yet inserted still has id 0, so
		// this returns null for it.
		return id > 0 ? queryOne(resolver, ContentUris.withAppendedId(
				TransportConfigTable.CONTENT_URI, id)) : null;
	}

	/**
	 * Queries {@link ConfigEntity} from the provided {@link Uri} and returns
	 * first entity or {@code null} if no entities exist on given {@code uri}.
	 * 
	 * @param resolver
	 *            the resolver to send query
	 * @return loaded entity object, or {@code null} if no entities exist on
	 *         given {@code uri}
	 */
	private static final ConfigEntity queryOne(ContentResolver resolver, Uri uri) {
		// A null cursor is treated like no match. Only the first row is used, and the cursor is
		// always closed.
		Cursor cursor = resolver.query(uri,
				TransportConfigTable.PROJECTION, null, null, null);
		ConfigEntity config = null;

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					config = new ConfigEntity(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		return config;
	}

	public ConfigEntity() {
	}

	/**
	 * Sets the entity fields using the provided cursor reading from the {@link
	 * TransportConfigTable#CONTENT_URI} category.
	 */
	public ConfigEntity(Cursor cursor) {
		this.id = cursor.getLong(cursor
				.getColumnIndexOrThrow("_id"));
		this.type = cursor.getString(cursor
				.getColumnIndexOrThrow("type"));
		this.displayName = cursor
				.getString(cursor
						.getColumnIndexOrThrow("display_name"));
		this.description = cursor
				.getString(cursor
						.getColumnIndexOrThrow("description"));
		this.configBytes = cursor
				.getBlob(cursor
						.getColumnIndexOrThrow("config"));
	}

	/**
	 * Updates {@link #configBytes}, {@link #type} and {@link #description}
	 * with values provided in {@link AbstractConfig} instance.
	 * 
	 * @param config
	 *            a {@link AbstractConfig} instance containing the data
	 * @throws IOException
	 *             if can't serialize config object to binary data
	 */
	public final void setConfig(AbstractConfig config) throws IOException {
		// displayName is left untouched and must be set separately. The cached config from
		// getConfig is dropped, so the next call reads these bytes.
		this.configBytes = config.serialize();
		this.config = null;
		this.type = config.getType().name();
		this.description = config.getDisplayPath();
	}

	/**
	 * Returns the {@link AbstractConfig} deserialized from {@link #configBytes}.
	 * The result is cached after the first call.
	 * 
	 * @return a {@link AbstractConfig} instance instantiated from
	 *         {@link #configBytes}
	 * @throws IOException
	 *             if can't deserialize object instance from binary data
	 * @throws ClassNotFoundException
	 *             if can't find the class of serialized object
	 */
	public final AbstractConfig getConfig() throws IOException,
			ClassNotFoundException {
		// Once cached, the object is returned until setConfig, even if configBytes is assigned
		// directly. Null bytes make deserialize throw.
		if (config == null) {
			this.config = AbstractConfig.deserialize(configBytes);
		}
		return config;
	}

	/**
	 * Returns the URI of this entity in {@link TransportConfigTable#CONTENT_URI}
	 * category.
	 * <p>
	 * If the entity is not yet inserted, then {@link #id} is still zero, but
	 * the category of the returned {@link Uri} is correct.
	 * 
	 * @return {@link Uri} instance pointing to this entity in the {@link
	 *         TransportConfigTable#CONTENT_URI} category
	 */
	public final Uri getUri() {
		// With id 0 this points at id 0 under CONTENT_URI, which load never queries.
		return ContentUris.withAppendedId(TransportConfigTable.CONTENT_URI, id);
	}

	/**
	 * Returns {@link ContentValues} representation of this transport config.
	 * 
	 * @return a {@link ContentValues} instance representing this transport
	 *         config, never {@code null}
	 */
	public final ContentValues toContentValues() {
		// _id is not put, so these values never change the row id. The config is stored as the
		// serialized blob.
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("display_name", displayName);
		values.put("description", description);
		values.put("config", configBytes);
		return values;
	}
}
