// Stand-in for Firebase Auth's FacebookAuthProvider (com.google.firebase.auth): credentials of facebook.com users.
package com.google.firebase.auth;

public final class FacebookAuthProvider {
	private FacebookAuthProvider() {
	}

	public static AuthCredential getCredential(String accessToken) {
		return new AuthCredential("facebook.com", accessToken);
	}
}
