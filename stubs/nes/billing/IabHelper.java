/*
 * Stand-in for the Play billing helper (nes.billing), which is not rebuilt here: there is no store.
 * Each answer is posted to the main looper, as the store's comes later. Setup succeeds; product
 * details name just the sku and its type. The store answers unpaid: a purchase is cancelled
 * (-1005) and nothing is owned, unless a test's own call to setStorePays(true) makes it pay; then
 * a purchase stays owned until it is consumed.
 */
package nes.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_ITEM_NOT_OWNED = 8;
	private static final int RESPONSE_USER_CANCELLED = -1005;

	/**
	 * What the store holds as owned, by purchase token: it outlives a helper, as the store's does.
	 * Read and changed on the main looper only.
	 */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean storePays = false;
	private static int orders = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The key is ignored, so signatures are never checked.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: whether the store completes purchases. It answers unpaid until told so.
	 */
	public static void setStorePays(boolean pays) {
		storePays = pays;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false: the purchase answers itself, whereas the helper finishes its flow here for
		// its own request code.
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				inv.purchases.addAll(owned.values());
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		for (String sku : skus) {
			inv.skuDetails.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", itemType).toString()));
		}
		return RESPONSE_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				int response = owned.remove(purchase.token) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
				listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
			final String payload) {
		// No store activity starts; act and requestCode are ignored.
		handler.post(new Runnable() {
			public void run() {
				if (!storePays) {
					listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELLED, "User cancelled."), null);
					return;
				}
				try {
					int order = ++orders;
					JSONObject json = new JSONObject().put("productId", sku).put("orderId", "order." + order)
							.put("purchaseToken", "token." + order).put("developerPayload", payload);
					Purchase purchase = new Purchase("inapp", json.toString(), "");
					owned.put(purchase.token, purchase);
					listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
