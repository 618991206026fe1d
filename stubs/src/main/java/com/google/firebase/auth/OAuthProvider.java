// Stand-in for Firebase Auth's OAuthProvider (com.google.firebase.auth): a provider whose sign-in is a web flow.
package com.google.firebase.auth;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OAuthProvider {
	final String providerId;
	final List<String> scopes;
	final Map<String, String> customParameters;

	private OAuthProvider(Builder builder) {
		providerId = builder.providerId;
		scopes = builder.scopes;
		customParameters = builder.customParameters;
	}

	/**
	 * The stub does no check here, whereas Firebase rejects an empty or null provider id.
	 */
	public static Builder newBuilder(String providerId) {
		return new Builder(providerId);
	}

	public static class Builder {
		private final String providerId;
		private List<String> scopes;
		private final Map<String, String> customParameters = new TreeMap<>();

		private Builder(String providerId) {
			this.providerId = providerId;
		}

		public Builder setScopes(List<String> scopes) {
			this.scopes = scopes;
			return this;
		}

		public Builder addCustomParameter(String key, String value) {
			customParameters.put(key, value);
			return this;
		}

		public OAuthProvider build() {
			return new OAuthProvider(this);
		}
	}
}
