/*
 * Stand-in for the Google Mobile Ads SDK's AdX banner (com.google.android.gms.ads.doubleclick),
 * which is not rebuilt here: an AdView that takes the first of its sizes and draws its blank ad in
 * its own colour.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
	public PublisherAdView(Context context) {
		super(context);
		// Teal: an AdX banner.
		placeholderColour = 0xFF009688;
	}

	public void setAdSizes(AdSize... sizes) {
		// Sizes after the first are ignored here.
		setAdSize(sizes[0]);
	}
}
