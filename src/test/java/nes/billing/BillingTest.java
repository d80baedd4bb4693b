/*
 * Runs in-app billing through JSConnect and reads the AndroidConnect answers sent back to the
 * script: product details, purchase results and, after consuming, an empty consume queue.
 * IabHelper.setStorePays switches whether a purchase is paid. The NESBilling singleton is cleared
 * so that each test sets billing up again.
 */
package nes.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import nes.game.AppHarness;
import nes.game.JSConnect;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final AppHarness app = new AppHarness();
	private int seen;

	@Before
	public void start() {
		// Clearing the singleton makes the next JSConnect call build billing afresh.
		// anOwnedPurchaseIsReportedAtSetup does the same midway to act as a restart.
		NESBilling._inst = null;
		app.start();
	}

	@After
	public void unpaid() {
		// The store setting is static, so it is put back to unpaid for the next test.
		IabHelper.setStorePays(false);
	}

	/** The answers given to AndroidConnect.NAME since the last call, decoded. */
	private List<JSONObject> answers(String name) throws Exception {
		List<String> scripts = app.scripts();
		List<JSONObject> found = new ArrayList<JSONObject>();
		String prefix = "AndroidConnect." + name + "(\"";
		// seen marks where the last call stopped, so each call yields only newer answers and calls
		// must follow the order of the steps.
		for (String script : scripts.subList(seen, scripts.size())) {
			if (script.startsWith(prefix)) {
				// Drops the prefix and the closing three characters, so AndroidConnect.x("abc");
				// yields abc, which is then URL-decoded into JSON.
				found.add(new JSONObject(URLDecoder.decode(script.substring(prefix.length(), script.length() - 3), "UTF-8")));
			}
		}
		seen = scripts.size();
		return found;
	}

	@Test
	public void productsAreDescribedAndAPaidPurchaseIsConsumed() throws Exception {
		JSConnect.openIAP("a,b");
		JSONObject details = answers("onResponseProductDetails").get(0);
		assertEquals("a", new JSONObject(details.getString("a")).getString("productId"));
		assertEquals("b", new JSONObject(details.getString("b")).getString("productId"));

		JSConnect.purchaseItem("a");
		// With the store not paying, the purchase answers result 4. A paid one below answers 1,
		// with the product, data and signature under index 0.
		assertEquals(4, answers("onPurchaseSuccess").get(0).getInt("result"));

		IabHelper.setStorePays(true);
		JSConnect.purchaseItem("a");
		JSONObject paid = answers("onPurchaseSuccess").get(0);
		assertEquals(1, paid.getInt("result"));
		assertEquals("a", paid.getString("productId0"));

		JSConnect.consumeItem(paid.getString("data0"), paid.getString("signature0"));
		JSConnect.purchaseItem("b");
		assertEquals(2, answers("onPurchaseSuccess").get(0).getInt("result"));
		assertTrue(NESBilling.instance().queueConsume.isEmpty());

		// After consuming, setup again reports details but no owned purchase.
		JSConnect.openIAP("a");
		assertEquals(1, answers("onResponseProductDetails").size());
		assertTrue(answers("onPurchaseSuccess").isEmpty());
	}

	@Test
	public void aPurchaseBeforeSetupSetsBillingUp() throws Exception {
		JSConnect.purchaseItem("a");
		assertEquals("{}", answers("onResponseProductDetails").get(0).toString());
		JSConnect.purchaseItem("a");
		assertEquals(4, answers("onPurchaseSuccess").get(0).getInt("result"));
	}

	@Test
	public void anOwnedPurchaseIsReportedAtSetup() throws Exception {
		IabHelper.setStorePays(true);
		JSConnect.openIAP("a");
		app.scripts();
		JSConnect.purchaseItem("a");
		answers("onPurchaseSuccess");
		NESBilling._inst = null;
		JSConnect.openIAP("a");
		JSONObject waiting = answers("onPurchaseSuccess").get(0);
		assertEquals(1, waiting.getInt("num"));
		JSConnect.consumeItem(waiting.getString("data0"), waiting.getString("signature0"));
		app.scripts();
		assertTrue(NESBilling.instance().queueConsume.isEmpty());
	}

	@Test
	public void consumeOfJsonThatDoesntParseQueuesNothing() {
		JSConnect.openIAP("a");
		app.scripts();
		JSConnect.consumeItem("{not json", "");
		assertTrue(NESBilling.instance().queueConsume.isEmpty());
	}
}
