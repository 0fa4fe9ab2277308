/*
 * Rebuilds SdcardConfig objects from a parcel via its parcel constructor and allocates
 * SdcardConfig arrays for Parcelable.Creator.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

final class SdcardConfigCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(final Parcel source) {
		return new SdcardConfig(source);
	}

	@Override
	public final Object[] newArray(final int size) {
		return new SdcardConfig[size];
	}
}
