// Stands in for the Dropbox SDK's account info of the local account folder.
package com.a.a;

import java.io.File;

public class k {

	public final String a;
	public final String b;
	public final String d;
	public final String e;
	public final String f;
	public final String g;
	private final boolean error;

	k(boolean error) {
		this.error = error;
		File folder = i.folder();
		this.a = error ? "401" : null;
		this.b = error ? "Unauthorized" : null;
		this.d = error ? null : folder.getName();
		this.e = error ? null : String.valueOf(folder.getUsableSpace());
		this.f = error ? null : "1";
		this.g = error ? null : folder.getPath();
	}

	/** True when the account could not be read. */
	public boolean a() {
		return error;
	}
}
