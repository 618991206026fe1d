// Stand-in for Google UMP's ConsentForm (com.google.android.ump): only its dismissed-listener type.
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		/** Called when the form is done; the error is null when it went well. */
		void onConsentFormDismissed(FormError formError);
	}
}
