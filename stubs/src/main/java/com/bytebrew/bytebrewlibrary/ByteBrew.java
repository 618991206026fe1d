// Stand-in for the ByteBrew analytics SDK (com.bytebrew.bytebrewlibrary): the service cannot be reached, so
// initialising keeps the game id and key, and custom events are logged (tag "ByteBrew").
package com.bytebrew.bytebrewlibrary;

import android.content.Context;
import android.util.Log;

public final class ByteBrew {
	private static final String TAG = "ByteBrew";
	private static String gameID;
	private static String gameKey;

	private ByteBrew() {
	}

	public static void InitializeByteBrew(String gameID, String gameKey, String engine, Context context) {
		ByteBrew.gameID = gameID;
		ByteBrew.gameKey = gameKey;
		Log.i(TAG, "initialised game " + gameID + " (" + engine + ")");
	}

	public static void NewCustomEvent(String eventName, String eventData) {
		if (gameID == null || gameKey == null) {
			Log.w(TAG, "event " + eventName + " dropped: ByteBrew is not initialised");
			return;
		}
		Log.i(TAG, "custom event " + eventName + " " + eventData + " for game " + gameID);
	}
}
