// Stand-in for Firebase Auth's TwitterAuthProvider (com.google.firebase.auth): credentials of twitter.com users.
package com.google.firebase.auth;

public final class TwitterAuthProvider {
	private TwitterAuthProvider() {
	}

	/** The token tells the user; the secret is not needed to tell it. */
	public static AuthCredential getCredential(String token, String secret) {
		return new AuthCredential("twitter.com", token);
	}
}
