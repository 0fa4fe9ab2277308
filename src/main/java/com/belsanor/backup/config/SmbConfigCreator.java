/*
 * Rebuilds SmbConfig objects from a parcel via its parcel constructor and allocates SmbConfig
 * arrays for Parcelable.Creator.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

final class SmbConfigCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(final Parcel source) {
		return new SmbConfig(source);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new SmbConfig[size];
	}
}
