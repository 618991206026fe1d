// Stand-in for Firebase Auth's PlayGamesAuthProvider (com.google.firebase.auth): credentials of playgames.google.com users.
package com.google.firebase.auth;

public final class PlayGamesAuthProvider {
	private PlayGamesAuthProvider() {
	}

	public static AuthCredential getCredential(String serverAuthCode) {
		return new AuthCredential("playgames.google.com", serverAuthCode);
	}
}
