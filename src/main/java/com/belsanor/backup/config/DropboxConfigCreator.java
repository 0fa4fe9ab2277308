/*
 * Rebuilds DropboxConfig objects from a parcel via its parcel constructor and allocates typed
 * DropboxConfig arrays for Parcelable.Creator.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

final class DropboxConfigCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(final Parcel source) {
		return new DropboxConfig(source);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new DropboxConfig[size];
	}
}
