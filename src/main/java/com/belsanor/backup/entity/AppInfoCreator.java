/*
 * Rebuilds AppInfo objects, and typed arrays of them, from a Parcel.
 */
package com.belsanor.backup.entity;

import android.os.Parcel;

final class AppInfoCreator implements android.os.Parcelable.Creator {

	public final Object[] newArray(int size) {
		return new AppInfo[size];
	}

	public final Object createFromParcel(Parcel p) {
		return new AppInfo(p);
	}

}
