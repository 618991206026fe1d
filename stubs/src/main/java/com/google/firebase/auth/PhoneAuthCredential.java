// Stand-in for Firebase Auth's PhoneAuthCredential (com.google.firebase.auth): a verification id and the code
// the user typed.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
	final String code;

	PhoneAuthCredential(String verificationId, String code) {
		super("phone", verificationId);
		this.code = code;
	}
}
