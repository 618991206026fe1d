// Stand-in for Firebase's FirebaseOptions (com.google.firebase): the project settings an app is initialised with.
package com.google.firebase;

public class FirebaseOptions {
	final String apiKey;
	final String applicationId;
	final String projectId;

	FirebaseOptions(Builder builder) {
		apiKey = builder.apiKey;
		applicationId = builder.applicationId;
		projectId = builder.projectId;
	}

	public static class Builder {
		private String apiKey;
		private String applicationId;
		private String projectId;

		public Builder setApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setProjectId(String projectId) {
			this.projectId = projectId;
			return this;
		}

		/**
		 * Ignores the bucket, which the Firebase class keeps for getStorageBucket().
		 */
		public Builder setStorageBucket(String storageBucket) {
			return this;
		}

		/**
		 * Ignores the URL, which the Firebase class keeps for getDatabaseUrl().
		 */
		public Builder setDatabaseUrl(String databaseUrl) {
			return this;
		}

		public FirebaseOptions build() {
			return new FirebaseOptions(this);
		}
	}
}
