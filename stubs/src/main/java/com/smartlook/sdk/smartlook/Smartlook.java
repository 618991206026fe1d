// Stand-in for the Smartlook session recording SDK (com.smartlook.sdk.smartlook): the service cannot be
// reached, so setup keeps the options, recording starts and stops, and custom events and the user id are
// recorded and logged (tag "Smartlook").
package com.smartlook.sdk.smartlook;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public final class Smartlook {
	private static final String TAG = "Smartlook";
	private static SetupOptions options;
	private static boolean recording;
	private static String userIdentifier;

	private Smartlook() {
	}

	/** The options setup is given. */
	public static class SetupOptions {
		final String apiKey;
		final Activity activity;
		final int fps;
		final boolean experimental;

		SetupOptions(SetupOptionsBuilder builder) {
			apiKey = builder.apiKey;
			activity = builder.activity;
			fps = builder.fps;
			experimental = builder.experimental;
		}
	}

	public static class SetupOptionsBuilder {
		private final String apiKey;
		private Activity activity;
		private int fps = 2;
		private boolean experimental;

		public SetupOptionsBuilder(String apiKey) {
			this.apiKey = apiKey;
		}

		public SetupOptionsBuilder setActivity(Activity activity) {
			this.activity = activity;
			return this;
		}

		public SetupOptionsBuilder setFps(int fps) {
			this.fps = fps;
			return this;
		}

		public SetupOptionsBuilder setExperimental(boolean experimental) {
			this.experimental = experimental;
			return this;
		}

		public SetupOptions build() {
			return new SetupOptions(this);
		}
	}

	public static void setup(SetupOptions setupOptions) {
		options = setupOptions;
		Log.i(TAG, "setup with key " + options.apiKey + ", " + options.fps + " fps");
	}

	public static void startRecording() {
		if (options == null) {
			Log.w(TAG, "not recording: Smartlook is not set up");
			return;
		}
		recording = true;
	}

	public static void stopRecording() {
		recording = false;
	}

	public static boolean isRecording() {
		return recording;
	}

	/**
	 * Events are neither stored nor sent in this stub, unlike the real SDK, which uploads them;
	 * they only go to the log, with the user id last set, or null before any.
	 */
	public static void trackCustomEvent(String name) {
		Log.i(TAG, "event " + name + " user " + userIdentifier);
	}

	public static void trackCustomEvent(String name, JSONObject properties) {
		Log.i(TAG, "event " + name + " " + properties + " user " + userIdentifier);
	}

	public static void setUserIdentifier(String id) {
		userIdentifier = id;
		Log.i(TAG, "user " + id);
	}
}
