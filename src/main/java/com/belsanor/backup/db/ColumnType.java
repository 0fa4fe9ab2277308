/*
 * Serializes one database column, by its type, for backup and restore. During backup,
 * readFromCursor turns a cursor cell into a DbFieldValue with a size estimate, and writeValue
 * appends that value to a DataOutputStream. During restore, readValue reads the same layout back,
 * putValue copies the value into ContentValues for insertion, and restoreValue then moves any file
 * payload into place. writeValue and readValue must match field for field, because the stream has
 * no markers to resynchronize on. SKIP columns write and read nothing.
 */
package com.belsanor.backup.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.StorageUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * How one column is read from a cursor, written to and read from the record stream, and put back
 * into the provider. EXTDATA and EXTFILE columns hold a file path; the file itself travels in the
 * record stream right after the path.
 */
public enum ColumnType {
	/**
	 * UNKNOWN goes through the default branches, which tag each value with its runtime type so it
	 * can be read back without knowing the column type.
	 */
	INT, LONG, STRING, BLOB, EXTDATA, EXTFILE, SKIP, UNKNOWN;

	/**
	 * Extra key under which readValue records the temporary file that holds an EXTDATA payload
	 * until restoreValue moves it.
	 */
	private static final String EXTRA_PAYLOAD = "payload";

	// Tags of the values of UNKNOWN columns.
	private static final int TAG_NULL = 0;
	private static final int TAG_LONG = 1;
	private static final int TAG_DOUBLE = 2;
	private static final int TAG_STRING = 3;
	private static final int TAG_BLOB = 4;

	public final DbFieldValue readFromCursor(Cursor cursor, int index) {
		// A SQL NULL, and every SKIP column, gives a null value of size 0.
		if (this == SKIP || cursor.isNull(index)) {
			return new DbFieldValue(null, 0);
		}
		switch (this) {
		case INT:
			return new DbFieldValue(Integer.valueOf(cursor.getInt(index)), 4);
		case LONG:
			return new DbFieldValue(Long.valueOf(cursor.getLong(index)), 8);
		case STRING: {
			final String s = cursor.getString(index);
			// The size is the character count, not the byte count; for example, a 3-character
			// string weighs 3.
			return new DbFieldValue(s, s.length());
		}
		case BLOB: {
			final byte[] b = cursor.getBlob(index);
			return new DbFieldValue(b, b.length);
		}
		case EXTDATA:
		case EXTFILE: {
			final String path = cursor.getString(index);
			final File file = new File(path);
			// The size adds the file length when the path is a regular file: a 20-character path
			// to a 1000-byte file weighs 1020, and a path to a missing file weighs just 20.
			return new DbFieldValue(path, path.length() + (file.isFile() ? file.length() : 0));
		}
		default:
			// The cursor's own type picks the Java type; any type other than integer, float or
			// blob, such as a string, is read as a string.
			switch (cursor.getType(index)) {
			case Cursor.FIELD_TYPE_INTEGER:
				return new DbFieldValue(Long.valueOf(cursor.getLong(index)), 8);
			case Cursor.FIELD_TYPE_FLOAT:
				return new DbFieldValue(Double.valueOf(cursor.getDouble(index)), 8);
			case Cursor.FIELD_TYPE_BLOB: {
				final byte[] b = cursor.getBlob(index);
				return new DbFieldValue(b, b.length);
			}
			default: {
				final String s = cursor.getString(index);
				return new DbFieldValue(s, s.length());
			}
			}
		}
	}

