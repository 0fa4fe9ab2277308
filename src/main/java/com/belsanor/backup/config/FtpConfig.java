/*
 * Holds the FTP transport settings: server address, port, login and a passive-mode flag, alongside
 * the directory and name from AbstractConfig. A newly built config starts with port 21, login
 * anonymous/pass and passive off. writeToParcel and the parcel constructor share one order after
 * the base fields: address, port, username, password, passive. Nullable strings carry a 0/1 flag,
 * while port and passive are plain ints.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class FtpConfig extends AbstractConfig {
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new FtpConfigCreator();

	private String address;
	private int port = 21;
	private String username = "anonymous";
	private String password = "pass";
	private boolean passive = false;

	public FtpConfig() {
		super(TransportType.FTP);
	}

	/**
	 * Every value read here replaces the field defaults, so a username written as null comes back
	 * null, not anonymous.
	 */
	public FtpConfig(final Parcel source) {
		super(source);
		if (source.readInt() == 0) {
			address = null;
		} else {
			address = source.readString();
		}
		port = source.readInt();
		if (source.readInt() == 0) {
			username = null;
		} else {
			username = source.readString();
		}
		if (source.readInt() == 0) {
		    password = null;
		} else {
			password = source.readString();
		}
		passive = source.readInt() == 1;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	/**
	 * If the text does not parse as an int, including null, the exception is caught and the
	 * previous port stays. For example, "2121" sets 2121, while "abc" keeps 21.
	 */
	public void setPort(final String port) {
		try {
			this.port = Integer.valueOf(port);
		} catch (Exception e) {
		}
	}

	public boolean isPassive() {
		return passive;
	}

	public void setPassive(final boolean passive) {
		this.passive = passive;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	@Override
	public String getDisplayPath() {
		return username + "@" + address;
	}

	@Override
	public String describe() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FtpConfig").append(" [");
		builder.append("address=").append(address).append(", ");
		builder.append("port=").append(port).append(", ");
		builder.append("username=").append(username).append(", ");
		builder.append("password=").append(password).append(", ");
		builder.append("passive=").append(passive).append(", ");
		builder.append("type=").append(type).append(", ");
		builder.append("directory=").append(directory).append(", ");
		builder.append("name=").append(name).append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		if (address == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(address);
		}
		dest.writeInt(port);
		if (username == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(username);
		}
		if (password == null) {
		    dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(password);
		}
		dest.writeInt(passive ? 1 : 0);
	}
}
