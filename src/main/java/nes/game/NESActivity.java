/*
 * Hosts a Cocos2d-x script game screen and stacks an NES emulator view, two banner ad views and
 * two interstitial ads over it. It exposes public methods the script side calls to open, close,
 * reset, save and load games and to control ads. Most entry points hop to the UI thread with
 * runOnUiThread, while callJS goes the other way through runOnGLThread. Slot paths come from
 * NESDownMgr. A save slot is a zip whose screenshot.png entry is written first; the path is then
 * passed to emulator.saveState, and getSlotImage extracts that entry to a png.
 */
package nes.game;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.valranex.download.NESDownMgr;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import emulator.nesgames.classic.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nes.billing.NESBilling;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@SuppressLint("SdCardPath")
public class NESActivity extends Cocos2dxActivity implements SurfaceHolder.Callback {
	public static final String TAG_GAME = "NES";
	/**
	 * Static handle assigned in onCreate; it stays null until the first onCreate has run.
	 */
	public static NESActivity instance;

	private static final String deviceTest1 = "C1B186E9C401713440A35D0F4566FE0F";
	/**
	 * Scaling modes cycled by resizeScreen; emulatorSize indexes this array and wraps back to 0
	 * after the last entry.
	 */
	private static final int[] SCREEN_SCALE_SIZE = new int[] { 2, 3, 4 };

	private Emulator emulator = null;
	private EmulatorView emulatorView = null;
	private PublisherAdView xAdView;
	private PublisherInterstitialAd xInterstitial;
	private InterstitialAd mInterstitial;
	/**
	 * Desired visibility of the AdMob banner, read by its onAdLoaded so a load finishing after the
	 * banner was hidden does not reveal it.
	 */
	private boolean isBanerShow;
	private boolean isXBanerShow;
	private AdView mAdView;

	private int emulatorSize = 0;
	private boolean emulatorFlip = false;
	/**
	 * Reused by surfaceChanged for every resize instead of allocating a new rectangle.
	 */
	private Rect surfaceRegion = new Rect();

	static {
		// Loads the native script engine when the class is initialized, before any onCreate runs.
		System.loadLibrary("cocos2djs");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The emulator view is added before the ad views, so the banners, added later to the same
		// content frame and brought to front, draw above it.
		initEmulatorView();

		initAdMob();
		initAdX();

		// Both banners start hidden; with visible false no ad request is sent and only the
		// visibility is set.
		visibleAds(1, false);
		visibleAdsX(1, false);

		NESDownMgr.instance().init();

	}

