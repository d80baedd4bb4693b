/*
 * Stand-in for the Google Mobile Ads SDK's AdX interstitial (com.google.android.gms.ads.doubleclick),
 * which is not rebuilt here: an InterstitialAd that takes AdX requests.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {
	public PublisherInterstitialAd(Context context) {
		super(context);
	}
}
