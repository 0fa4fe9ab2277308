/*
 * Rebuilds TransportSummary objects from a Parcel and allocates arrays of them for Android's
 * Parcelable mechanism.
 */
package com.belsanor.backup.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator {
	
	@Override
	public Object createFromParcel(Parcel source) {
		return new TransportSummary(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new TransportSummary[size];
	}
}
