// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth): an account of the in-memory account
// store of FirebaseAuth; its changes are kept there.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.UUID;

public class FirebaseUser {
	private final FirebaseAuth auth;
	private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
	final String provider;
	String email;
	String password;
	String phoneNumber;
	private String displayName;
	private Uri photoUrl;

	FirebaseUser(FirebaseAuth auth, String provider) {
		this.auth = auth;
		this.provider = provider;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	/** Nobody opens the verification mail in the stand-in: no email is verified. */
	public boolean isEmailVerified() {
		return false;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}

	public boolean isAnonymous() {
		return provider.equals("anonymous");
	}

	public Task<Void> updateProfile(UserProfileChangeRequest request) {
		// A null leaves the field unchanged here, whereas Firebase removes a name or photo that is
		// set to null.
		if (request.displayName != null) {
			displayName = request.displayName;
		}
		if (request.photoUri != null) {
			photoUrl = request.photoUri;
		}
		return Task.forResult(null);
	}

	public Task<Void> updateEmail(String newEmail) {
		return auth.changeEmail(this, newEmail);
	}

	public Task<Void> updatePassword(String newPassword) {
		if (newPassword == null || newPassword.length() < 6) {
			// Firebase raises FirebaseAuthWeakPasswordException for a weak password.
			return Task.forException(new FirebaseException("The password must be 6 characters long or more."));
		}
		password = newPassword;
		return Task.forResult(null);
	}

	public Task<Void> delete() {
		auth.delete(this);
		return Task.forResult(null);
	}

	/** Each call mints a new ID token. */
	public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		// The stub ignores forceRefresh, whereas Firebase reuses a cached token that has not
		// expired unless forceRefresh is true.
		return Task.forResult(new GetTokenResult(uid + "." + UUID.randomUUID()));
	}

	public Task<Void> sendEmailVerification() {
		if (email == null) {
			return Task.forException(new FirebaseException("This user has no email address."));
		}
		Log.i("FirebaseAuth", "verification email sent to " + email);
		return Task.forResult(null);
	}
}
