// Stand-in for Firebase Auth's GithubAuthProvider (com.google.firebase.auth): credentials of github.com users.
package com.google.firebase.auth;

public final class GithubAuthProvider {
	private GithubAuthProvider() {
	}

	public static AuthCredential getCredential(String token) {
		return new AuthCredential("github.com", token);
	}
}