	public final void writeValue(Transport transport, boolean compress, String passwd, DataOutputStream out,
			DbFieldValue value) throws IOException {
		final Object v = value == null ? null : value.getValue();
		switch (this) {
		case SKIP:
			break;
		case INT:
			// A presence flag comes before the number, so a null survives the round trip.
			out.writeBoolean(v != null);
			if (v != null) {
				out.writeInt(((Number) v).intValue());
			}
			break;
		case LONG:
			out.writeBoolean(v != null);
			if (v != null) {
				out.writeLong(((Number) v).longValue());
			}
			break;
		case STRING:
			// Strings and blobs are written with a length prefix, and -1 stands for null (see
			// writeBytes).
			writeString(out, (String) v);
			break;
		case BLOB:
			writeBytes(out, (byte[]) v);
			break;
		case EXTDATA:
		case EXTFILE: {
			final String path = (String) v;
			writeString(out, path);
			// For a present path the record is the path, the storage type, the relative path, then
			// the file as a size followed by its bytes; a null path writes only the -1 length.
			if (path != null) {
				writeString(out, StorageUtils.storageType(path));
				writeString(out, StorageUtils.relativePath(path));
				writeFile(out, new File(path));
			}
			break;
		}
		default:
			if (v == null) {
				out.writeByte(TAG_NULL);
			} else if (v instanceof Double) {
				// Double is tested before Number so it keeps its fraction; any other Number, such
				// as an Integer, is widened to a long and reads back as a Long.
				out.writeByte(TAG_DOUBLE);
				out.writeDouble((Double) v);
			} else if (v instanceof Number) {
				out.writeByte(TAG_LONG);
				out.writeLong(((Number) v).longValue());
			} else if (v instanceof byte[]) {
				out.writeByte(TAG_BLOB);
				writeBytes(out, (byte[]) v);
			} else {
				// Any other object is written as its toString text.
				out.writeByte(TAG_STRING);
				writeString(out, v.toString());
			}
			break;
		}
	}

	/**
	 * Reads what writeValue wrote. An EXTFILE payload is copied into the local folder remPath of
	 * the external storage and the value becomes the new local path; an EXTDATA payload is kept
	 * in a temporary file until restoreValue puts it at the value's path.
	 */
	public final DbFieldValue readValue(DataInputStream in, Transport transport, boolean compress, String passwd,
			String remPath) throws IOException {
		switch (this) {
		case SKIP:
			return new DbFieldValue(null, 0);
		case INT:
			if (in.readBoolean()) {
				return new DbFieldValue(Integer.valueOf(in.readInt()), 4);
			}
			return new DbFieldValue(null, 0);
		case LONG:
			if (in.readBoolean()) {
				return new DbFieldValue(Long.valueOf(in.readLong()), 8);
			}
			return new DbFieldValue(null, 0);
		case STRING: {
			final String s = readString(in);
			return new DbFieldValue(s, s == null ? 0 : s.length());
		}
		case BLOB: {
			final byte[] b = readBytes(in);
			return new DbFieldValue(b, b == null ? 0 : b.length);
		}
		case EXTDATA:
		case EXTFILE: {
			final String path = readString(in);
			if (path == null) {
				return new DbFieldValue(null, 0);
			}
			final String storageType = readString(in);
			final String relativePath = readString(in);
			// A size of -1 means the file could not be read at backup time, and no bytes follow.
			final long size = in.readLong();
			if (this == EXTFILE) {
				final File folder = StorageUtils.externalFile(remPath == null ? "" : remPath);
				folder.mkdirs();
				File target = new File(folder, new File(path).getName());
				// An existing file with the same name and length is overwritten; one with a
				// different length makes the payload go to a unique file name instead.
				if (target.exists() && target.length() != size) {
					target = new File(folder, StorageUtils.uniqueFileName(target.getName()));
				}
				copyPayload(in, size, target);
				final String local = target.getAbsolutePath();
				// Math.max keeps a size of -1 from lowering the weight below the path length.
				return new DbFieldValue(local, local.length() + Math.max(size, 0));
			}
			// The path is rebuilt from the storage type and relative path for this device; if that
			// gives null, the backed-up path is used as it is.
			String local = StorageUtils.resolvePath(storageType, null, relativePath);
			if (local == null) {
				local = path;
			}
			final DbFieldValue value = new DbFieldValue(local, local.length() + Math.max(size, 0));
			// The bytes must be read here in any case so the stream stays aligned with the next
			// field; with a size of -1 there is nothing to read and no extra is set.
			if (size >= 0) {
				final File temp = File.createTempFile("column", ".tmp");
				copyPayload(in, size, temp);
				value.putExtra(EXTRA_PAYLOAD, temp.getAbsolutePath());
			}
			return value;
		}
		default:
			switch (in.readByte()) {
			case TAG_LONG:
				return new DbFieldValue(Long.valueOf(in.readLong()), 8);
			case TAG_DOUBLE:
				return new DbFieldValue(Double.valueOf(in.readDouble()), 8);
			case TAG_BLOB: {
				final byte[] b = readBytes(in);
				return new DbFieldValue(b, b == null ? 0 : b.length);
			}
			case TAG_STRING: {
				final String s = readString(in);
				return new DbFieldValue(s, s == null ? 0 : s.length());
			}
			// TAG_NULL, like any tag not listed, gives null and reads nothing further.
			default:
				return new DbFieldValue(null, 0);
			}
		}
	}

