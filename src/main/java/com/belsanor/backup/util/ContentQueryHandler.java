package com.belsanor.backup.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Helper class to make asynchronous call to content provider, 
 * passing the returned cursor to the UI thread.
 */
public class ContentQueryHandler extends AsyncQueryHandler {
	
	/* ====== STATIC FIELDS ====== */
	
	private static final String TAG = ContentQueryHandler.class.getSimpleName();
	
	/* ========== FIELDS ========== */
	
	private boolean operationComplete = false;
	
	/**
	 * Held weakly so a pending operation does not keep its listener or consumer alive.
	 */
	private WeakReference<QueryTarget> listenerRef;
	private WeakReference<CursorHandler> cursorConsumerRef;

	/* ========= CONSTRUCTORS ===== */
	
	public ContentQueryHandler(ContentResolver contentResolver, CursorHandler cursorConsumer) {
		super(contentResolver);
		cursorConsumerRef = new WeakReference<CursorHandler>(cursorConsumer);
	}
	
	/* ======= PUBLIC INTERFACE ===== */
	
	public final void queryUri(Uri uri) {
		// operationComplete is false while an operation is in flight and becomes true once a
		// completion callback arrives.
		operationComplete = false;
		startQuery(-1, null, uri, null, null, null, null);
	}
	
	public final void queryWithArgs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		operationComplete = false;
		startQuery(-1, null, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	public final void deleteByUri(Uri uri) {
		operationComplete = false;
		startDelete(-1, null, uri, null, null);
	}
	
	/* ====== ASYNC EVENT HANDLERS ====== */
	
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Completion callbacks run on the thread that created this handler.
		Log.i("com.belsanor.backup", TAG + ".onQueryComplete(token=" + token + ")");
		operationComplete = true;
		QueryTarget queryTarget = listenerRef == null ? null : listenerRef.get();
		CursorHandler cursorConsumer = cursorConsumerRef == null ? null : cursorConsumerRef.get();
		
		// If both receivers are gone, the cursor is closed here; otherwise the consumer receives
		// it, possibly null, and must close it.
		if (queryTarget == null && cursorConsumer == null) {
			// The listener and cursor consumer have both been garbage collected
			if (cursor != null) cursor.close();
		}
		else if (cursorConsumer != null) cursorConsumer.handleCursor(cursor);
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		operationComplete = true;
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		operationComplete = true;
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		operationComplete = true;
	}
}
