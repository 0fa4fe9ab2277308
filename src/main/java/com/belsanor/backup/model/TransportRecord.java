package com.belsanor.backup.model;

import android.database.Cursor;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import java.io.IOException;

/**
 * One transport row, with its stored config bytes deserialized on demand.
 */
public final class TransportRecord {
	public String transportType;
	public boolean remote;
	public int icon;
	public String displayName;
	public String description;
	public int configIndex;
	public byte[] configBytes;
	private AbstractConfig config;

	public TransportRecord() {
	}

	/**
	 * Sets record fields using the provided cursor over transport rows.
	 */
	public TransportRecord(Cursor cursor) {
		// A missing column makes getColumnIndexOrThrow throw. Only a stored 1 counts as remote.
		this.transportType = cursor.getString(cursor
				.getColumnIndexOrThrow("transport_type"));
		this.remote = cursor.getInt(cursor
				.getColumnIndexOrThrow("transport_is_remote")) == 1;
		this.icon = cursor.getInt(cursor
				.getColumnIndexOrThrow("transport_icon"));
		this.displayName = cursor
				.getString(cursor
						.getColumnIndexOrThrow("transport_display_name"));
		this.description = cursor
				.getString(cursor
						.getColumnIndexOrThrow("transport_description"));
		this.configIndex = cursor
				.getInt(cursor
						.getColumnIndexOrThrow("transport_config_index"));
		this.configBytes = cursor
				.getBlob(cursor
						.getColumnIndexOrThrow("transport_config"));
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
		// setConfig drops the cached object; configBytes assigned directly does not. Null bytes
		// make deserialize throw.
		if (this.config == null) {
			this.config = AbstractConfig.deserialize(configBytes);
		}
		return this.config;
	}

	/**
	 * Updates {@link #configBytes} and the dependent fields with values
	 * provided in {@link AbstractConfig} instance.
	 * 
	 * @param config
	 *            a {@link AbstractConfig} instance containing data to update
	 *            {@link #configBytes} and its dependent fields
	 * @throws IOException
	 *             if can't serialize config object to binary data
	 */
	public final void setConfig(AbstractConfig config) throws IOException {
		// configIndex is reset before serializing. If serialize throws, that reset is the only
		// field already changed.
		this.configIndex = 0; // set default value
		this.configBytes = config.serialize();
		this.config = null;
		// The type, remote flag and icon are all derived from the config's TransportType, so they
		// stay consistent with the bytes.
		this.transportType = config.getType().name();
		this.remote = config.getType().isRemote();
		this.icon = config.getType().getIconResId();
		this.displayName = config.getName();
		this.description = config.getDisplayPath();
	}
	
	/**
	 * Returns a {@link Transport} object instantiated using 
	 * <code>config</code> object retrieved from the 
	 * {@link #getConfig() getConfig()} method.
	 * 
	 * @return a {@link Transport} for the stored config
	 * 
	 * @throws IOException
	 *             if can't deserialize config object from binary data
	 * @throws ClassNotFoundException
	 *             if can't find the class of serialized object
	 */
	public final Transport toTransport() throws IOException, ClassNotFoundException {
		// Deserialization errors propagate before the factory is reached.
		return TransportFactory.createTransport(getConfig());
	}
}
