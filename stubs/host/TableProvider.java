// Stands in for Android's own providers (contacts, media, sms, call log, browser, user dictionary, calendar, launcher, alarm clock): keeps any table a URI path names in SQLite.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One in-memory database per authority. content://AUTHORITY/a/b names table a_b (no path: the
 * authority's last part); a trailing number is the row's _id; a number in the middle, as in
 * .../audio/playlists/3/members, is the parent's id in a column named after the segment before it
 * (playlist_id, genre_id, raw_contact_id). Tables and columns are made as they are first named.
 */
public class TableProvider extends ContentProvider {

	private static final Pattern MISSING = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** Paths the platform serves as a view of another table. */
	private static final Map<String, String> VIEWS = new HashMap<String, String>();

	static {
		VIEWS.put("raw_contacts_data", "data");
	}

	private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	/** The table, the row id (-1 for none) and the parent columns a URI names. */
	private static final class Target {
		String table;
		long id = -1;
		ContentValues parents = new ContentValues();
		List<String> args = new ArrayList<String>();

		String where(String selection, String[] selectionArgs) {
			List<String> terms = new ArrayList<String>();
			if (id != -1) {
				terms.add("_id=?");
				args.add(String.valueOf(id));
			}
			for (String column : parents.keySet()) {
				terms.add(column + "=?");
				args.add(parents.getAsString(column));
			}
			if (selection != null && selection.length() > 0) {
				terms.add("(" + selection + ")");
				if (selectionArgs != null) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			}
			return terms.isEmpty() ? null : join(terms, " AND ");
		}

		String[] args() {
			return args.toArray(new String[args.size()]);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private synchronized SQLiteDatabase db(Uri uri) {
		SQLiteDatabase db = databases.get(uri.getAuthority());
		if (db == null) {
			// Data lives only in memory for this provider instance, where the platform providers
			// keep theirs in database files.
			db = SQLiteDatabase.create(null);
			databases.put(uri.getAuthority(), db);
		}
		return db;
	}

	private Target target(Uri uri) {
		Target t = new Target();
		List<String> segments = uri.getPathSegments();
		List<String> names = new ArrayList<String>();
		String authority = uri.getAuthority();
		String previous = authority.substring(authority.lastIndexOf('.') + 1);
		for (int i = 0; i < segments.size(); i++) {
			String segment = segments.get(i);
			if (!segment.matches("\\d+")) {
				names.add(segment);
				previous = segment;
			} else if (i == segments.size() - 1) {
				t.id = Long.parseLong(segment);
			} else {
				// genres -> genre_id, playlists -> playlist_id, raw_contacts -> raw_contact_id
				String parent = previous.endsWith("s") ? previous.substring(0, previous.length() - 1) : previous;
				t.parents.put(parent + "_id", Long.valueOf(segment));
			}
		}
		String table = names.isEmpty() ? previous : join(names, "_");
		table = table.replaceAll("[^A-Za-z0-9_]", "_");
		t.table = VIEWS.containsKey(table) ? VIEWS.get(table) : table;
		// Any path makes a table here; the platform providers serve a fixed set of URIs and reject
		// unknown ones.
		db(uri).execSQL("CREATE TABLE IF NOT EXISTS \"" + t.table + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		return t;
	}

	/** Adds the plain column names the table lacks, typed by their values if given; true if one was added. */
	private static boolean addColumns(SQLiteDatabase db, String table, Iterable<String> names, ContentValues values) {
		Set<String> have = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
		try {
			while (c.moveToNext()) {
				have.add(c.getString(c.getColumnIndex("name")).toLowerCase());
			}
		} finally {
			c.close();
		}
		boolean added = false;
		for (String name : names) {
			if (name != null && NAME.matcher(name).matches() && have.add(name.toLowerCase())) {
				// As on the platform, a row is not deleted until it is marked so.
				String type = typeOf(values == null ? null : values.get(name)) + ("deleted".equalsIgnoreCase(name) ? " DEFAULT 0" : "");
				// Columns are created on first use; the platform providers have fixed columns and
				// fail on unknown ones.
				db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + name + "\" " + type);
				added = true;
			}
		}
		return added;
	}

	/** Adds the column a statement found missing (in a selection or sort order); false for other errors. */
	private static boolean addMissing(SQLiteDatabase db, String table, SQLiteException e) {
		Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
		return m.find() && addColumns(db, table, Collections.singleton(m.group(1)), null);
	}

	private static String typeOf(Object value) {
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Boolean) {
			return "INTEGER";
		}
		if (value instanceof Double || value instanceof Float) {
			return "REAL";
		}
		return value instanceof byte[] ? "BLOB" : "TEXT";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		SQLiteDatabase db = db(uri);
		String[] columns = projection;
		if (projection != null) {
			addColumns(db, t.table, Arrays.asList(projection), null);
			if (t.table.endsWith("genres_members")) {
				// The platform lists a genre's members as audio rows: their _id is the track's.
				columns = projection.clone();
				for (int i = 0; i < columns.length; i++) {
					if ("_id".equals(columns[i])) {
						columns[i] = "audio_id AS _id";
					}
				}
			}
		}
		String where = t.where(selection, selectionArgs);
		while (true) {
			try {
				Cursor c = db.query("\"" + t.table + "\"", columns, where, t.args(), null, null, sortOrder);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			} catch (SQLiteException e) {
				// A column missing from the selection or sort order is added and the statement
				// retried, where a platform provider fails instead.
				if (!addMissing(db, t.table, e)) {
					throw e;
				}
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		SQLiteDatabase db = db(uri);
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		row.putAll(t.parents);
		addColumns(db, t.table, row.keySet(), row);
		long id = db.insertOrThrow("\"" + t.table + "\"", "_id", row);
		Uri inserted = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(inserted, null);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		SQLiteDatabase db = db(uri);
		addColumns(db, t.table, values.keySet(), values);
		String where = t.where(selection, selectionArgs);
		while (true) {
			try {
				int count = db.update("\"" + t.table + "\"", values, where, t.args());
				if (count > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				return count;
			} catch (SQLiteException e) {
				if (!addMissing(db, t.table, e)) {
					throw e;
				}
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		SQLiteDatabase db = db(uri);
		String where = t.where(selection, selectionArgs);
		while (true) {
			try {
				int count = db.delete("\"" + t.table + "\"", where, t.args());
				if (count > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
				return count;
			} catch (SQLiteException e) {
				if (!addMissing(db, t.table, e)) {
					throw e;
				}
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		Target t = target(uri);
		// The type is built from the table name; the platform providers return their own fixed
		// types, such as vnd.android.cursor.dir/contact for contacts.
		return (t.id == -1 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + t.table;
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}
}
