/*
 * Registers a Lua library of Firebase Authentication functions for a Corona app. invoke builds one
 * NamedJavaFunction per operation and registers them under the library name passed from Lua. The
 * getters read the current FirebaseUser at once and return one value. The other operations start a
 * Firebase Task and keep a registry ref to the Lua listener. On completion they hand a closure to
 * wrapCoronaTask, which queues it on the Corona runtime to build a "firebaseAuth" event table with
 * isError and, on failure, error, and dispatch it. Phone sign-in spans two calls that share
 * mVerificationId: sendVerificationCode stores it when the code is sent, and signInWithPhoneNumber
 * reads it.
 */
package plugin.firebaseAuth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the library's Lua entry function, through invoke, and as a Corona runtime
 * listener whose lifecycle callbacks below are empty.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Lua init([webClientId]). It creates the default FirebaseApp only when none exists yet and
	 * options could be built, so a repeated init reuses the existing app.
	 */
	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke(LuaState L) {
			// getFirebaseOptions runs twice here, once for the null check and once for
			// initialization, and each call rereads and reparses google-services.json; a null
			// result (asset missing) skips initialization.
			if (FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty() && getFirebaseOptions() != null) {
				FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext(), getFirebaseOptions());
			}

			// Stores the instance in the auth field, which createAccount, signIn and resetPassword
			// read; those functions depend on init having run first.
			auth = FirebaseAuth.getInstance();

			// The optional first argument sets the static webClientId; without a string the
			// previous value stays.
			if (L.isString(1) ) {
				webClientId = L.toString(1);
			}

			return 0;
		}
	}
	/**
	 * Lua createAccount(email, password, listener) creates an email/password account and reports
	 * the outcome as one event.
	 */
	private class createAccount implements NamedJavaFunction {
		@Override
		public String getName() {
			return "createAccount";
		}
		@Override
		public int invoke(final LuaState L) {
			// Argument 3 is the listener. Any other value stores REFNIL, and any exception raised by
			// dispatching to it is swallowed below. Passing the activity scopes the callback to
			// it, so the callback is dropped if the activity stops first.
			int listener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3) : CoronaLua.REFNIL;

			// The Firebase callback only queues work; the event table is built later, on the
			// Corona runtime through wrapCoronaTask.
			auth.createUserWithEmailAndPassword(L.toString(1), L.toString(2))
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									// newEvent pushes a new event table named "firebaseAuth"; the
									// following push/setField(-2) pairs add fields to it, because
									// -2 is the table just below the pushed value and setField
									// pops that value.
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									// The failure message comes from the task's exception and goes
									// into the error field, next to isError=true.
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signIn(email, password, listener) has the same arguments and event shape as
	 * createAccount but signs into an existing account; it also uses the auth field set by init.
	 */
	private class signIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signIn";
		}
		@Override
		public int invoke(final LuaState L) {
			int listener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3) : CoronaLua.REFNIL;

			auth.signInWithEmailAndPassword(L.toString(1), L.toString(2))
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua sendVerification(listener) sends a verification email to the user who is currently
	 * signed in.
	 */
	private class sendVerification implements NamedJavaFunction {
		@Override
		public String getName() {
			return "sendVerification";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
			// Requires a signed-in user, because getCurrentUser returns null when nobody is signed
			// in.
			FirebaseUser user = firebaseAuth.getCurrentUser();
			user.sendEmailVerification()
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}

	}
	/**
	 * Synchronous: returns one boolean, true only when a current user exists and has a UID.
	 */
	private class isSignedIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isSignedIn";
		}
		@Override
		public int invoke(LuaState L) {
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null && user.getUid() != null) {
				L.pushBoolean(true);
			} else {
				L.pushBoolean(false);
			}
			return 1;
		}
	}
	/**
	 * Returns the current user's UID string, or nil when nobody is signed in.
	 */
	private class getUID implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getUID";
		}
		@Override
		public int invoke(LuaState L) {

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null ) {
				L.pushString(user.getUid());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}
	/**
	 * Returns the email, or nil when there is no user or the account has no email.
	 */
	private class getEmail implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getEmail";
		}
		@Override
		public int invoke(LuaState L) {

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null && user.getEmail() != null) {
				L.pushString(user.getEmail());
			} else {
				L.pushNil();
			}
			return 1;
		}
	}
	/**
	 * Returns a boolean for a signed-in user and nil otherwise, so Lua can tell "not verified"
	 * (false) from "no user" (nil).
	 */
	private class isEmailVerified implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isEmailVerified";
		}

		@Override
		public int invoke(LuaState L) {

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null) {
				L.pushBoolean(user.isEmailVerified());
			} else {
				L.pushNil();
			}
			return 1;
		}

	}
	/**
	 * Returns the display name, or nil when there is no user or no name has been set.
	 */
	private class getDisplayName implements NamedJavaFunction {


		@Override
		public String getName() {
			return "getDisplayName";
		}
		@Override
		public int invoke(LuaState L) {

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null && user.getDisplayName() != null) {
				L.pushString(user.getDisplayName());
			} else {
				L.pushNil();
			}
			return 1;
		}

	}
	/**
	 * Returns the current user's phone number, or nil when nobody is signed in.
	 */
	private class getPhoneNumber implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getPhoneNumber";
		}
		@Override
		public int invoke(LuaState L) {

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null ) {
				L.pushString(user.getPhoneNumber());
			} else {
				L.pushNil();
			}
			return 1;
		}

	}
	/**
	 * Returns the photo Uri as a string, or nil when there is no user or no photo.
	 */
	private class getPhotoUrl implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getPhotoUrl";
		}
		@Override
		public int invoke(LuaState L) {

			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null && user.getPhotoUrl() != null) {
				L.pushString(user.getPhotoUrl().toString());
			} else {
				L.pushNil();
			}
			return 1;
		}

	}
	/**
	 * Lua setPhotoUrl(url, listener). The change request sets only the photo URI, so the other
	 * profile fields, such as the display name, stay as they are.
	 */
	private class setPhotoUrl implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setPhotoUrl";
		}
		@Override
		public int invoke(final LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setPhotoUri(Uri.parse(L.toString(1)))
					.build();

			// Requires a signed-in user; the result arrives through the listener, and the function
			// returns nothing to Lua.
			FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});


							}
						}
					});

			return 0;
		}

	}
	/**
	 * Lua setEmail(newEmail, listener) changes the signed-in user's email. Firebase can reject it,
	 * for example when the last sign-in is not recent, and the rejection arrives as an error
	 * event.
	 */
	private class setEmail implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setEmail";
		}
		@Override
		public int invoke(final LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			FirebaseAuth.getInstance().getCurrentUser().updateEmail(L.toString(1))
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});

			return 0;
		}

	}
	/**
	 * Lua updatePassword(newPassword, listener) follows the same pattern as setEmail; a rejection
	 * from Firebase comes back as isError=true with the message.
	 */
	private class updatePassword implements NamedJavaFunction {
		@Override
		public String getName() {
			return "updatePassword";
		}
		@Override
		public int invoke(final LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			FirebaseAuth.getInstance().getCurrentUser().updatePassword(L.toString(1))
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}

	}
	/**
	 * Lua deleteAccount(listener) deletes the signed-in user's account; the listener is the first
	 * and only argument.
	 */
	private class deleteAccount implements NamedJavaFunction {
		@Override
		public String getName() {
			return "deleteAccount";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			FirebaseAuth.getInstance().getCurrentUser().delete()
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}

	}
	/**
	 * Lua signOut(listener). Sign-out is synchronous, so the event is queued straight away and
	 * carries isError=false in every case.
	 */
	private class signOut implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signOut";
		}
		@Override
		public int invoke(final LuaState L) {

			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			FirebaseAuth.getInstance().signOut();
			wrapCoronaTask(state -> {
				CoronaLua.newEvent(state, "firebaseAuth");
				state.pushBoolean(false);
				state.setField(-2, "isError");
				try {
					CoronaLua.dispatchEvent(state, listener, 0);
				}
				catch (Exception ex) {
				}
			});

			return 0;
		}

	}
	/**
	 * Lua setDisplayName(name, listener) is the counterpart of setPhotoUrl: the request sets only
	 * the display name.
	 */
	private class setDisplayName implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setDisplayName";
		}
		@Override
		public int invoke(final LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setDisplayName(L.toString(1))
					.build();

			FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}

	}
	/**
	 * Lua getRefreshToken(listener) fetches the user's ID token (getIdToken) and reports it in the
	 * event's token field.
	 */
	private class getRefreshToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getRefreshToken";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			// true forces a fresh token from the server instead of a cached one, so each call
			// makes a network round trip.
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
						public void onComplete(@NonNull Task<GetTokenResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									// Read inside the runtime task; the task has already completed
									// successfully, so the result is available.
									String token = task.getResult().getToken();
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									state.pushString(token);
									state.setField(-2, "token");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua sendVerificationCode(phoneNumber, listener) is the first step of phone sign-in. Argument
	 * 2 is referenced directly as the listener.
	 */
	private class sendVerificationCode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "sendVerificationCode";
		}
		@Override
		public int invoke(final LuaState L) {
			int listenerCallback = CoronaLua.newRef(L, 2);

			// Makes the verification SMS use the app's current language.
			FirebaseAuth.getInstance().useAppLanguage();
			// Waits up to 60 seconds; the result arrives through one of the three callbacks below:
			// verified on the device, failed, or code sent.
			PhoneAuthProvider.getInstance().verifyPhoneNumber(
					L.toString(1),
					60,
					TimeUnit.SECONDS,
					CoronaEnvironment.getCoronaActivity(),
					new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

						// Reached when the number is verified on the device without the user
						// typing a code; the credential signs in at once, and the event carries
						// instantSignIn=true whether that sign-in succeeds or fails.
						@Override
						public void onVerificationCompleted(PhoneAuthCredential credential) {
							FirebaseAuth.getInstance().signInWithCredential(credential)
									.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
										@Override
										public void onComplete(@NonNull Task<AuthResult> task) {
											if (task.isSuccessful()) {
												wrapCoronaTask(state -> {
													CoronaLua.newEvent(state, "firebaseAuth");
													state.pushBoolean(true);
													state.setField(-2, "instantSignIn");
													state.pushBoolean(false);
													state.setField(-2, "isError");
													try {
														// These phone events are dispatched with 1 as the
														// last argument, where the email-based functions
														// pass 0.
														CoronaLua.dispatchEvent(state, listenerCallback, 1);
													}
													catch (Exception ex) {
														ex.printStackTrace();
													}
												});
											} else {
												wrapCoronaTask(state -> {
													CoronaLua.newEvent(state, "firebaseAuth");
													state.pushBoolean(true);
													state.setField(-2, "instantSignIn");
													state.pushBoolean(true);
													state.setField(-2, "isError");
													state.pushString(task.getException().getLocalizedMessage());
													state.setField(-2, "error");
													try {
														CoronaLua.dispatchEvent(state, listenerCallback, 1);
													}
													catch (Exception ex) {
														ex.printStackTrace();
													}
												});
											}
										}
									});
						}

						// A verification failure, such as a malformed number, gives isError=true
						// and the message but no instantSignIn field.
						@Override
						public void onVerificationFailed(FirebaseException e) {
							wrapCoronaTask(state -> {
								CoronaLua.newEvent(state, "firebaseAuth");
								state.pushBoolean(true);
								state.setField(-2, "isError");
								state.pushString(e.getLocalizedMessage());
								state.setField(-2, "error");
								try {
									CoronaLua.dispatchEvent(state, listenerCallback, 1);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							});
						}

						// The SMS was sent. instantSignIn=false tells Lua to ask the user for the
						// code and then call signInWithPhoneNumber. The resend token is not kept.
						@Override
						public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
							wrapCoronaTask(state -> {
								// Assigned inside the runtime task, so signInWithPhoneNumber sees
								// the new ID only after this task has run on the Corona runtime.
								mVerificationId = verificationId;
								CoronaLua.newEvent(state, "firebaseAuth");
								state.pushBoolean(false);
								state.setField(-2, "instantSignIn");
								state.pushBoolean(false);
								state.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(state, listenerCallback, 1);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							});
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInWithPhoneNumber(code, listener) is the second step of phone sign-in. It pairs the
	 * SMS code with the mVerificationId kept from onCodeSent.
	 */
	private class signInWithPhoneNumber implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithPhoneNumber";
		}
		@Override
		public int invoke(final LuaState L) {

			PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, L.toString(1));
			final int listener = CoronaLua.newRef(L, 2);

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) { // Task completed successfully
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 1);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								});
							} else { // Task failed with an exception
								// This failure event carries isError=true but, unlike most
								// functions here, no error message.
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 1);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInWithGoogle signs into Firebase with a Google credential. Its events go to the
	 * static googleListener rather than a local ref.
	 */
	private class signInWithGoogle implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithGoogle";
		}
		@Override
		public int invoke(LuaState L) {
			// The listener goes into the static googleListener so that GoogleSignInResultHandler can
			// report to the same Lua function. Argument 1 is the Google ID token.
			googleListener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;
			// Stored in a static field next to googleListener.
			googleLua = L;
			AuthCredential credential = GoogleAuthProvider.getCredential(L.toString(1), L.toString(2));
			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										// googleListener is read when the task runs, so if a later
										// signInWithGoogle call has replaced the ref, this event
										// goes to the newer listener.
										CoronaLua.dispatchEvent(state, googleListener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, googleListener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInWithFacebook(accessToken, listener) turns a Facebook access token into a Firebase
	 * credential and signs in with it.
	 */
	private class signInWithFacebook implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithFacebook";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			AuthCredential credential = FacebookAuthProvider.getCredential(L.toString(1));
			FirebaseAuth.getInstance().
					signInWithCredential(credential)
					.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInWithTwitter(token, secret, listener); Twitter credentials need both the token and
	 * its secret, which is why the listener is the third argument.
	 */
	private class signInWithTwitter implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithTwitter";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 3, "firebaseAuth") ? CoronaLua.newRef(L, 3) : CoronaLua.REFNIL;

			AuthCredential credential = TwitterAuthProvider.getCredential(L.toString(1), L.toString(2));
			FirebaseAuth.getInstance().
					signInWithCredential(credential)
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(),
							new OnCompleteListener<AuthResult>() {
								@Override
								public void onComplete(@NonNull Task<AuthResult> task) {
									if (task.isSuccessful()) {
										wrapCoronaTask(state -> {
											CoronaLua.newEvent(state, "firebaseAuth");
											state.pushBoolean(false);
											state.setField(-2, "isError");
											try {
												CoronaLua.dispatchEvent(state, listener, 0);
											}
											catch (Exception ex) {
											}
										});
									} else {
										wrapCoronaTask(state -> {
											CoronaLua.newEvent(state, "firebaseAuth");
											state.pushString(task.getException().getMessage());
											state.setField(-2, "error");
											state.pushBoolean(true);
											state.setField(-2, "isError");
											try {
												CoronaLua.dispatchEvent(state, listener, 0);
											}
											catch (Exception ex) {
											}
										});
									}
								}
							});
			return 0;
		}
	}
	/**
	 * Lua signInWithGithub(token, listener) signs in with a GitHub access token.
	 */
	private class signInWithGithub implements NamedJavaFunction {


		@Override
		public String getName() {
			return "signInWithGithub";
		}

		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			AuthCredential credential = GithubAuthProvider.getCredential(L.toString(1));
			FirebaseAuth.getInstance().
					signInWithCredential(credential)
					.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {

								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInWithApple(listener[, locale]). The listener comes first, and an optional locale
	 * string second.
	 */
	private class signInWithApple implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithApple";
		}

		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			// Uses the generic OAuth provider with the provider ID apple.com and asks for the
			// email and name scopes.
			OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
			provider.setScopes(new ArrayList<String>() {{
				add("email");
				add("name");
			}});
			// When given, the locale is passed to the provider's sign-in page as a custom
			// parameter.
			if (L.isString(2)) {
				provider.addCustomParameter("locale", L.toString(2));
			}


			FirebaseAuth auth = FirebaseAuth.getInstance();

			// getPendingAuthResult returns a task when an earlier provider sign-in is still in
			// progress, for example after the activity was recreated; its outcome is only logged
			// here and never reaches Lua.
			Task<AuthResult> pending = auth.getPendingAuthResult();
			if (pending != null) {
				pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
							@Override
							public void onSuccess(AuthResult authResult) {
								Log.d("ContentValues", "checkPending:onSuccess:" + authResult);
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Log.w("ContentValues", "checkPending:onFailure", e);
							}
						});
			} else {
				Log.d("ContentValues", "pending: null");
			}
			// Opens the provider's web sign-in flow from the Corona activity; success and failure
			// come through separate listeners instead of one completion listener.
			auth.startActivityForSignInWithProvider(CoronaEnvironment.getCoronaActivity(), provider.build())
					.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
						@Override
						public void onSuccess(AuthResult authResult) {
							// Sign-in successful!
							wrapCoronaTask(state -> {
								CoronaLua.newEvent(state, "firebaseAuth");
								state.pushBoolean(false);
								state.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(state, listener, 0);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							});
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							// Sign-in failed!
							wrapCoronaTask(state -> {
								CoronaLua.newEvent(state, "firebaseAuth");
								state.pushString(e.getMessage());
								state.setField(-2, "error");
								state.pushBoolean(true);
								state.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(state, listener, 0);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							});

						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInWithCustomToken(token, listener) signs in with a custom token issued by a server.
	 */
	private class signInWithCustomToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithCustomToken";
		}
		@Override
		public int invoke(final LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			FirebaseAuth.getInstance().signInWithCustomToken(L.toString(1))
					.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua signInAnonymously(listener). The raw OnCompleteListener and Task types are enough,
	 * because only isSuccessful and getException are used.
	 */
	private class signInAnonymously implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInAnonymously";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			FirebaseAuth.getInstance().signInAnonymously()
					.addOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(@NonNull Task task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushString(task.getException().getMessage());
									state.setField(-2, "error");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}

	/**
	 * Returns whether the current user is anonymous, or nil when nobody is signed in.
	 */
	private class isAnonymous implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isAnonymous";
		}
		@Override
		public int invoke(LuaState L) {

			FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
			if (firebaseUser != null) {
				L.pushBoolean(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
			} else {
				L.pushNil();
			}

			return 1;

		}
	}

	/**
	 * Synchronous wrapper that returns the result of the private isNetworkAvailable helper as one
	 * boolean.
	 */
	private class isNetworkAvailable implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isNetworkAvailable";
		}
		@Override
		public int invoke(LuaState L) {

			L.pushBoolean(isNetworkAvailable());

			return 1;

		}
	}
	/**
	 * Lua doesEmailExist(listener, email). The order is the reverse of the other functions: the
	 * listener comes first and the email second.
	 */
	private class doesEmailExist implements NamedJavaFunction {
		@Override
		public String getName() {
			return "doesEmailExist";
		}
		@Override
		public int invoke(final LuaState L) {
			int listenerCallback = CoronaLua.newRef(L, 1);
			// Looks up the sign-in methods registered for the email; a result with methods, such
			// as "password", yields doesEmailExist=true.
			FirebaseAuth.getInstance().fetchSignInMethodsForEmail(L.toString(2))
					.addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
						@Override
						public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
							if (task.isSuccessful()) {
									wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									// An email with no account has no sign-in methods.
									state.pushBoolean(!task.getResult().getSignInMethods().isEmpty());
									state.setField(-2, "doesEmailExist");
									try {
										CoronaLua.dispatchEvent(state, listenerCallback, 0);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									state.pushString(task.getException().getLocalizedMessage());
									state.setField(-2, "error");
									try {
										CoronaLua.dispatchEvent(state, listenerCallback, 0);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Lua resetPassword(email, listener) sends a password reset email through the auth field set
	 * by init.
	 */
	private class resetPassword implements NamedJavaFunction {
		@Override
		public String getName() {
			return "resetPassword";
		}
		@Override
		public int invoke(LuaState L) {
			int listener = CoronaLua.isListener(L, 2, "firebaseAuth") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;

			auth.sendPasswordResetEmail(L.toString(1))
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(L, "firebaseAuth");
									L.pushBoolean(false);
									L.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(L, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(L, "firebaseAuth");
									L.pushString(task.getException().getMessage());
									L.setField(-2, "error");
									L.pushBoolean(true);
									L.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(L, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}
	/**
	 * Does nothing on Android: it ignores its arguments and returns no values.
	 */
	private class setAPNSToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setAPNSToken";
		}
		@Override
		public int invoke(LuaState L) {
			return  0;
		}
	}

	/**
	 * Lua signInWithGameNetwork(listener, serverAuthCode) signs in with a Play Games server auth
	 * code.
	 */
	private class signInWithGameNetwork implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithGameNetwork";
		}
		@Override
		public int invoke(LuaState L) {
			// With no Corona activity there is nothing to scope the completion listener to, and
			// wrapCoronaTask would drop the event anyway, so it returns before any listener ref is
			// made.
			if (CoronaEnvironment.getCoronaActivity() == null) {
				return 0;
			}

			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			AuthCredential credential = PlayGamesAuthProvider.getCredential(L.toString(2));
			FirebaseAuth.getInstance()
					.signInWithCredential(credential)
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
									wrapCoronaTask(state -> {
									CoronaLua.newEvent(L, "firebaseAuth");
									L.pushBoolean(false);
									L.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(L, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(L, "firebaseAuth");
									L.pushString(task.getException().getMessage());
									L.setField(-2, "error");
									L.pushBoolean(true);
									L.setField(-2, "isError");
									try {
										CoronaLua.dispatchEvent(L, listener, 0);
									}
									catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}

	/**
	 * Lua getIdToken(listener) is like getRefreshToken but puts the token in the idToken field and
	 * applies the same early return when there is no activity.
	 */
	private class getIdToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getIdToken";
		}
		@Override
		public int invoke(LuaState L) {
			if (CoronaEnvironment.getCoronaActivity() == null) {
				return 0;
			}

			int listener = CoronaLua.isListener(L, 1, "firebaseAuth") ? CoronaLua.newRef(L, 1) : CoronaLua.REFNIL;

			// Forces a server refresh and requires a signed-in user.
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
						public void onComplete(@NonNull Task<GetTokenResult> task) {
							if (task.isSuccessful()) {
								// The token is read on the callback thread before queuing, so the
								// runtime task captures only the String, not the task.
								String token = task.getResult().getToken();
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(false);
									state.setField(-2, "isError");
									state.pushString(token);
									state.setField(-2, "idToken");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									} catch (Exception ex) {
									}
								});
							} else {
								wrapCoronaTask(state -> {
									CoronaLua.newEvent(state, "firebaseAuth");
									state.pushBoolean(true);
									state.setField(-2, "isError");
									state.pushString(task.getException().getLocalizedMessage());
									state.setField(-2, "error");
									try {
										CoronaLua.dispatchEvent(state, listener, 0);
									} catch (Exception ex) {
									}
								});
							}
						}
					});
			return 0;
		}
	}

	/**
	 * Handles activity results whose request code matches googleRequestCode. A successful result
	 * yields a Google credential from the account's ID token; a failed one sends an error event to
	 * googleListener.
	 */
	public static class GoogleSignInResultHandler implements CoronaActivity.OnActivityResultHandler {

		@Override
		public void onHandleActivityResult(
				CoronaActivity activity,
				int requestCode,
				int resultCode,
				Intent data) {
			// Results with any other request code pass through untouched, so other handlers on the
			// same activity are not affected.
			if (requestCode == googleRequestCode) {
				// Extracts the Google sign-in result, with its status and account, from the
				// returned intent.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				AuthCredential credential;
				if (result.isSuccess()) {
					GoogleSignInAccount account = result.getSignInAccount();
					credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

				} else {
					// Sign-in failed or was canceled: report it to the Google listener
					wrapCoronaTask(state -> {
						CoronaLua.newEvent(state, "firebaseAuth");
						// The error text is fixed, whatever the actual status was; the real status
						// appears only in testData.
						state.pushString("The user canceled the sign-in flow.");
						state.setField(-2, "error");
						state.pushBoolean(true);
						state.setField(-2, "isError");

						// testData joins the status, the success flag and the account into one
						// text string, to help diagnose why sign-in failed.
						state.pushString("status " + result.getStatus() + "Success" + result.isSuccess() + " " + result.getSignInAccount());

						state.setField(-2, "testData");
						try {
							CoronaLua.dispatchEvent(state, googleListener, 0);
						}
						catch (Exception ex) {
						}
					});
				}
			}
		}

	}
	/**
	 * These fields are static so that GoogleSignInResultHandler, a static nested class, can reach
	 * them. Only one listener ref is held, so only one Google sign-in can be outstanding. A second
	 * signInWithGoogle call replaces the ref of the first.
	 */
	static int googleListener;
	/**
	 * The request code that GoogleSignInResultHandler compares against; activity results with any
	 * other code are ignored.
	 */
	static int googleRequestCode;
	/**
	 * Lua state saved by signInWithGoogle.
	 */
	static LuaState googleLua;
	/**
	 * Set by init from its optional string argument.
	 */
	private static String webClientId;
	/**
	 * Verification ID from the latest onCodeSent, read by signInWithPhoneNumber; it is static, so
	 * each code sent overwrites it, and it is shared across loader instances.
	 */
	static String mVerificationId;
	/**
	 * Per-instance, unlike the statics above: it is set by init and read by createAccount, signIn
	 * and resetPassword.
	 */
	private FirebaseAuth auth;


	/**
	 * Registers this loader for Corona runtime lifecycle events as soon as it is created.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Lua entry point: argument 1 is the library name, and register places the functions in a
	 * table of that name and leaves that table on the stack as the one return value.
	 */
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init(),
			new createAccount(),
			new signIn(),
			new sendVerification(),
			new isSignedIn(),
			new  getUID(),
			new  getEmail(),
			new  isEmailVerified(),
			new  getDisplayName(),
			new  getPhoneNumber(),
			new  getPhotoUrl(),
			new  setPhotoUrl(),
			new  setEmail(),
			new  updatePassword(),
			new  deleteAccount(),
			new  signOut(),
			new  setDisplayName(),
			new  getRefreshToken(),
			new  sendVerificationCode(),
			new  signInWithPhoneNumber(),
			new  signInWithGoogle(),
			new  signInWithFacebook(),
			new  signInWithTwitter(),
			new  signInWithGithub(),
			new  signInWithApple(),
			new  signInWithCustomToken(),
			new  signInAnonymously(),
			new  isAnonymous(),
			new  isNetworkAvailable(),
			new  doesEmailExist(),
			new  resetPassword(),
			new  setAPNSToken(),
			new  signInWithGameNetwork(),
			new  getIdToken(),


		};

		String libName = L.toString(1);

		L.register(libName, luaFunctions);

		return 1;
	}
	/**
	 * True only when there is an active network and it reports itself connected; with no active
	 * network, for example in airplane mode, the result is false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	/**
	 * Builds FirebaseOptions from the google-services.json asset bundled with the app. A missing
	 * or unreadable asset returns null, which makes init skip creating the app. A JSON error is
	 * only logged, and build() still runs with the fields that were set before the error.
	 */
	public FirebaseOptions getFirebaseOptions() {

		FirebaseOptions.Builder builder = new FirebaseOptions.Builder();

		String json = null;
		try {
			// Opens the asset through the Corona activity, so this needs an activity to exist when
			// init is called.
			InputStream is = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
			try {
				JSONObject googleServices = new JSONObject(json);

				// Path: client[0].api_key[0].current_key. The first client entry is used even if
				// the file lists several apps.
				builder.setApiKey(googleServices.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
				builder.setApplicationId(googleServices.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
				// getString throws JSONException when a key is missing, which skips the remaining
				// setters.
				builder.setStorageBucket(googleServices.getJSONObject("project_info").getString("storage_bucket"));
				builder.setProjectId(googleServices.getJSONObject("project_info").getString("project_id"));
				// Checked with has() so that a missing firebase_url is simply left unset rather
				// than raising JSONException.
				if (googleServices.getJSONObject("project_info").has("firebase_url")) {
					builder.setDatabaseUrl(googleServices.getJSONObject("project_info").getString("firebase_url"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return builder.build();


	}

	/**
	 * The lifecycle hooks do nothing, so no listener refs or static fields are reset when the
	 * runtime is suspended, resumed or exits.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {

	}
	/**
	 * Callback that receives the runtime's LuaState when the task runs, so closures build events
	 * on that state rather than on the one captured at call time.
	 */
	public interface CoronaTaskWithParams {
		public void run(LuaState L);
	}
	/**
	 * Queues the task on the Corona runtime's task dispatcher, so the Lua state is used by the
	 * runtime rather than by the Firebase callback thread. When no Corona activity exists, the
	 * task is dropped without notice and the listener never gets an event.
	 */
	public static void wrapCoronaTask(final CoronaTaskWithParams coronaTask) {
		if (CoronaEnvironment.getCoronaActivity() != null) {
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					// getLuaState returns the runtime's state at the moment the task runs, and
					// that state is passed to the closure.
					coronaTask.run(runtime.getLuaState());
				}
			});
		}
	}

}
