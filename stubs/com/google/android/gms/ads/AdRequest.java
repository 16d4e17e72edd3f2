/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service that this project does not
 * rebuild and no registry serves as a plain jar. It never loads an ad and uses no network.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
