/*
 * Holds the DROPBOX transport configuration: account username and password plus an access token
 * key and secret, alongside the directory and name kept by AbstractConfig. CREATOR rebuilds
 * instances from parcels through the parcel constructor, and writeToParcel writes the same fields
 * in the same order. Each nullable string travels as an int flag (0 for null, 1 for present),
 * followed by the string only when it is present.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class DropboxConfig extends AbstractConfig{
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new DropboxConfigCreator();
	
	private String username;
	private String password;
	
	private String accessTokenKey;
	private String accessTokenSecret;

	public DropboxConfig() {
		super(TransportType.DROPBOX);
	}

	/**
	 * Reads the base fields first through super. This matches writeToParcel, which calls super
	 * before writing its own fields. It then reads username, password, accessTokenKey and
	 * accessTokenSecret, each behind its flag.
	 */
	public DropboxConfig(final Parcel source) {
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
			accessTokenKey = null;
		} else {
			accessTokenKey = source.readString();
		}
		if (source.readInt() == 0) {
			accessTokenSecret = null;
		} else {
			accessTokenSecret = source.readString();
		}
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
	
	public String getAccessTokenKey() {
		return accessTokenKey;
	}
	
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	@Override
	public String getDisplayPath() {
		// A null username or directory is concatenated as the text null. For example, username
		// user1 with directory /Backups gives (user1) /Backups.
		return "(" + username + ") " + getDirectory();
	}

	@Override
	public String describe() {
		final StringBuilder builder = new StringBuilder();
		builder.append("DropboxConfig").append(" [");
		builder.append("username=").append(username).append(", ");
		builder.append("password=").append(password).append(", ");
		builder.append("accessTokenKey=").append(accessTokenKey).append(", ");
		builder.append("accessTokenSecret=").append(accessTokenSecret)
				.append(", ");
		builder.append("type=").append(type).append(", ");
		builder.append("directory=").append(directory).append(", ");
		builder.append("name=").append(name).append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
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
		if(accessTokenKey == null){
			dest.writeInt(0);
		}else{
			dest.writeInt(1);
			dest.writeString(accessTokenKey);
		}
		if(accessTokenSecret == null){
			dest.writeInt(0);
		}else{
			dest.writeInt(1);
			dest.writeString(accessTokenSecret);
		}
	}
}
