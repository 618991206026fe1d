// Stand-in for Firebase Auth's SignInMethodQueryResult (com.google.firebase.auth): how an email's account signs in.
package com.google.firebase.auth;

import java.util.List;

public class SignInMethodQueryResult {
	final List<String> signInMethods;

	SignInMethodQueryResult(List<String> signInMethods) {
		this.signInMethods = signInMethods;
	}

	public List<String> getSignInMethods() {
		return signInMethods;
	}
}
