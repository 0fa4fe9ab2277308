/*
 * Exposes the backup database through a ContentProvider. Each call parses its Uri with EntryUri to
 * pick a table and an extra selection, merges that selection with the caller's through
 * SelectionBuilder, runs the SQL and notifies observers when rows change. query registers the Uri
 * for change notification, insert replaces rows that conflict, and applyBatch runs all of its
 * operations in one transaction.
 */
package com.belsanor.backup.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.belsanor.backup.util.SelectionBuilder;

import java.util.ArrayList;

/**
* Provider that exposes {@link BackupTaskTable} and {@link EntityTypeTable}
* allow adding backup tasks.
*/
public class DbProvider extends ContentProvider {
  private BackupDatabaseHelper mDatabaseHelper;

  @Override
  public boolean onCreate() {
      final Context context = getContext();
      mDatabaseHelper = new BackupDatabaseHelper(context);
      return true;
  }  

  /** {@inheritDoc} */
  @Override
  public String getType(Uri uri) {
      return new EntryUri(uri).getType();
  }

  /** {@inheritDoc} */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
          String[] selectionArgs, String sortOrder) {
      final EntryUri entry = new EntryUri(uri);
      final SelectionBuilder selectionBuilder = entry.buildSelection();

      selection = selectionBuilder.getSelection(selection);
      selectionArgs = selectionBuilder.appendArgs(selectionArgs);

      SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      builder.setTables(entry.getTable());

      final Cursor cursor = builder.query(mDatabaseHelper.getWritableDatabase(), projection,
              selection, selectionArgs, null, null, sortOrder);
      // Registering the request Uri lets observers of that Uri learn that its data changed once a
      // later write notifies it.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);

      return cursor;
  }

  /** {@inheritDoc} */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
      Uri inserted = null;

      final EntryUri entry = new EntryUri(uri);
      final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

      // Insert specific values into table
      final long id = db.replaceOrThrow(entry.getTable(), null, values);
      // replaceOrThrow deletes any row that clashes on a unique key such as _id before inserting.
      // The returned Uri is the request Uri with the new id appended, for example .../backup_tasks
      // becomes .../backup_tasks/7.
      if (id > 0) {
          inserted = ContentUris.withAppendedId(uri, id);
          entry.notifyChange(getContext(), inserted);
      }

      return inserted;
  }

  /** {@inheritDoc} */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      final EntryUri entry = new EntryUri(uri);
      final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

      int count = 0;
      // SQLiteDatabase.update rejects empty values with IllegalArgumentException, so an empty
      // ContentValues returns 0 without touching the database or notifying.
      if (values.size() > 0) {
          final SelectionBuilder selectionBuilder = entry.buildSelection();

          selection = selectionBuilder.getSelection(selection);
          selectionArgs = selectionBuilder.appendArgs(selectionArgs);

          count = db.update(entry.getTable(), values, selection, selectionArgs);
      }

      if (count > 0) {
          entry.notifyChange(getContext(), uri);
      }
      return count;
  }

  /** {@inheritDoc} */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
      final EntryUri entry = new EntryUri(uri);
      final SelectionBuilder selectionBuilder = entry.buildSelection();

      selection = selectionBuilder.getSelection(selection);
      selectionArgs = selectionBuilder.appendArgs(selectionArgs);

      final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
      final int count = db.delete(entry.getTable(), selection, selectionArgs);
      if (count > 0) {
          entry.notifyChange(getContext(), uri);
      }

      return count;
  }
  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
          throws OperationApplicationException {
      final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
      // Each operation calls back into this provider's insert, update or delete, which get the
      // same database from the helper and so join this transaction. If any operation throws,
      // endTransaction runs without success and every earlier write is rolled back.
      db.beginTransaction();
      try {
          final int count = operations.size();
          final ContentProviderResult[] results = new ContentProviderResult[count];
          for (int i = 0; i < count; i++) {
              // Passing results and i lets an operation back-reference ids produced by earlier
              // operations in the same batch.
              results[i] = operations.get(i).apply(this, results, i);
          }
          db.setTransactionSuccessful();
          return results;
      } finally {
          db.endTransaction();
      }
  }

}
