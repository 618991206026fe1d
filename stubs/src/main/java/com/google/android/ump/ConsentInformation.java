// Stand-in for Google UMP's ConsentInformation (com.google.android.ump): the ad-consent service cannot be
// reached, so the consent status is kept on the device (SharedPreferences). An info update marks consent as
// required while none is stored; callbacks run on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConsentInformation {
	static final String TAG = "UMP";
	static final int UNKNOWN = 0;
	static final int NOT_REQUIRED = 1;
	static final int REQUIRED = 2;
	static final int OBTAINED = 3;

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	private final SharedPreferences store;

	ConsentInformation(Context context) {
		store = context.getSharedPreferences("ump", Context.MODE_PRIVATE);
	}

	int status() {
		return store.getInt("status", UNKNOWN);
	}

	void setStatus(int status) {
		store.edit().putInt("status", status).apply();
		Log.i(TAG, "consent status " + status);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		if (status() == UNKNOWN) {
			setStatus(REQUIRED);
		}
		new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
	}

	public boolean canRequestAds() {
		return status() == OBTAINED || status() == NOT_REQUIRED;
	}

	public void reset() {
		store.edit().remove("status").apply();
		Log.i(TAG, "consent reset");
	}
}
