// Stand-in for Play services' GoogleSignInResult (com.google.android.gms.auth.api.signin): the outcome of a
// Google sign-in activity.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}

	public String getStatus() {
		return isSuccess() ? "SUCCESS" : "CANCELED";
	}
}
