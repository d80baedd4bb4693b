/*
 * Checks that JSConnect's ad calls reach the activity's two ad pairs, read by reflection. Kind 1
 * shows or hides a banner, kind 2 shows an interstitial, and an empty ad key falls back to the id
 * in the app's string resources.
 */
package nes.game;

import static nes.game.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final AppHarness app = new AppHarness();
	private NESActivity activity;

	@Before
	public void start() {
		activity = app.start();
	}

	@Test
	public void aBannerIsShownAndHidden() {
		AdView banner = field(activity, "mAdView");
		JSConnect.visibleAds("1", true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		JSConnect.visibleAds("1", false);
		// Hiding uses INVISIBLE, not GONE, so the banner keeps its space.
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void aRequestedInterstitialIsShownOnceLoaded() {
		InterstitialAd page = field(activity, "mInterstitial");
		JSConnect.visibleAds("2", true);
		assertTrue(page.isShown());
		// After showing, the interstitial reports no loaded ad.
		assertFalse(page.isLoaded());
	}

	@Test
	public void theAdXPairIsShownAndHidden() {
		// The X calls drive a separate banner and interstitial, xAdView and xInterstitial.
		AdView banner = field(activity, "xAdView");
		JSConnect.visibleAdsX("1", true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		JSConnect.visibleAdsX("1", false);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		JSConnect.visibleAdsX("2", true);
		assertTrue(((InterstitialAd) field(activity, "xInterstitial")).isShown());
	}

	@Test
	public void anEmptyKeyFallsBackToTheBundledId() {
		// An empty key reads back as the bundled banner id.
		JSConnect.setKeyBanner("");
		assertEquals(activity.getString(emulator.nesgames.classic.R.string.ad_baner_unit_id), JSConnect.getKeyBanner());
		// Any non-empty key is kept as given.
		JSConnect.setKeyBanner("banner-7");
		assertEquals("banner-7", JSConnect.getKeyBanner());
		JSConnect.setKeyPage("");
		assertEquals(activity.getString(emulator.nesgames.classic.R.string.ad_pager_unit_id), JSConnect.getKeyPage());
		JSConnect.setKeyPage("page-7");
		assertEquals("page-7", JSConnect.getKeyPage());
	}
}
