// Stand-in for Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin): reads the result a Google
// sign-in activity returned. The stand-in's result intent carries the account's id token as the extra "idToken";
// without it the sign-in was canceled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String idToken = data != null ? data.getStringExtra("idToken") : null;
		return new GoogleSignInResult(idToken != null ? new GoogleSignInAccount(idToken) : null);
	}
}
