// Stands in for the Dropbox SDK's session: f is the sign-in status (1 = signed in), a and b the token pair or the error.
package com.a.a;

public class j {

	public final int f;
	public final String a;
	public final String b;

	j(int status, String a, String b) {
		this.f = status;
		this.a = a;
		this.b = b;
	}

	@Override
	public String toString() {
		return "session " + f;
	}
}