	public final void putValue(ContentValues values, String column, DbFieldValue value) {
		if (this == SKIP) {
			return;
		}
		final Object v = value == null ? null : value.getValue();
		// Integer, Long, Double and byte[] keep their ContentValues types; anything else, such as
		// a String path, is stored as text.
		if (v == null) {
			values.putNull(column);
		} else if (v instanceof Integer) {
			values.put(column, (Integer) v);
		} else if (v instanceof Long) {
			values.put(column, (Long) v);
		} else if (v instanceof Double) {
			values.put(column, (Double) v);
		} else if (v instanceof byte[]) {
			values.put(column, (byte[]) v);
		} else {
			values.put(column, v.toString());
		}
	}

	/**
	 * Puts a file read by readValue at the path of the restored row. Columns without a file have
	 * nothing to restore.
	 */
	public final boolean restoreValue(Transport transport, boolean compress, String passwd, DbFieldValue value,
			BackupMeta backupInfo) throws IOException {
		// Only EXTDATA and EXTFILE columns that hold a value need work; all others report success.
		if (this != EXTDATA && this != EXTFILE || value == null || value.getValue() == null) {
			return true;
		}
		final String payload = value.getExtra(EXTRA_PAYLOAD);
		if (payload == null) {
			// An EXTFILE payload was already written to its folder by readValue, so a missing
			// extra counts as success; an EXTDATA value whose file could not be read at backup
			// reports failure.
			return this == EXTFILE;
		}
		final File source = new File(payload);
		final File target = new File((String) value.getValue());
		final File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// A rename is tried first because it moves the temporary file without copying. When the
		// rename fails, the bytes are copied and the temporary file is deleted.
		boolean success = source.renameTo(target);
		if (!success) {
			final InputStream is = new FileInputStream(source);
			try {
				final DataInputStream in = new DataInputStream(is);
				// The temporary file is read back through a DataInputStream, with its own length
				// as the size.
				copyPayload(in, source.length(), target);
				success = true;
			} finally {
				is.close();
			}
			source.delete();
		}
		return success;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		writeBytes(out, s == null ? null : s.getBytes("UTF-8"));
	}

	private static String readString(DataInputStream in) throws IOException {
		final byte[] b = readBytes(in);
		return b == null ? null : new String(b, "UTF-8");
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			// -1 marks null; an empty array writes length 0 and reads back as an empty array, not
			// null.
			out.writeInt(-1);
		} else {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		final int length = in.readInt();
		// Any negative length is read as null.
		if (length < 0) {
			return null;
		}
		final byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}

	/**
	 * The size first (-1 when the file cannot be read), then exactly that many bytes.
	 */
	private static void writeFile(DataOutputStream out, File file) throws IOException {
		InputStream is = null;
		try {
			is = file.isFile() ? new FileInputStream(file) : null;
		} catch (IOException e) {
			is = null;
		}
		// A missing or non-regular file, or one that cannot be opened, is written as size -1 with
		// no bytes after it.
		if (is == null) {
			out.writeLong(-1);
			return;
		}
		try {
			// The length is fixed before copying, so the reader can rely on exactly that many
			// bytes; if the file grows in the meantime, only that many bytes are written.
			final long size = file.length();
			out.writeLong(size);
			final byte[] buffer = new byte[8192];
			long left = size;
			while (left > 0) {
				// Each read asks for at most the bytes still owed, so the loop never writes past
				// the size it announced.
				final int n = is.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) {
					// The file got shorter while being read: the promised size is filled up.
					java.util.Arrays.fill(buffer, (byte) 0);
					while (left > 0) {
						final int z = (int) Math.min(buffer.length, left);
						out.write(buffer, 0, z);
						left -= z;
					}
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
			}
		} finally {
			is.close();
		}
	}

	private static void copyPayload(DataInputStream in, long size, File target) throws IOException {
		// A negative size means no bytes follow, and no file is created.
		if (size < 0) {
			return;
		}
		final OutputStream os = new FileOutputStream(target);
		try {
			final byte[] buffer = new byte[8192];
			long left = size;
			while (left > 0) {
				final int n = (int) Math.min(buffer.length, left);
				// readFully throws EOFException if the stream ends before size bytes have arrived,
				// which leaves the target partly written.
				in.readFully(buffer, 0, n);
				os.write(buffer, 0, n);
				left -= n;
			}
		} finally {
			os.close();
		}
	}
}
