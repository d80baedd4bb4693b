/*
 * Stand-in for the Google Mobile Ads SDK's interstitial (com.google.android.gms.ads), which is not
 * rebuilt here: there is no ad network. loadAd fills at once with a blank ad and tells the
 * listener; show() shows it, and it is then no longer loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;
	private boolean shown;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (adListener != null) {
			// Called at once here, unlike the SDK's later callback.
			adListener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			shown = true;
		}
	}

	public boolean isShown() {
		return shown;
	}
}
