// Stand-in for the Singular attribution SDK (com.singular.sdk): the service cannot be reached, so init keeps
// the config, and events, ad revenue and revenue are recorded and logged (tag "Singular") until
// stopAllTracking. A link in the launch intent's data is resolved at init: the handler gets the link itself,
// its query parameter "_p" as the passthrough value, and isDeferred false, later on the main looper.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public final class Singular {
	private static final String TAG = "Singular";
	private static SingularConfig config;
	private static boolean stopped;
	private static String customUserId;
	private static final Map<String, String> globalProperties = new TreeMap<>();

	private Singular() {
	}

	public static void init(Context context, SingularConfig singularConfig) {
		config = singularConfig;
		stopped = false;
		Log.i(TAG, "init with key " + config.apiKey);
		final Uri link = config.launchIntent != null ? config.launchIntent.getData() : null;
		final SingularLinkHandler handler = config.linkHandler;
		if (link != null && handler != null) {
			new Handler(Looper.getMainLooper()).post(() ->
					handler.onResolved(new SingularLinkParams(link.toString(), link.getQueryParameter("_p"), false)));
		}
	}

	private static void record(String what) {
		if (config == null || stopped) {
			Log.w(TAG, "not recorded, " + (stopped ? "tracking is stopped" : "Singular is not initialised") + ": " + what);
			return;
		}
		Log.i(TAG, what + " user " + customUserId + " global " + globalProperties);
	}

	public static void event(String name) {
		record("event " + name);
	}

	public static void eventJSON(String name, JSONObject args) {
		record("event " + name + " " + args);
	}

	public static void adRevenue(SingularAdData data) {
		record("ad revenue " + data.fields);
	}

	public static void revenue(String currency, double amount, String productSKU, String productName,
			String productCategory, int productQuantity, double productPrice) {
		record("revenue " + amount + " " + currency + " sku " + productSKU + " name " + productName + " category "
				+ productCategory + " quantity " + productQuantity + " price " + productPrice);
	}

	public static void stopAllTracking() {
		stopped = true;
	}

	public static boolean isAllTrackingStopped() {
		return stopped;
	}

	public static void setCustomUserId(String id) {
		customUserId = id;
	}

	/** Stores the pair; an existing key is replaced only when asked to. Returns whether it stored it. */
	public static boolean setGlobalProperty(String key, String value, boolean overrideExisting) {
		if (key.isEmpty() || (globalProperties.containsKey(key) && !overrideExisting)) {
			return false;
		}
		globalProperties.put(key, value);
		return true;
	}
}
