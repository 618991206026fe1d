// Stand-in for Bugsnag's Configuration (com.bugsnag.android): the settings a client starts with.
package com.bugsnag.android;

import android.content.Context;

public class Configuration {
	String[] user;

	/** The settings of the app; the stand-in needs none from its manifest. */
	public static Configuration load(Context context) {
		return new Configuration();
	}

	public void setUser(String id, String email, String name) {
		user = new String[] {id, email, name};
	}
}
