// Stand-in for the Solar2D engine's CoronaEnvironment: the current CoronaActivity and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
	private static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
	private static CoronaActivity activity;
	private static Context applicationContext;

	private CoronaEnvironment() {
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	static void setCoronaActivity(CoronaActivity current) {
		activity = current;
		if (current != null) {
			applicationContext = current.getApplicationContext();
		}
	}

	static List<CoronaRuntimeListener> listeners() {
		return listeners;
	}
}
