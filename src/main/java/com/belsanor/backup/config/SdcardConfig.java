/*
 * Configuration for the SDCARD transport that adds no fields of its own. Parceling, describing and
 * display all rely on the directory and name kept by AbstractConfig, so its parcel layout is
 * exactly the base one.
 */
package com.belsanor.backup.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class SdcardConfig extends AbstractConfig {
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new SdcardConfigCreator();

	public SdcardConfig() {
		super(TransportType.SDCARD);
	}
	
	public SdcardConfig(final Parcel source) {
		super(source);
	}

	@Override
	public String getDisplayPath() {
		// The display path is just the directory, which is null if none was set.
		return getDirectory();
	}

	@Override
	public String describe() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SdcardConfig").append(" [");
		builder.append("type=").append(type).append(", ");
		builder.append("directory=").append(directory).append(", ");
		builder.append("name=").append(name).append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
