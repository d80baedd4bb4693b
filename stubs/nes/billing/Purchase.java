/*
 * Stand-in for the Play billing helper (nes.billing), which is not rebuilt here: a purchase read
 * from the store's json and its signature.
 */
package nes.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String token;
	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		// itemType is dropped; the helper's Purchase keeps it.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		orderId = o.optString("orderId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
		originalJson = json;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
