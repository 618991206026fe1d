// Stand-in for Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String idToken;

	GoogleSignInAccount(String idToken) {
		this.idToken = idToken;
	}

	public String getIdToken() {
		return idToken;
	}
}
