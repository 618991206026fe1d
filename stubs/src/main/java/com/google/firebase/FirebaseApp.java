// Stand-in for Firebase's FirebaseApp (com.google.firebase): the app's Firebase project, initialised once a
// process from its options.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	private static final List<FirebaseApp> apps = new ArrayList<>();

	private final FirebaseOptions options;

	private FirebaseApp(FirebaseOptions options) {
		this.options = options;
	}

	public static List<FirebaseApp> getApps(Context context) {
		return new ArrayList<>(apps);
	}

	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		if (options.apiKey == null || options.applicationId == null) {
			throw new IllegalArgumentException("FirebaseOptions need an API key and an application id");
		}
		FirebaseApp app = new FirebaseApp(options);
		apps.add(app);
		Log.i("FirebaseApp", "initialised app " + options.applicationId + " of project " + options.projectId);
		return app;
	}

	/** The default app; it must have been initialised. */
	public static FirebaseApp getInstance() {
		if (apps.isEmpty()) {
			throw new IllegalStateException("Default FirebaseApp is not initialized: call FirebaseApp.initializeApp first");
		}
		return apps.get(0);
	}
}