	/**
	 * The banner and interstitial get no ad unit id here; setKeyBanner and setKeyPage set it
	 * before visibleAds loads an ad.
	 */
	protected void initAdMob() {
		FrameLayout parent = this.findViewById(android.R.id.content);
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		parent.addView(mAdView);
		mAdView.bringToFront();
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Reapplies the wanted visibility when a load completes, since the request may
				// finish after visibleAds(1, false) hid the banner.
				mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
				Log.i("Admob", "Load banner");
			}
		});
		isBanerShow = false;

		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Shows the interstitial as soon as it loads, so a load started by visibleAds(2,
				// true) ends in a show without a second call.
				mInterstitial.show();
				Log.i("Admob", "Load interstitial");
			}
		});

	}

	/**
	 * Unlike the AdMob pair, both ad unit ids here are read from resources at creation.
	 */
	protected void initAdX() {
		FrameLayout parent = this.findViewById(android.R.id.content);
		xAdView = new PublisherAdView(this);
		xAdView.setAdSizes(AdSize.BANNER);
		xAdView.setAdUnitId(getResources().getString(R.string.vi_ad_baner_unit_id));
		xAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		parent.addView(xAdView);
		xAdView.bringToFront();
		isBanerShow = false;

		xInterstitial = new PublisherInterstitialAd(this);
		xInterstitial.setAdUnitId(getResources().getString(R.string.vi_ad_pager_unit_id));
		xInterstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				xInterstitial.show();
				Log.i("AdX", "Load interstitial");
			}
		});

	}

	/**
	 * An empty id selects the default unit id from resources; it is applied only once mAdView
	 * exists.
	 */
	public void setKeyBanner(String id) {
		if (id.equals("")) {
			id = getResources().getString(R.string.ad_baner_unit_id);
		}
		Log.i(TAG_GAME, "setKeyBanner " + id);
		if (mAdView != null) {
			mAdView.setAdUnitId(id);
		}
	}

	public void setKeyPage(String id) {
		if (id.equals("")) {
			id = getResources().getString(R.string.ad_pager_unit_id);
		}
		Log.i(TAG_GAME, "setKeyPage " + id);
		if (mInterstitial != null) {
			mInterstitial.setAdUnitId(id);
		}
	}

	/**
	 * Falls back to the resource default only when mAdView is null or reading its id throws.
	 */
	public String getBannerAd() {
		try {
			if (mAdView != null) {
				return mAdView.getAdUnitId();
			}
		} catch (Exception e) {

		}
		return getResources().getString(R.string.ad_baner_unit_id);
	}

	public String getPageAd() {
		try {
			if (mInterstitial != null) {
				return mInterstitial.getAdUnitId();
			}
		} catch (Exception e) {

		}
		return getResources().getString(R.string.ad_pager_unit_id);
	}

	public String getIAPBaseCode() {
		return getResources().getString(R.string.google_iap_basecode);
	}

	public void sendTrackGame(String name) {
	}

	protected void initEmulatorView() {
		Log.i(TAG_GAME, "Init Emulator View ");

		FrameLayout parent = this.findViewById(android.R.id.content);

		emulator = Emulator.createInstance(getApplicationContext(), "nes");
		emulator.setOption("soundEnabled", true);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int screen_h = displayMetrics.heightPixels;
		int screen_w = displayMetrics.widthPixels;

		ViewGroup.LayoutParams view_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		emulatorView = new EmulatorView(this);
		emulatorView.setLayoutParams(view_params);
		// This activity receives the surface callbacks, which hand the drawing surface and region
		// to the emulator.
		emulatorView.getHolder().addCallback(this);
		emulatorView.requestFocus();
		// Stays hidden until loadROM succeeds.
		emulatorView.setVisibility(View.INVISIBLE);
		parent.addView(emulatorView);

	}

	/**
	 * Passes a bitmask of pressed buttons straight to the emulator; onWindowFocusChanged sends 0
	 * to clear it.
	 */
	public void emulatorAction(int actionMask) {
		if (emulator != null) {
			emulator.setKeyStates(actionMask);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NESBilling.instance().onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NESBilling.instance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resuming happens in onWindowFocusChanged, not in onResume.
		if (emulator != null) {
			emulator.pause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (emulator != null) {
			if (hasFocus) {
				// Clears all keys before resuming, so a button held when focus was lost does not
				// stay pressed.
				emulator.setKeyStates(0);
				emulator.resume();
			} else {
				emulator.pause();
			}
		}
	}

	/**
	 * Type 1 is the banner and type 2 the interstitial; other values do nothing. For the
	 * interstitial, false does nothing, and true shows a loaded ad or starts a load whose listener
	 * shows it.
	 */
	public void visibleAds(final int type, final boolean visible) {
		Log.i("GameActivity", "visibleAds " + type + "/" + visible);

		this.runOnUiThread(new Runnable() {
			public void run() {
				switch (type) {
				case 1:
					// Stored before the load starts so onAdLoaded sees the current wish.
					isBanerShow = visible;
					if (visible) {
						AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
						mAdView.loadAd(adRequest);
					}
					mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					break;
				case 2:
					if (visible) {
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						} else {
							AdRequest adIRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
							mInterstitial.loadAd(adIRequest);
						}
					}
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Same scheme as visibleAds for the Ad Manager views; the X banner has no load listener, so
	 * its visibility comes only from this call.
	 */
	public void visibleAdsX(final int type, final boolean visible) {
		Log.i("GameActivity", "visibleAdsX " + type + "/" + visible);

		this.runOnUiThread(new Runnable() {
			public void run() {
				switch (type) {
				case 1:
					isXBanerShow = visible;
					if (visible) {
						PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addTestDevice(deviceTest1).build();
						xAdView.loadAd(adRequest);
					}
					xAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					break;
				case 2:
					if (visible) {
						if (xInterstitial.isLoaded()) {
							xInterstitial.show();
						} else {
							PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addTestDevice(deviceTest1).build();
							xInterstitial.loadAd(adRequest);
						}
					}
					break;
				default:
					break;
				}
			}
		});
	}

	public void openURL(final String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

	}

	public void openInStore() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Tries the store app's market scheme first; if no activity handles it, falls back
				// to the web page through openURL.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
					openURL(url);
				}
			}
		});

	}

	public void openGame(final String game) {
		// Runs on the calling thread before the null check, putting the game engine surface on
		// top; closeGame sets it back to false.
		mGLSurfaceView.setZOrderOnTop(true);
		if (emulator == null || emulatorView == null) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Pauses and hides first, so the previous game stops before the new ROM loads;
				// loadROM shows the view again only on success.
				emulator.pause();
				emulatorView.setVisibility(View.INVISIBLE);
				loadROM(game);
			}
		});
	}

	public void closeGame() {
		mGLSurfaceView.setZOrderOnTop(false);
		if (emulator == null || emulatorView == null) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				emulator.pause();
				emulatorView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void resetGame(final String game, final String url) {
		if (emulator == null) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Unloads the current ROM, then lets NESDownMgr open the game by name and url; the
				// view is neither hidden nor paused here.
				emulator.unloadROM();
				NESDownMgr.instance().openGame(game, url);
			}
		});

	}

	public void saveGame(final String game, final String slot) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				saveState(game, slot);
			}
		});
	}

	public void loadGame(final String game, final String slot) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadState(game, slot);
			}
		});
	}

	public void deleteSlot(final String game, final String slot) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Removes only the slot zip; a png written by getSlotImage lives at a separate
				// path.
				String fileName = NESDownMgr.instance().getGameSlotPath(game, slot);
				File file = new File(fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		});
	}

	/**
	 * Runs synchronously on the calling thread, unlike the other slot methods.
	 */
	public boolean checkGameSlotAvailable(String game, String slot) {
		String fileName = NESDownMgr.instance().getGameSlotPath(game, slot);
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Writes the screenshot saved in the slot out to the slot's .png and returns its path; "" when
	 * the slot has no save.
	 */
	public String getSlotImage(String game, String slot) {
		// A slot without a screenshot entry makes getEntry return null, and getInputStream(null)
		// throws, so that case also lands in the catch and returns "".
		try (ZipFile zip = new ZipFile(NESDownMgr.instance().getGameSlotPath(game, slot))) {
			String png = NESDownMgr.instance().getGameImageSlotPath(game, slot);
			Files.copy(zip.getInputStream(zip.getEntry("screenshot.png")), Paths.get(png), StandardCopyOption.REPLACE_EXISTING);
			return png;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Pauses and resumes after setting the option; unlike resumeEmulator, this resume does not
	 * check window focus.
	 */
	public void enableSound(final int sound) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (emulator != null) {
					emulator.setOption("soundEnabled", sound == 1);
					emulator.pause();
					emulator.resume();
				}
			}
		});

	}

	/**
	 * Starting from 0, the first call moves to index 1 (mode 3), then index 2 (mode 4), then wraps
	 * to 0 (mode 2).
	 */
	public void resizeScreen() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				emulatorSize++;
				if (emulatorSize >= SCREEN_SCALE_SIZE.length) {
					emulatorSize = 0;
				}
				emulatorView.setScalingMode(SCREEN_SCALE_SIZE[emulatorSize]);
			}
		});
	}

	/**
	 * 1 pauses and any other value resumes, and the resume takes effect only while the window has
	 * focus.
	 */
	public void doPauseEmulator(final int pause) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pause == 1) {
					pauseEmulator();
				} else {
					resumeEmulator();
				}
			}
		});
	}

	/**
	 * Video size is read only after a successful load; on failure the view stays hidden as
	 * openGame left it and the emulator stays paused.
	 */
	private void loadROM(String game) {
		if (emulator == null) {
			return;
		}

		Log.i(TAG_GAME, "Load room " + game);
		if (emulator.loadROM(game)) {
			Log.i(TAG_GAME, "Load room success " + emulator.getVideoWidth() + " x " + emulator.getVideoHeight());
			emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
			emulatorView.setVisibility(View.VISIBLE);
			emulator.resume();
		}
	}

	/**
	 * Paused for the whole save and resumed at the end whatever the outcome, with a toast
	 * reporting the result.
	 */
	private void saveState(String game, String slot) {
		if (emulator == null) {
			return;
		}
		pauseEmulator();

		String fileName = "";
		ZipOutputStream out = null;
		boolean saved = false;

		try {
			fileName = NESDownMgr.instance().getGameSlotPath(game, slot);
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));

			// The only entry written to the zip; getSlotImage reads it back by this name.
			ZipEntry imgEntry = new ZipEntry("screenshot.png");
			out.putNextEntry(imgEntry);

			Bitmap bitmap = getScreenshot();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			// Frees the bitmap's pixels once they are compressed into the zip.
			bitmap.recycle();

			Log.i(TAG_GAME, "--save file");
			saved = true;
		} catch (Exception e) {
			Log.i(TAG_GAME, "---error read file " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.i(TAG_GAME, "---error read file " + e.getMessage());
				// A failure while closing the zip also counts as a failed save.
				saved = false;
			}
		}
		Log.i(TAG_GAME, "---do save file " + fileName);
		// Skipped when writing the screenshot failed; the toast tells whether the save worked.
		saved = saved && emulator.saveState(fileName);

		Toast.makeText(this, saved ? "Save Game Success !" : "Save Game Fail !", Toast.LENGTH_SHORT).show();
		resumeEmulator();
	}

	/**
	 * A missing slot file returns before pausing, so the emulator keeps running; any result of
	 * emulator.loadState goes unchecked and only thrown exceptions are logged.
	 */
	private void loadState(String game, String slot) {
		if (emulator == null) {
			return;
		}
		String fileName = NESDownMgr.instance().getGameSlotPath(game, slot);
		File file = new File(fileName);
		if (!file.exists()) {
			return;
		}
		pauseEmulator();

		try {
			Log.i(TAG_GAME, "---load state file  ");
			emulator.loadState(fileName);
		} catch (Exception e) {
			Log.i(TAG_GAME, "---load file state fail  " + e.getMessage());
		}

		resumeEmulator();
	}

	private void pauseEmulator() {
		if (emulator != null) {
			emulator.pause();
		}
	}

	/**
	 * Resumes only with window focus; otherwise onWindowFocusChanged resumes once focus returns.
	 */
	private void resumeEmulator() {
		if (emulator != null && hasWindowFocus()) {
			emulator.resume();
		}
	}

	private Bitmap getScreenshot() {
		int w = emulator.getVideoWidth();
		int h = emulator.getVideoHeight();
		// Two bytes per pixel match RGB_565; for example a 256x240 frame needs 256 * 240 * 2 =
		// 122880 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 2);
		emulator.getScreenshot(buffer);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

		// copyPixelsFromBuffer reads from the buffer's current position.
		bitmap.copyPixelsFromBuffer(buffer);

		return bitmap;

	}

	/**
	 * Each signing certificate is hashed with SHA and Base64-encoded with default flags, which
	 * append a line break; only the last signature's value is kept. On failure retVal becomes the
	 * package name, so the result is the package name twice.
	 */
	public String generateHashKey() {
		String retVal = "";
		try {

			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;

				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				retVal = new String(Base64.encode(md.digest(), 0));
			}
		} catch (Exception e) {
			retVal = getPackageName();
		}
		Log.i(TAG_GAME, "HashKey : (" + retVal + ")");
		return getPackageName() + retVal;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (emulator != null) {
			emulator.setSurface(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (emulator != null) {
			// Cleared when the surface is destroyed; surfaceCreated hands over the new one.
			emulator.setSurface(null);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (emulator != null) {
			int w = emulator.getVideoWidth();
			int h = emulator.getVideoHeight();

			// Center the video in the surface.
			surfaceRegion.left = (width - w) / 2;
			// Example: a 1080x1920 surface and 256x240 video give left 412, top 840, right 668,
			// bottom 1080; a surface smaller than the video gives negative offsets.
			surfaceRegion.top = (height - h) / 2;
			surfaceRegion.right = surfaceRegion.left + w;
			surfaceRegion.bottom = surfaceRegion.top + h;

			emulator.setSurfaceRegion(surfaceRegion.left, surfaceRegion.top, w, h);
		}
	}

	/**
	 * Runs on the GL thread, where the script engine evaluates code. obj is URL-encoded so quotes
	 * cannot break the generated call, e.g. callJS("onSave", "a b") evaluates onSave("a+b"); the
	 * script side receives the encoded text.
	 */
	public void callJS(final String func, final String obj) {
		runOnGLThread(new Runnable() {

			@Override
			public void run() {

				try {
					String params = URLEncoder.encode(obj, "UTF-8");
					String callback = func + "(\"" + params + "\");";
					Cocos2dxJavascriptJavaBridge.evalString(callback);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});
	}
}
