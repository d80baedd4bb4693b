/*
 * Stand-in for the Google Mobile Ads SDK's banner (com.google.android.gms.ads), which is not
 * rebuilt here: there is no ad network. loadAd fills at once with a blank ad, which draws as a
 * solid placeholder of the ad's size, and tells the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	/** Amber: an AdMob banner. */
	protected int placeholderColour = 0xFFFFC107;
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		adSize = size;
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
		setBackgroundColor(placeholderColour);
		requestLayout();
		if (adListener != null) {
			// Called at once here; the SDK calls it later, once loaded.
			adListener.onAdLoaded();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!loaded || adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
	}
}
