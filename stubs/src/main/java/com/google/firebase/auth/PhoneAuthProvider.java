// Stand-in for Firebase Auth's PhoneAuthProvider (com.google.firebase.auth): phone numbers are verified by a
// 6-digit code "sent" by SMS, that is logged (tag "FirebaseAuth") and kept here until it is used.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
	private static final PhoneAuthProvider instance = new PhoneAuthProvider();
	private static final SecureRandom random = new SecureRandom();
	/** The codes sent: verification id -> {phone number, code}. */
	private static final Map<String, String[]> sent = new HashMap<>();

	public abstract static class OnVerificationStateChangedCallbacks {
		public abstract void onVerificationCompleted(PhoneAuthCredential credential);

		public abstract void onVerificationFailed(FirebaseException e);

		public void onCodeSent(String verificationId, ForceResendingToken token) {
		}
	}

	/** Lets a code be sent again to the same number. */
	public static class ForceResendingToken {
	}

	public static PhoneAuthProvider getInstance() {
		return instance;
	}

	public static PhoneAuthCredential getCredential(String verificationId, String code) {
		return new PhoneAuthCredential(verificationId, code);
	}

	/** The phone number a credential's code was sent to, or null when the code is not the one sent or is used. */
	static String verify(PhoneAuthCredential credential) {
		String[] numberAndCode = sent.get(credential.token);
		boolean right = numberAndCode != null && numberAndCode[1].equals(credential.code);
		return right ? sent.remove(credential.token)[0] : null;
	}

	public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
			final OnVerificationStateChangedCallbacks callbacks) {
		Handler main = new Handler(Looper.getMainLooper());
		if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{7,15}")) {
			main.post(() -> callbacks.onVerificationFailed(
					new FirebaseException("The phone number must be in the form +<digits>: " + phoneNumber)));
			return;
		}
		final String verificationId = UUID.randomUUID().toString();
		String code = String.format("%06d", random.nextInt(1000000));
		sent.put(verificationId, new String[] {phoneNumber, code});
		Log.i("FirebaseAuth", "SMS to " + phoneNumber + ": your verification code is " + code);
		main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
	}
}
