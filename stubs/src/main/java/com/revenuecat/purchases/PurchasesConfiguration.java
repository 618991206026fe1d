// Stand-in for RevenueCat's PurchasesConfiguration (com.revenuecat.purchases): the app key, app user id and mode.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
	final String apiKey;
	final String appUserID;
	final boolean observerMode;

	PurchasesConfiguration(Builder builder) {
		apiKey = builder.apiKey;
		appUserID = builder.appUserID;
		observerMode = builder.observerMode;
	}

	public static class Builder {
		private final String apiKey;
		private String appUserID;
		private boolean observerMode;

		/**
		 * The stub drops the context, whereas RevenueCat's configuration keeps it.
		 */
		public Builder(Context context, String apiKey) {
			this.apiKey = apiKey;
		}

		public Builder observerMode(boolean observerMode) {
			this.observerMode = observerMode;
			return this;
		}

		public Builder appUserID(String appUserID) {
			this.appUserID = appUserID;
			return this;
		}

		public PurchasesConfiguration build() {
			return new PurchasesConfiguration(this);
		}
	}
}
