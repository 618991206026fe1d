// Stand-in for Firebase Auth's GoogleAuthProvider (com.google.firebase.auth): credentials of google.com users.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
	private GoogleAuthProvider() {
	}

	/** The idToken tells the user; the accessToken is not needed to tell it. */
	public static AuthCredential getCredential(String idToken, String accessToken) {
		return new AuthCredential("google.com", idToken);
	}
}
