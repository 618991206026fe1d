// Stand-in for Singular's SingularConfig (com.singular.sdk): the key, secret and link handling init is given.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
	final String apiKey;
	final String secret;
	Intent launchIntent;
	SingularLinkHandler linkHandler;

	public SingularConfig(String apiKey, String secret) {
		this.apiKey = apiKey;
		this.secret = secret;
	}

	public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
		launchIntent = intent;
		linkHandler = handler;
		return this;
	}
}
