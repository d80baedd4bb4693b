/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here:
 * a request carries nothing, as there is no ad network to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {
	protected AdRequest() {
	}

	public static class Builder {
		/**
		 * The id is ignored here, unlike the SDK, where it asks for test ads on that device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
