/*
 * Tests the Firebase Auth plugin: account creation, sign-in and sign-out, profile, email and
 * password changes, verification, reset and deletion, tokens, phone and provider sign-in, and
 * network status. Each call reports to record, and events() drains what was recorded, so each
 * assertion sees only the events since the last drain. user() reads the current user's fields in a
 * fixed order, so each check compares a single line of text.
 */
package plugin.firebaseAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.Lua;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAuthTest {
	/**
	 * The text record makes of a successful call that carries no other fields.
	 */
	private static final String OK = "isError=false name=firebaseAuth";

	@Before
	public void start() {
		Lua.start();
		// signOut runs after init so each test starts with no user signed in.
		Lua.run("fa = require 'plugin.firebaseAuth' fa.init() fa.signOut()");
		// Drops whatever init and signOut may have recorded, so the first drain holds only the
		// test's own events.
		Lua.run("events = {}");
	}

	/** The events the listeners got since the last call, one a line. */
	private String events() {
		// The doubled backslash yields a Lua newline escape; events is then reset, so each call
		// returns only new events, or an empty string when none came.
		return Lua.run("local all = table.concat(events, '\\n') events = {} return all");
	}

	private String user() {
		// Fields in order: signed in, email, verified, display name, phone number, photo URL,
		// anonymous; a missing value shows as nil.
		return Lua.run("return show(fa.isSignedIn(), fa.getEmail(), fa.isEmailVerified(), fa.getDisplayName(),"
				+ " fa.getPhoneNumber(), fa.getPhotoUrl(), fa.isAnonymous())");
	}

	@Test
	public void createAccountSignInAndOut() {
		// The email's form is checked, then a password shorter than six characters; neither call
		// creates an account.
		Lua.run("fa.createAccount('ann@', 'secret-1', record) fa.createAccount('ann@example.com', 'short', record)");
		Lua.run("fa.createAccount('ann@example.com', 'secret-1', record)");
		// The second create of the same email fails, so the account keeps secret-1, which the
		// later sign-in relies on.
		Lua.run("fa.createAccount('ann@example.com', 'secret-2', record)");
		assertEquals("error=The email address is badly formatted. isError=true name=firebaseAuth\n"
				+ "error=The password must be 6 characters long or more. isError=true name=firebaseAuth\n" + OK + "\n"
				+ "error=The email address is already in use by another account. isError=true name=firebaseAuth", events());
		assertEquals("true ann@example.com false nil nil nil false", user());
		// After sign-out the UID is nil and the user is not anonymous.
		Lua.run("fa.signOut(record)");
		assertEquals(OK + "\nfalse nil nil", events() + "\n" + Lua.run("return show(fa.isSignedIn(), fa.getUID(), fa.isAnonymous())"));
		// A wrong password and an unknown email fail with different errors; only the right pair
		// signs in.
		Lua.run("fa.signIn('ann@example.com', 'secret-2', record) fa.signIn('bob@example.com', 'secret-1', record)");
		Lua.run("fa.signIn('ann@example.com', 'secret-1', record)");
		assertEquals("error=The password is wrong. isError=true name=firebaseAuth\n"
				+ "error=There is no account with this email address. isError=true name=firebaseAuth\n" + OK, events());
		assertEquals("true ann@example.com", Lua.run("return show(fa.isSignedIn(), fa.getEmail())"));
	}

	@Test
	public void profileEmailAndPassword() {
		Lua.run("fa.createAccount('cy@example.com', 'secret-1', record) fa.createAccount('dee@example.com', 'secret-1', record)");
		// The last create signed in dee, so these calls change dee; setting dee's email to cy's is
		// refused, as is the short password.
		Lua.run("fa.setDisplayName('Dee', record) fa.setPhotoUrl('https://example.com/dee.png', record)"
				+ " fa.setEmail('cy@example.com', record) fa.updatePassword('short', record)");
		Lua.run("fa.setEmail('dee@example.org', record) fa.updatePassword('secret-2', record)");
		// Events in order: two creates, name, photo, the two refusals, then the new email and the
		// new password.
		assertEquals(OK + "\n" + OK + "\n" + OK + "\n" + OK + "\n"
				+ "error=The email address is already in use by another account. isError=true name=firebaseAuth\n"
				+ "error=The password must be 6 characters long or more. isError=true name=firebaseAuth\n" + OK + "\n" + OK, events());
		// Signing in with the new email and password shows both changes took effect, and the
		// profile kept Dee and the photo.
		Lua.run("fa.signOut() fa.signIn('dee@example.org', 'secret-2', record)");
		assertEquals(OK + "\ntrue dee@example.org false Dee nil https://example.com/dee.png false", events() + "\n" + user());
	}

	@Test
	public void verificationResetExistenceAndDeletion() {
		Lua.run("fa.createAccount('eve@example.com', 'secret-1', record)");
		// resetPassword for an address with no account fails; doesEmailExist gives its answer in a
		// doesEmailExist field.
		Lua.run("fa.sendVerification(record) fa.resetPassword('eve@example.com', record) fa.resetPassword('fay@example.com', record)"
				+ " fa.doesEmailExist(record, 'eve@example.com')");
		assertEquals(OK + "\n" + OK + "\n" + OK + "\nerror=There is no account with this email address. isError=true name=firebaseAuth\n"
				+ "doesEmailExist=true " + OK, events());
		// Sign-in log lines are removed first, leaving the two mails the plugin logs.
		assertEquals("verification email sent to eve@example.com\npassword reset email sent to eve@example.com\n",
				Lua.log("FirebaseAuth").replaceAll("(?m)^signed in.*\n", ""));
		Lua.run("fa.deleteAccount(record)");
		// After deletion the email no longer exists; a malformed address is an error rather than
		// false.
		Lua.run("fa.doesEmailExist(record, 'eve@example.com') fa.doesEmailExist(record, 'eve@')");
		assertEquals(OK + "\ndoesEmailExist=false " + OK + "\nerror=The email address is badly formatted. isError=true name=firebaseAuth", events());
		assertEquals("false", Lua.run("return tostring(fa.isSignedIn())"));
	}

	@Test
	public void tokens() {
		// signInAnonymously has no listener, so events[1] is the refresh token and events[2] and
		// events[3] are the two id tokens.
		Lua.run("fa.signInAnonymously() fa.getRefreshToken(record) fa.getIdToken(record) fa.getIdToken(record)");
		assertEquals("true", Lua.run("return tostring(events[1]:match('^isError=false name=firebaseAuth token=%S+$') ~= nil)"));
		String first = Lua.run("return events[2]");
		assertEquals("true", Lua.run("return tostring(events[2]:match('^idToken=%S+ isError=false name=firebaseAuth$') ~= nil)"));
		// Each getIdToken call gives a new token.
		assertNotEquals(first, Lua.run("return events[3]"));
	}

	@Test
	public void phoneNumber() {
		// A number not in the form + and digits is refused.
		Lua.run("fa.sendVerificationCode('555 1234', record)");
		assertEquals("error=The phone number must be in the form +<digits>: 555 1234 isError=true name=firebaseAuth", events());
		Lua.run("fa.sendVerificationCode('+15551234567', record)");
		// instantSignIn=false: the user has to enter the code, which the plugin logs.
		assertEquals("instantSignIn=false " + OK, events());
		// (?s) lets .* cross lines, and the greedy match keeps the six digits after the last
		// 'verification code is'.
		String code = Lua.log("FirebaseAuth").replaceAll("(?s).*verification code is (\\d{6}).*", "$1");
		// A wrong code fails with no error text, only isError=true.
		Lua.run("fa.signInWithPhoneNumber('wrong', record)");
		Lua.run("fa.signInWithPhoneNumber('" + code + "', record)");
		// Phone sign-in leaves email, name and photo nil.
		assertEquals("isError=true name=firebaseAuth\n" + OK + "\ntrue nil false nil +15551234567 nil false", events() + "\n" + user());
	}

	@Test
	public void providersSignInTheirUsers() {
		// Signing in twice with the same Google token keeps the UID: first is read before the
		// second sign-in and compared with the UID after it.
		String google = Lua.run("fa.signInWithGoogle('google-token', record) return 'ok'")
				+ Lua.run("local first = fa.getUID() fa.signInWithGoogle('google-token', record) return tostring(first)");
		assertEquals("ok" + Lua.run("return fa.getUID()"), google);
		// An empty Facebook token is refused.
		Lua.run("fa.signInWithFacebook('', record)");
		Lua.run("fa.signInWithFacebook('fb-token', record) fa.signInWithTwitter('tw-token', 'tw-secret', record)"
				+ " fa.signInWithGithub('gh-token', record) fa.signInWithGameNetwork(record, 'server-code')"
				+ " fa.signInWithApple(record, 'en') fa.signInWithCustomToken('custom-token', record)");
		assertEquals(OK + "\n" + OK + "\nerror=The facebook.com credential has no token. isError=true name=firebaseAuth\n"
				+ OK + "\n" + OK + "\n" + OK + "\n" + OK + "\n" + OK + "\n" + OK, events());
		// The greedy pattern strips through the last 'signed in <word> ', leaving what the
		// custom-token sign-in logged.
		assertEquals("(custom)", Lua.log("FirebaseAuth").replaceAll("(?s).*signed in \\w+ ", "").trim());
		Lua.run("fa.signInAnonymously(record)");
		// Anonymous sign-in replaces the custom user: every profile field is nil and isAnonymous
		// is true.
		assertEquals(OK + "\ntrue nil false nil nil nil true", events() + "\n" + user());
	}

	@Test
	public void networkAndApnsToken() {
		// setAPNSToken returns no values, so select('#', ...) gives 0.
		assertEquals("true 0", Lua.run("return show(fa.isNetworkAvailable(), select('#', fa.setAPNSToken('token')))"));
		// With no active network, isNetworkAvailable turns false.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("false", Lua.run("return tostring(fa.isNetworkAvailable())"));
	}
}
