/*
 * Static entry points that forward game requests to NESActivity, NESBilling and NESDownMgr, and
 * that return device and package info as strings. Each getter starts from a fallback value and
 * keeps it if the platform lookup throws. Billing results travel the other way:
 * onResponseProductDetails and onPurchaseSuccess move to the GL thread and evaluate an
 * AndroidConnect call, passing the URL-encoded JSON as a string literal. NESActivity.instance must
 * be set before any of these run.
 */
package nes.game;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valranex.download.NESDownMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nes.billing.NESBilling;
import nes.billing.Purchase;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JSConnect {

	public static void visibleAds(String type, boolean visible) {
		// type is parsed as a decimal int; a non-numeric value throws NumberFormatException to the
		// caller.
		NESActivity.instance.visibleAds(Integer.parseInt(type), visible);
	}

	/**
	 * show/hide ads
	 */
	public static void visibleAdsX(String type, boolean visible) {
		NESActivity.instance.visibleAdsX(Integer.parseInt(type), visible);
	}

	public static void openIAP(String items) {
		// Appends the comma-separated ids and starts billing setup.
		NESBilling.instance().initBilling(items);
	}

	public static void purchaseItem(String item) {
		NESBilling.instance().onPurchaseItem(item);
	}

	public static void consumeItem(String data, String signature) {
		try {
			Log.i("PlatformUtil", "consume \n - data : " + data + "\n - signature : " + signature);
			// data is the purchase JSON and signature is its signature, as sent by
			// callbackPurchaseSuccess. If building the Purchase throws, the error is logged and
			// nothing is queued.
			Purchase p = new Purchase("inapp", data, signature);
			NESBilling.instance().onConsumeItem(p);
		} catch (Exception e) {
			Log.i("PlatformUtils", "ConsumeJS error " + e.getMessage());
		}
	}

	public static void openInStore() {
		NESActivity.instance.openInStore();
	}

	public static String getSourceDownload() {
		return "GooglePlay";
	}

	public static String getDeviceId() {
		String ret;

		// Fallback kept if the lookup throws.
		ret = "Android_Unknow";
		try {
			ret = android.provider.Settings.Secure.getString(NESActivity.instance.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {

		}
		return ret;
	}

	public static String getOSVersion() {
		String ret;
		ret = "1.0";
		try {
			ret = Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getModel() {
		String ret;
		ret = "ANDROID";
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// Avoids repeating the maker. Maker "acme" with model "acme x1" gives "Acme X1", while
			// model "X1" gives "AcmeX1" with no space.
			if (model.startsWith(manufacturer)) {
				ret = capitalize(model);
			} else {
				ret = capitalize(manufacturer) + model;
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Uppercases the first letter of each whitespace-separated word and leaves every other
	 * character as it is. Leading non-letters don't use up the capital, so "1st gen" becomes "1St
	 * Gen". Null or empty input is returned unchanged.
	 */
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}

	public static String getVersionShort() {
		PackageInfo pInfo;
		String ret;

		ret = "0";
		try {
			pInfo = NESActivity.instance.getPackageManager().getPackageInfo(NESActivity.instance.getPackageName(), 0);
			// Returns versionCode as a string, or "0" if the lookup throws; getBuildVersion
			// returns versionName the same way, with fallback "0.0".
			ret = "" + pInfo.versionCode;
		} catch (Exception e) {

		}

		return ret;
	}

	public static String getBuildVersion() {
		PackageInfo pInfo;
		String ret;

		ret = "0.0";
		try {
			pInfo = NESActivity.instance.getPackageManager().getPackageInfo(NESActivity.instance.getPackageName(), 0);
			ret = "" + pInfo.versionName;
		} catch (Exception e) {

		}

		return ret;
	}

	public static String getAppKey() {
		String ret;
		ret = "nes";
		try {
			// Fallback "nes" is kept if generating the key throws.
			ret = NESActivity.instance.generateHashKey();
		} catch (Exception e) {
		}
		return ret;
	}

	public static void sendTrackGame(String levelKey) {
		NESActivity.instance.sendTrackGame(levelKey);
	}

	public static void setKeyBanner(String keyBanner) {
		NESActivity.instance.setKeyBanner(keyBanner);
	}

	public static void setKeyPage(String keyPage) {
		NESActivity.instance.setKeyPage(keyPage);
	}

	public static String getKeyBanner() {
		return NESActivity.instance.getBannerAd();
	}

	public static String getKeyPage() {
		return NESActivity.instance.getPageAd();
	}

	public static void onResponseProductDetails(final String obj) {
		// Script evaluation runs on the GL thread rather than on the thread of the billing
		// callback.
		NESActivity.instance.runOnGLThread(new Runnable() {
			public void run() {
				try {
					// Encoding turns quotes into %22 and spaces into +, so the payload can't close
					// the double-quoted literal; the script side must decode it. For example,
					// {"result":3} becomes %7B%22result%22%3A3%7D.
					String tmp = URLEncoder.encode(obj, "UTF-8");
					String str = "AndroidConnect.onResponseProductDetails(\"" + tmp + "\");";
					Cocos2dxJavascriptJavaBridge.evalString(str);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void onPurchaseSuccess(final String obj) {
		// Same encoding and GL-thread hop as onResponseProductDetails; every billing result comes
		// through here, including errors and waiting.
		NESActivity.instance.runOnGLThread(new Runnable() {
			public void run() {
				try {
					String tmp = URLEncoder.encode(obj, "UTF-8");
					String str = "AndroidConnect.onPurchaseSuccess(\"" + tmp + "\");";
					Cocos2dxJavascriptJavaBridge.evalString(str);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void setDownloaderCallback(String funcStart,String funcProcess,String funcEnd,String funcFail) {
		NESDownMgr.instance().setCallback(funcStart, funcProcess, funcEnd, funcFail);
	}

	public static void pauseEmulator(int isPause) {
		NESActivity.instance.doPauseEmulator(isPause);
	}

	/**
	 * open a rom through the downloader
	 * name:rom identity
	 * url:location to download
	 */
	public static void openGameNES(String name,String url) {
		// Makes the same call as openGame.
		NESDownMgr.instance().openGame(name, url);
	}

	/**
	 * close current rom in emulator
	 */
	public static void closeGameNES() {
		NESActivity.instance.closeGame();
	}

	/**
	 * reset current rom
	 */
	public static void resetGame(String romName, String url) {
		NESActivity.instance.resetGame(romName, url);
	}

	/**
	 * save game
	 */
	public static void saveGame(String romName, String slot) {
		NESActivity.instance.saveGame(romName, slot);
	}

	/**
	 * load game
	 */
	public static void loadGame(String romName, String slot) {
		NESActivity.instance.loadGame(romName, slot);
	}

	/**
	 * delete slot
	 */
	public static void deleteSlot(String romName, String slot) {
		NESActivity.instance.deleteSlot(romName, slot);
	}

	/**
	 * enable/disable sound
	 */
	public static void enableSound(int isEnable) {
		NESActivity.instance.enableSound(isEnable);
	}

	public static void gamePadPress(int index) {
		NESActivity.instance.emulatorAction(index);
	}

	public static void resizeGame() {
		NESActivity.instance.resizeScreen();
	}

	public static int isSlotAvailable(String romName, String slot) {
		// Returns the boolean as 1 or 0.
		return NESActivity.instance.checkGameSlotAvailable(romName, slot) ? 1 : 0;
	}

	public static String getSlotImage(String romName, String slot) {
		return NESActivity.instance.getSlotImage(romName, slot);
	}

	public static void openGame(String romName, String url) {
		NESDownMgr.instance().openGame(romName, url);
	}
}
