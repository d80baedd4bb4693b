/*
 * Stand-in for the Play billing helper (nes.billing), which is not rebuilt here: a product's
 * details as the store's json.
 */
package nes.billing;

public class SkuDetails {
	String mJson;

	SkuDetails(String json) {
		// Unparsed here; the helper's parses price and title.
		mJson = json;
	}
}
