/*
 * Stand-in for the Google Mobile Ads SDK's AdX request (com.google.android.gms.ads.doubleclick),
 * which is not rebuilt here: a request carries nothing, as there is no ad network.
 */
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

public class PublisherAdRequest extends AdRequest {
	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			// Unlike the SDK, the id is dropped.
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
