/*
 * Connects Google Play in-app billing, through IabHelper, to the game script by way of JSConnect.
 * initBilling records the product ids and starts setup on the UI thread. onIabSetupFinished marks
 * the helper ready and queries inventory, and that result sends product details and any owned
 * purchases back. Purchases start with launchPurchaseFlow and end in onIabPurchaseFinished, which
 * needs onActivityResult forwarded from the activity. Consumes run one at a time: queueConsume
 * holds pending purchases, and onConsumeFinished starts the next one.
 */
package nes.billing;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nes.game.JSConnect;
import nes.game.NESActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NESBilling implements IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener,
		IabHelper.OnIabSetupFinishedListener {
	static final String TAG = "GoogleBilling";
	static final String IAP_PRODUCT_DETAILS = "iap_products_detail";
	static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
	static final int IAP_REQUEST_CODE = 130889;
	
	/**
	 * Values sent in the result field of each JSON reply; onIabPurchaseFinished also sends 4 for
	 * response -1005.
	 */
	static final int RESULT_PURCHASE_SUCCESS = 1;
	
	/**
	 * Sent by onPurchaseItem instead of starting a purchase while a consume is still pending.
	 */
	static final int RESULT_PURCHASE_WAITING = 2;
	
	static final int RESULT_PURCHASE_ERROR = 3;
	
	String iapBaseCode;
	
	IabHelper mHelper;
	
	/**
	 * Set true only by a successful onIabSetupFinished; onPurchaseItem and onOpenBilling restart
	 * setup while it is false.
	 */
	boolean hasInit = false;
	
	/**
	 * Purchases awaiting consume, with index 0 being the one in flight; onConsumeItem checks its
	 * size to decide whether to start a consume or only queue.
	 */
	List<Purchase> queueConsume;
	
	/**
	 * Ids gathered by initBilling; used for the SKU details query and as the keys of the details
	 * JSON.
	 */
	List<String> productIds;
	
	static NESBilling _inst;
	
	/**
	 * Constructor 
	 */
	public NESBilling(){
		hasInit = false;
		queueConsume = new ArrayList<Purchase>();
		productIds = new ArrayList<String>();
		iapBaseCode = NESActivity.instance.getIAPBaseCode();
	}
	
	/**
	 * Creates the shared instance lazily; listener arguments elsewhere pass this same object as
	 * NESBilling.instance().
	 */
	public static NESBilling instance() {
		if(_inst == null ) _inst = new NESBilling() ;
		return _inst;
	}
	
	/**
	 * @param - ids in store 
	 */
	public void initBilling(String pIds){
		Log.i(TAG,"Request Product Info "+ pIds);
		
		// A limit of -1 keeps empty pieces, which the loop drops. "a,,b" adds a and b, and "" adds
		// nothing, so initBilling("") restarts setup without changing the ids. Each call appends,
		// so an id sent twice is listed twice.
		String[] _arr = pIds.split(",",-1);
		for(int i=0;i<_arr.length;i++){
			if(!_arr[i].equalsIgnoreCase(""))
				productIds.add(_arr[i]);
		}
		
		// The helper is built and started on the UI thread; its outcome arrives in
		// onIabSetupFinished.
		NESActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mHelper = new IabHelper(NESActivity.instance, iapBaseCode);
					mHelper.enableDebugLogging(true);
					mHelper.startSetup(NESBilling.instance());
					hasInit = false;
				} catch (Exception e) {
					Log.i(TAG,"initBilling error "+ e.getMessage());
				}
			}
		});
	}
	
	public void onDestroy(){
		try {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
				Log.d(TAG, "IAP destroy");
			}
		} catch (Exception e) {
			Log.i(TAG,"Destroy Billing Error "+ e.getMessage());
		}
	}
	
  @Override
  public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (mHelper != null && result.isSuccess()) {
			Log.i(
				TAG,
				"Purchase " + info.getOriginalJson()
					+ " \n ##Sig: " + info.getSignature()
					+ "\n ## OrderId : " + info.getOrderId()
					+ "\n ## Payload : " + info.getDeveloperPayload()
			); 
			callbackPurchaseSuccess(info);
		}
		else {
			// A failure, or a success after onDestroy cleared mHelper, reports error 3; response
			// -1005 reports 4 instead.
			int resultCode = RESULT_PURCHASE_ERROR;
			if (result.getResponse() == -1005){
				resultCode = 4;
			}
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", resultCode);
				JSConnect.onPurchaseSuccess(obj.toString());				
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// Removes by reference, walking backward so removals don't shift entries not yet visited.
		// The purchase leaves the queue whether or not the consume succeeded.
		int sz = queueConsume.size();
		for(int i=sz-1;i>=0;i--){
			if(queueConsume.get(i) == purchase) queueConsume.remove(i);
		}	
		// Starts the next queued purchase, which keeps a single consume in flight.
		if(queueConsume.size() > 0){
			final Purchase p = queueConsume.get(0);
			NESActivity.instance.runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
						mHelper.consumeAsync(p, NESBilling.instance());
					} catch (Exception e) {
						Log.i(TAG,"consume item "+ p.getSku() +" error "+ e.getMessage());
					}
			    }
			});		
		}
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (mHelper != null && result != null && inv!= null && result.isSuccess()) {			
			try {
				// Fills inv with details for productIds; the details are sent on only for a 0
				// response.
				int response = mHelper.querySkuDetails("inapp", inv,productIds);
				if(response == 0){
					callbackProductsDetail(inv);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Owned purchases are reported as RESULT_PURCHASE_SUCCESS even when the details query
			// failed or threw.
			List<Purchase> p = inv.getAllPurchases();
			if(p.size() > 0){
				callbackPurchaseWaitSuccess(inv.getAllPurchases());
			}
		}
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (mHelper == null || result == null || !result.isSuccess()) {
			hasInit = false;
			return;
		}
		hasInit = true;
		try {
			mHelper.queryInventoryAsync(this);
		} catch (Exception e) {
			Log.i(TAG,"queryInventoryAsync error "+ e.getMessage());
		}		
	}
	
	/**
	 * The activity must forward its results here so the helper receives the outcome of
	 * launchPurchaseFlow; exceptions are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try {
			if (mHelper!= null)
				mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
		
	}
	
	public void onPurchaseItem(final String id){
		if(hasInit){
			// A purchase still pending consume blocks a new purchase, and the script gets
			// RESULT_PURCHASE_WAITING.
			if(queueConsume.size() > 0){
				JSONObject obj = new JSONObject();
				try {
					obj.put("result", RESULT_PURCHASE_WAITING);
					JSConnect.onPurchaseSuccess(obj.toString());	
				} catch (Exception e) { }
			}else{
				NESActivity.instance.runOnUiThread(new Runnable() {
				    public void run() {
				    	try {
							mHelper.launchPurchaseFlow(NESActivity.instance, id, IAP_REQUEST_CODE, NESBilling.instance(), "");
						} catch (Exception e) {
							Log.e(TAG,"purchase item error "+ id);
						}
				    }
				});			
			}
		}
		else{
			// Before setup succeeds, the request is dropped and setup is restarted, so the caller
			// has to ask again.
			initBilling("");
		}
	}
	
	public void onOpenBilling(){
		NESActivity.instance.runOnUiThread(new Runnable() {
		    public void run() {
		    	if(!hasInit) {
		    		initBilling("");
		    	}
		    	else try {
					mHelper.queryInventoryAsync(NESBilling.instance());
				} catch (Exception e) {
					Log.i(TAG,"queryInventoryAsync error "+ e.getMessage());
				}
		    }
		});	
	}
	
	public void onConsumeItem(final Purchase p){
		// Only the first queued purchase starts a consume; later ones wait for onConsumeFinished.
		queueConsume.add(p);
		if(queueConsume.size() > 1){
			Log.i(TAG,"Queue consume "+p.getSku());
			return;
		}		
		NESActivity.instance.runOnUiThread(new Runnable() {
		    public void run() {
		    	try {
					mHelper.consumeAsync(p, NESBilling.instance());
				} catch (Exception e) {
					Log.i(TAG,"consumeAsync "+ p.getSku() +" error "+ e.getMessage());
				}
		    }
		});
	}
	
	public void callbackPurchaseSuccess(Purchase p){
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			// Same shape as callbackPurchaseWaitSuccess with num 1, so the script reads both
			// replies the same way.
			obj.put("num", 1);
			obj.put("productId"+0, p.getSku());
			obj.put("data"+0, p.getOriginalJson());
			obj.put("signature"+0, p.getSignature());
			JSConnect.onPurchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG,"generate purchase response error "+ e.toString());
		}
	}
	
	public void callbackPurchaseWaitSuccess(List<Purchase> list){
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", list.size());
			// Keys are numbered per purchase. Two purchases give num 2 and productId0, data0,
			// signature0, productId1, data1, signature1.
			for(int i=0;i<list.size();i++){
				obj.put("productId"+i, list.get(i).getSku());
				obj.put("data"+i, list.get(i).getOriginalJson());
				obj.put("signature"+i, list.get(i).getSignature());
			}
			JSConnect.onPurchaseSuccess(obj.toString());			
		} catch (Exception e) {
			Log.e(TAG,"callbackPurchaseWaitSuccess "+ e.toString());
		}
	}
	
	public void callbackProductsDetail(Inventory inv){
		try {
			JSONObject obj = new JSONObject();
			// Maps each product id to its raw SKU details JSON. If any step throws, it is logged
			// and no details are sent.
			for(int i=0;i<productIds.size();i++){
				SkuDetails sku = inv.getSkuDetails(productIds.get(i));
				obj.put(productIds.get(i), sku.mJson);
			}
			JSConnect.onResponseProductDetails(obj.toString());			
		} catch (Exception e) {
			Log.e(TAG,"callbackProductsDetail "+ e.toString());
		}
	}
}
