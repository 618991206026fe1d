// Stand-in for Google UMP's UserMessagingPlatform (com.google.android.ump): hands out the consent information and
// shows the consent form when consent is required; the user's answer is that consent is given.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UserMessagingPlatform {
	private UserMessagingPlatform() {
	}

	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation(context);
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity,
			final ConsentForm.OnConsentFormDismissedListener listener) {
		ConsentInformation information = new ConsentInformation(activity);
		if (information.status() != ConsentInformation.REQUIRED) {
			listener.onConsentFormDismissed(null);
			return;
		}
		Log.i(ConsentInformation.TAG, "consent form shown: consent given");
		information.setStatus(ConsentInformation.OBTAINED);
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
	}
}
