// Stand-in for Play services' AppSet (com.google.android.gms.appset): hands out the App Set ID client.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
	private AppSet() {
	}

	public static AppSetIdClient getClient(Context context) {
		return new AppSetIdClient(context);
	}
}
