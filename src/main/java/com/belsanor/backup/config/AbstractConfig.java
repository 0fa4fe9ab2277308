package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of all transport configs. Subclasses write these fields first in a Parcel and read them
 * back through super(source). The class is also Serializable, so a config can be stored as a byte
 * blob.
 */
public abstract class AbstractConfig implements Parcelable, Serializable {
	protected final TransportType type;
	protected String directory;
	protected String name;

	public AbstractConfig(final TransportType type) {
		this.type = type;
	}

	public AbstractConfig(final Parcel source) {
		// The type is stored by enum name. A name that matches no constant makes valueOf throw.
		this.type = TransportType.valueOf(source.readString());
		if (source.readInt() == 0) {
			directory = null;
		} else {
			directory = source.readString();
		}
		if (source.readInt() == 0) {
			name = null;
		} else {
			name = source.readString();
		}
	}

	public final TransportType getType() {
		return type;
	}

	public final String getDirectory() {
		return directory;
	}

	public final void setDirectory(final String directory) {
		this.directory = directory;
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Returns the name, which may be null.
		return name;
	}

	/**
	 * Returns the name-value pairs of the field values of this
	 * {@link AbstractConfig} instance.
	 * <p>
	 * The default implementation is
	 * 
	 * <pre>
	 * AbstractConfig [type=&lt;type&gt;, directory=&lt;directory&gt;,
	 * 		name=&lt;name&gt;]
	 * </pre>
	 * 
	 * @return a {@link String} instance describing the fields values of this
	 *         class, never {@code null}
	 */
	public String describe() {
		final StringBuilder builder = new StringBuilder();
		builder.append("AbstractConfig").append(" [");
		builder.append("type=").append(type).append(", ");
		builder.append("directory=").append(directory).append(", ");
		builder.append("name=").append(name).append("]");
		return builder.toString();
	}

	/**
	 * Returns a short text by which the user can identify this configuration,
	 * built from the fields that are specific to the certain implementation of
	 * {@link AbstractConfig}, such as host name.
	 * 
	 * @return a {@link String} suitable for user identification of this
	 *         configuration
	 */
	public abstract String getDisplayPath();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		// Each nullable string is preceded by an int flag, 0 for null and 1 for present. The
		// Parcel constructor reads the flag before deciding to read the string.
		dest.writeString(type.name());
		if (directory == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(directory);
		}
		if (name == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(name);
		}
	}

	/**
	 * Reads a single object and casts it. Bytes that hold another type throw ClassCastException,
	 * and null data throws before any stream is opened.
	 */
	public static AbstractConfig deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			bis = new ByteArrayInputStream(data);
			ois = new ObjectInputStream(bis);
			return (AbstractConfig) ois.readObject();
		} finally {
			// Closing the object stream also closes the byte stream beneath it, so only one close
			// is needed.
			if (ois != null) {
				ois.close();
			} else if (bis != null) {
				bis.close();
			}
		}
	}
	
	/**
	 * Every field of the concrete subclass must be serializable for writeObject to succeed.
	 */
	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			return bos.toByteArray();
		} finally {
			if (oos != null) {
				oos.close();
			} else if (bos != null) {
				bos.close();
			}
		}
	}
}
