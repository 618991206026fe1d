// Stand-in for Firebase Auth (com.google.firebase.auth): the sign-in service cannot be reached, so it keeps its
// accounts in memory and answers from them. Email accounts need a well-formed, unused email and a password of
// 6 characters or more; a provider's credential signs in that provider's user for its token, made the first
// time; anonymous sign-in gives back the anonymous user signed in, or makes a new one. Failures fail the Task
// with a message.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
	private static final String TAG = "FirebaseAuth";
	private static FirebaseAuth instance;

	private final Map<String, FirebaseUser> accountsByEmail = new HashMap<>();
	/** Users of the other providers: "provider token" -> user. */
	private final Map<String, FirebaseUser> providerUsers = new HashMap<>();
	private FirebaseUser currentUser;
	private Task<AuthResult> pendingAuthResult;

	public static FirebaseAuth getInstance() {
		FirebaseApp.getInstance();
		if (instance == null) {
			instance = new FirebaseAuth();
		}
		return instance;
	}

	private static <T> Task<T> failed(String message) {
		return Task.forException(new FirebaseException(message));
	}

	private static boolean isEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Why an account cannot take this email, or null when it can. */
	private String newEmailProblem(String email) {
		if (!isEmail(email)) {
			return "The email address is badly formatted.";
		}
		return accountsByEmail.containsKey(email) ? "The email address is already in use by another account." : null;
	}

	private Task<AuthResult> signedIn(FirebaseUser user) {
		currentUser = user;
		Log.i(TAG, "signed in " + user.getUid() + " (" + user.provider + ")");
		return Task.forResult(new AuthResult(user));
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public void signOut() {
		currentUser = null;
	}

	public void useAppLanguage() {
		Log.d(TAG, "language " + Locale.getDefault().getLanguage());
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		String problem = newEmailProblem(email);
		if (problem != null) {
			return failed(problem);
		}
		if (password == null || password.length() < 6) {
			return failed("The password must be 6 characters long or more.");
		}
		FirebaseUser user = new FirebaseUser(this, "password");
		user.email = email;
		user.password = password;
		accountsByEmail.put(email, user);
		return signedIn(user);
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		if (!isEmail(email)) {
			return failed("The email address is badly formatted.");
		}
		FirebaseUser user = accountsByEmail.get(email);
		if (user == null) {
			return failed("There is no account with this email address.");
		}
		if (user.password == null || !user.password.equals(password)) {
			return failed("The password is wrong.");
		}
		return signedIn(user);
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		if (credential instanceof PhoneAuthCredential) {
			String phoneNumber = PhoneAuthProvider.verify((PhoneAuthCredential) credential);
			if (phoneNumber == null) {
				return failed("The verification code is not the one sent, or it was used.");
			}
			FirebaseUser user = providerUsers.computeIfAbsent("phone " + phoneNumber, key -> new FirebaseUser(this, "phone"));
			user.phoneNumber = phoneNumber;
			return signedIn(user);
		}
		if (credential.token == null || credential.token.isEmpty()) {
			return failed("The " + credential.provider + " credential has no token.");
		}
		return signedIn(providerUsers.computeIfAbsent(credential.provider + " " + credential.token,
				key -> new FirebaseUser(this, credential.provider)));
	}

	public Task<AuthResult> signInWithCustomToken(String token) {
		return signInWithCredential(new AuthCredential("custom", token));
	}

	public Task<AuthResult> signInAnonymously() {
		boolean anonymous = currentUser != null && currentUser.isAnonymous();
		return signedIn(anonymous ? currentUser : new FirebaseUser(this, "anonymous"));
	}

	/** The web flow of the provider signs in its user; it is pending until its result is handed on. */
	public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
		Log.i(TAG, "sign-in flow of " + provider.providerId + " with scopes " + provider.scopes + " and "
				+ provider.customParameters);
		pendingAuthResult = signedIn(providerUsers.computeIfAbsent(provider.providerId,
				key -> new FirebaseUser(this, provider.providerId)));
		new Handler(Looper.getMainLooper()).post(() -> pendingAuthResult = null);
		return pendingAuthResult;
	}

	public Task<AuthResult> getPendingAuthResult() {
		return pendingAuthResult;
	}

	/** The email's sign-in methods: none when no account has it. */
	public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
		if (!isEmail(email)) {
			return failed("The email address is badly formatted.");
		}
		return Task.forResult(new SignInMethodQueryResult(accountsByEmail.containsKey(email)
				? Collections.singletonList("password") : Collections.emptyList()));
	}

	public Task<Void> sendPasswordResetEmail(String email) {
		if (!accountsByEmail.containsKey(email)) {
			return failed("There is no account with this email address.");
		}
		Log.i(TAG, "password reset email sent to " + email);
		return Task.forResult(null);
	}

	Task<Void> changeEmail(FirebaseUser user, String email) {
		String problem = newEmailProblem(email);
		if (problem != null) {
			return failed(problem);
		}
		accountsByEmail.remove(user.email);
		user.email = email;
		accountsByEmail.put(email, user);
		return Task.forResult(null);
	}

	void delete(FirebaseUser user) {
		accountsByEmail.values().remove(user);
		providerUsers.values().remove(user);
		if (currentUser == user) {
			currentUser = null;
		}
	}
}
