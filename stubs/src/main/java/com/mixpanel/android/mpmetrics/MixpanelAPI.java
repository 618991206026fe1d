// Stand-in for the Mixpanel analytics SDK (com.mixpanel.android.mpmetrics): the service cannot be reached, so
// each project token's instance keeps the distinct id, a people profile per identity, super properties and
// opt-out state, and a tracked event is logged (tag "Mixpanel") with its properties and the super properties.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MixpanelAPI {
	private static final String TAG = "Mixpanel";
	private static final Map<String, MixpanelAPI> instances = new HashMap<>();

	private final String token;
	private final JSONObject superProperties = new JSONObject();
	private final People people = new People();
	private String distinctId;
	private boolean optedOut;

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static MixpanelAPI getInstance(Context context, String token) {
		return instances.computeIfAbsent(token, MixpanelAPI::new);
	}

	private static void copy(JSONObject from, JSONObject to) {
		try {
			for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
				String key = keys.next();
				to.put(key, from.get(key));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void identify(String distinctId) {
		this.distinctId = distinctId;
	}

	public People getPeople() {
		return people;
	}

	public void registerSuperProperties(JSONObject properties) {
		copy(properties, superProperties);
	}

	public void track(String eventName) {
		track(eventName, new JSONObject());
	}

	public void track(String eventName, JSONObject properties) {
		if (optedOut) {
			Log.d(TAG, "not tracked, opted out: " + eventName);
			return;
		}
		JSONObject sent = new JSONObject();
		copy(superProperties, sent);
		copy(properties, sent);
		Log.i(TAG, "track " + eventName + " " + sent + " distinct_id " + distinctId + " token " + token);
	}

	public void optOutTracking() {
		optedOut = true;
	}

	public void optInTracking() {
		optedOut = false;
	}

	public void optInTracking(String distinctId) {
		identify(distinctId);
		optInTracking();
	}

	/** The people profiles, one per distinct id; set and increment change the identified user's. */
	public class People {
		private final Map<String, JSONObject> profiles = new HashMap<>();
		private String identity;
		private JSONObject profile = new JSONObject();

		public void identify(String distinctId) {
			identity = distinctId;
			profile = profiles.computeIfAbsent(distinctId, id -> new JSONObject());
		}

		public void set(JSONObject properties) {
			copy(properties, profile);
			Log.i(TAG, "profile of " + identity + " " + profile);
		}

		public void increment(String property, double by) {
			try {
				profile.put(property, profile.optDouble(property, 0) + by);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			Log.i(TAG, "profile of " + identity + " " + profile);
		}
	}
}
