/*
 * A Parcelable set of settings for one bucket operation: base path, bucket name, password,
 * EntityType values and selected names. writeToParcel and the private Parcel constructor must keep
 * the same order: three strings, then the entity names, then the selected names. Entity types
 * travel as their enum names and are rebuilt with valueOf. Android uses CREATOR to rebuild the
 * object on the receiving side.
 */
package com.belsanor.backup.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.belsanor.backup.entity.EntityType;

import java.util.ArrayList;

/**
 * What to restore from one bucket: the folder that holds the bucket (empty for the transport's
 * root), the bucket's directory, its password, the entity types and the chosen APKs. A null APK
 * list means none were picked, so all of them are restored.
 */
public final class BackupRequest implements Parcelable {

	public static final Parcelable.Creator<BackupRequest> CREATOR = new Parcelable.Creator<BackupRequest>() {
		@Override
		public BackupRequest createFromParcel(final Parcel source) {
			return new BackupRequest(source);
		}

		@Override
		public BackupRequest[] newArray(final int size) {
			return new BackupRequest[size];
		}
	};

	private String basePath;
	private String bucketName;
	private String password;
	/**
	 * Final and never null. addEntity appends to it, and getItems returns this live list, so
	 * callers can change it.
	 */
	private final ArrayList<EntityType> items = new ArrayList<EntityType>();
	/**
	 * May stay null. writeStringList writes a null list, and createStringArrayList reads it back
	 * as null, so null survives the round trip.
	 */
	private ArrayList<String> selectedNames;

	public BackupRequest() {
	}

	private BackupRequest(final Parcel source) {
		basePath = source.readString();
		bucketName = source.readString();
		password = source.readString();
		final ArrayList<String> names = source.createStringArrayList();
		if (names != null) {
			for (String name : names) {
				// valueOf throws IllegalArgumentException if a name matches no constant, for
				// example when writer and reader disagree on the enum.
				items.add(EntityType.valueOf(name));
			}
		}
		selectedNames = source.createStringArrayList();
	}

	public void setAccountPath(final String path) {
		basePath = path;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBucketDir(final String dir) {
		bucketName = dir;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void addEntity(final EntityType type) {
		items.add(type);
	}

	public ArrayList<EntityType> getItems() {
		return items;
	}

	/**
	 * Fills the same field that getSelectedNames returns; the list is stored, not copied.
	 */
	public void setSourceDirs(final ArrayList<String> sourceDirs) {
		selectedNames = sourceDirs;
	}

	public ArrayList<String> getSelectedNames() {
		return selectedNames;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(basePath);
		dest.writeString(bucketName);
		dest.writeString(password);
		// Enum names are written instead of the constants themselves. An empty items list writes
		// an empty list, which reads back as no entries.
		final ArrayList<String> names = new ArrayList<String>();
		for (EntityType type : items) {
			names.add(type.name());
		}
		dest.writeStringList(names);
		dest.writeStringList(selectedNames);
	}

	@Override
	public String toString() {
		// The password is left out of the log text.
		return "BackupRequest [basePath=" + basePath + ", bucketName=" + bucketName
				+ ", encrypted=" + (password != null) + ", items=" + items
				+ ", selectedNames=" + selectedNames + "]";
	}
}
