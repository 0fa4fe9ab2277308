package com.belsanor.backup.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Arguments for one ContentResolver.query call. selectionArgs and sortOrder are always null, so
 * selection holds literal values and rows come in the provider's default order.
 */
public final class ProviderQuery {
	
	/** The ID based uri to the table */
	public final Uri uri;
	
	/** An array of projections (may be null) */
	private String[] projection;
	
	/** The selection text condition (may be null) */
	public final String selection;
	
	/** The selection arguments (always null) */
	public final String[] selectionArgs;
	
	/** The sort order (always null) */
	private String sortOrder;
	
	/**
	 * Constructor
	 */
	public ProviderQuery(final Uri uri) {
		this.uri = uri;
		this.projection = null;
		this.selection = null;
		this.selectionArgs = null;
		this.sortOrder = null;
	}
	
	/**
	 * Constructor
	 */
	public ProviderQuery(final Uri uri, final String[] projection,
			final String selection) {
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = null;
		this.sortOrder = null;
	}
	
	/**
	 * Execute the query and return the cursor
	 * 
	 * @param contentResolver
	 * @return cursor to the queried data
	 */
	public final Cursor query(ContentResolver contentResolver) {
		// The resolver may return null. The caller owns the cursor and must close it.
		return contentResolver.query(this.uri, this.projection, this.selection,
				this.selectionArgs, this.sortOrder);
	}
}
