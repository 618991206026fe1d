// Stand-in for RevenueCat's Purchases client (com.revenuecat.purchases), a billing service: it keeps the
// configuration and, as the service does across configurations, the app user ids seen, and answers unpaid
// (no purchases, nothing to sync). Callbacks run on the main looper; it logs under the tag "Purchases".
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.revenuecat.purchases.interfaces.LogInCallback;

import java.util.HashSet;
import java.util.Set;

public class Purchases {
	private static final String TAG = "Purchases";
	private static Purchases sharedInstance;
	private static final Set<String> knownUsers = new HashSet<>();

	private final PurchasesConfiguration configuration;
	private String appUserID;

	private Purchases(PurchasesConfiguration configuration) {
		this.configuration = configuration;
		appUserID = configuration.appUserID;
		if (appUserID != null) {
			knownUsers.add(appUserID);
		}
	}

	public static Purchases configure(PurchasesConfiguration configuration) {
		sharedInstance = new Purchases(configuration);
		Log.i(TAG, "configured with key " + configuration.apiKey + ", user " + configuration.appUserID
				+ ", observer mode " + configuration.observerMode);
		return sharedInstance;
	}

	public static Purchases getSharedInstance() {
		if (sharedInstance == null) {
			throw new IllegalStateException("There is no singleton instance: configure Purchases first.");
		}
		return sharedInstance;
	}

	public void collectDeviceIdentifiers() {
		Log.i(TAG, "device identifiers collected");
	}

	public void logIn(String newAppUserID, final LogInCallback callback) {
		final boolean created = knownUsers.add(newAppUserID);
		appUserID = newAppUserID;
		final CustomerInfo info = new CustomerInfo(newAppUserID);
		Log.i(TAG, "logged in " + newAppUserID + (created ? " (new)" : ""));
		new Handler(Looper.getMainLooper()).post(() -> callback.onReceived(info, created));
	}

	public void syncPurchases() {
		Log.i(TAG, "no purchases to sync for " + appUserID);
	}
}
