/*
 * Launches NESActivity and checks what the script can read at start. That is a shell with only the
 * hidden emulator view and ads, a ready download folder, device and app details, the model name,
 * the app key and the store link. Robolectric's Build, package and activity shadows supply the
 * device.
 */
package nes.game;

import static nes.game.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.androidemu.EmulatorView;
import com.valranex.download.NESDownMgr;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppHarness app = new AppHarness();

	@Test
	public void launchShowsNothingButTheGameShellAndReadiesTheDownloader() {
		NESActivity activity = app.start();
		EmulatorView emulatorView = field(activity, "emulatorView");
		// The emulator view sits directly in the activity's content view.
		assertSame(activity.findViewById(android.R.id.content), emulatorView.getParent());
		assertEquals(View.INVISIBLE, emulatorView.getVisibility());
		assertEquals(View.INVISIBLE, ((View) field(activity, "mAdView")).getVisibility());
		assertEquals(View.INVISIBLE, ((View) field(activity, "xAdView")).getVisibility());
		// Launch alone creates the download folder.
		assertTrue(new File(NESDownMgr.instance().getFolderStorage()).isDirectory());
	}

	@Test
	public void deviceAndAppInfoComeFromTheDeviceAndTheManifest() {
		NESActivity activity = app.start();
		assertEquals("1", JSConnect.getVersionShort());
		assertEquals("1.0", JSConnect.getBuildVersion());
		// The OS version is the device's release string.
		assertEquals(Build.VERSION.RELEASE, JSConnect.getOSVersion());
		assertEquals("GooglePlay", JSConnect.getSourceDownload());
		assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), JSConnect.getDeviceId());
		assertTrue(JSConnect.getAppKey().startsWith(activity.getPackageName()));
	}

	@Test
	public void modelNamesTheBrandOnce() {
		app.start();
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme x1");
		// Manufacturer acme with model acme x1 gives Acme X1, with each word capitalised and the
		// brand not repeated. Model X1 gives AcmeX1, with the brand put in front and no space.
		assertEquals("Acme X1", JSConnect.getModel());
		ShadowBuild.setModel("X1");
		assertEquals("AcmeX1", JSConnect.getModel());
	}

	@Test
	public void appKeyFallsBackToThePackageNameWhenTheSignaturesCantBeRead() {
		NESActivity activity = app.start();
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		// With no signatures to read, the key is the package name written twice.
		info.signatures = null;
		assertEquals(activity.getPackageName() + activity.getPackageName(), JSConnect.getAppKey());
	}

	@Test
	public void storePageOpensInTheMarketAppOrElseOnTheWeb() {
		NESActivity activity = app.start();
		// The market link is tried first.
		JSConnect.openInStore();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=emulator.nesgames.classic", market.getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=emulator.nesgames.classic"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// Registering only a browser and checking activities makes starting an unresolved intent
		// throw. So the market link now fails and the web page is opened instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		JSConnect.openInStore();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
