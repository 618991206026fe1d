// Stand-in for Google UMP's ConsentRequestParameters (com.google.android.ump): what a consent info update asks with.
package com.google.android.ump;

public class ConsentRequestParameters {
	final boolean tagForUnderAgeOfConsent;

	ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
		this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
	}

	public static class Builder {
		private boolean tagForUnderAgeOfConsent;

		public Builder setTagForUnderAgeOfConsent(boolean underAge) {
			tagForUnderAgeOfConsent = underAge;
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters(tagForUnderAgeOfConsent);
		}
	}
}
