/*
 * Rebuilds FtpConfig objects from a parcel via its parcel constructor and allocates FtpConfig
 * arrays for Parcelable.Creator.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

final class FtpConfigCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(final Parcel source) {
		return new FtpConfig(source);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new FtpConfig[size];
	}
}
