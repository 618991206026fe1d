// Stand-in for Bugsnag's error monitoring client (com.bugsnag.android): the service cannot be reached, so the
// started client keeps the user, metadata and breadcrumbs, and a report is logged (tag "Bugsnag") with them.
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Bugsnag {
	private static final String TAG = "Bugsnag";
	private static boolean started;
	private static String[] user;
	private static final Map<String, Map<String, String>> metadata = new TreeMap<>();
	private static final List<String> breadcrumbs = new ArrayList<>();

	private Bugsnag() {
	}

	public static void start(Context context, Configuration config) {
		started = true;
		user = config.user;
		metadata.clear();
		breadcrumbs.clear();
		Log.i(TAG, "started, user " + Arrays.toString(user));
	}

	private static boolean isStarted(String call) {
		if (!started) {
			Log.w(TAG, call + " ignored: Bugsnag.start has not been called");
		}
		return started;
	}

	public static void setUser(String id, String email, String name) {
		if (isStarted("setUser")) {
			user = new String[] {id, email, name};
		}
	}

	public static void addMetadata(String section, String key, Object value) {
		if (isStarted("addMetadata")) {
			metadata.computeIfAbsent(section, s -> new TreeMap<>()).put(key, String.valueOf(value));
		}
	}

	public static void leaveBreadcrumb(String message) {
		if (isStarted("leaveBreadcrumb")) {
			breadcrumbs.add(message);
		}
	}

	/** Reports a handled error: logged with the user, metadata and breadcrumbs it carries. */
	public static void notify(Throwable error) {
		if (isStarted("notify")) {
			Log.w(TAG, "report: " + error + "; user " + Arrays.toString(user) + "; metadata " + metadata
					+ "; breadcrumbs " + breadcrumbs);
		}
	}
}
