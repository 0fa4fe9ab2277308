/*
 * Holds the SMB transport settings: login, workgroup, host and share, alongside the directory and
 * name from AbstractConfig. Setting the workgroup or host clears share, so a share picked for an
 * earlier server is not carried over. writeToParcel and the parcel constructor share the order
 * username, password, workgroup, host, share after the base fields. Each nullable string sits
 * behind a 0/1 flag.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class SmbConfig extends AbstractConfig {
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new SmbConfigCreator();

	/**
	 * New configs start with empty strings here and a null share. The parcel constructor
	 * overwrites all of them, so a value written as null comes back null rather than empty.
	 */
	private String username = "";
	private String password = "";
	private String workgroup = "";
	private String host = "";
	private String share;

	public SmbConfig() {
		super(TransportType.SMB);
	}

	public SmbConfig(final Parcel source) {
		super(source);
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
		if (source.readInt() == 0) {
			workgroup = null;
		} else {
			workgroup = source.readString();
		}
		if (source.readInt() == 0) {
			host = null;
		} else {
			host = source.readString();
		}
		if (source.readInt() == 0) {
			share = null;
		} else {
			share = source.readString();
		}
	}

	public void setWorkgroup(final String workgroup) {
		this.workgroup = workgroup;
		this.share = null; // reset invalid value
	}

	public String getWorkgroup() {
		return workgroup;
	}

	public void setHost(final String host) {
		this.host = host;
		this.share = null; // reset invalid value
	}

	public String getHost() {
		return host;
	}

	public String getShare() {
		return share;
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
		// Builds workgroup/host followed by the directory with no separator added; for example,
		// WG, srv and /backup give WG/srv/backup. An empty or null workgroup or directory is
		// skipped, but a null host is appended as the text null.
		final StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(workgroup)) {
			builder.append(workgroup).append("/");
		}
		builder.append(host);
		if (!TextUtils.isEmpty(directory)) {
			builder.append(directory);
		}
		return builder.toString();
	}

	@Override
	public String describe() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SmbConfig").append(" [");
		builder.append("username=").append(username).append(", ");
		builder.append("password=").append(password).append(", ");
		builder.append("workgroup=").append(workgroup).append(", ");
		builder.append("host=").append(host).append(", ");
		builder.append("share=").append(share).append(", ");
		builder.append("type=").append(type).append(", ");
		builder.append("directory=").append(directory).append(", ");
		builder.append("name=").append(name).append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		// Base fields go first so the parcel constructor, which calls super before reading its own
		// fields, stays aligned with this layout.
		super.writeToParcel(dest, flags);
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
		if (workgroup == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(workgroup);
		}
		if (host == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(host);
		}
		if (share == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(share);
		}
	}
}
