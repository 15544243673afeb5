package org.cocos2dx.stubs;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.sandbox.billing.BillingService;
import org.json.JSONObject;

/**
 * Stand-in for the store app's in-app billing service (a host, not rebuilt): a local Binder that
 * the host registers for BillingService.ACTION. It keeps a catalog that the host fills and owned
 * purchases that only a test's own addPurchase call adds (none by default: unpaid). It refuses
 * every buy.
 */
public class StoreService extends Binder implements BillingService {
	public static final String TAG = "Store";
	public static final int ITEM_NOT_OWNED = 8;

	private Map<String, String> catalog = new LinkedHashMap<String, String>();
	// purchase token to purchase JSON, and purchase JSON to its signature
	private Map<String, String> owned = new LinkedHashMap<String, String>();
	private Map<String, String> signatures = new HashMap<String, String>();

	public StoreService() {
		attachInterface(this, DESCRIPTOR);
	}

	public void addProduct(String sku, String title, String description, String price) {
		Map<String, String> product = new HashMap<String, String>();
		product.put("productId", sku);
		product.put("title", title);
		product.put("description", description);
		product.put("price", price);
		catalog.put(sku, new JSONObject(product).toString());
	}

	public void addPurchase(String sku, String signature) {
		Map<String, String> purchase = new HashMap<String, String>();
		purchase.put("productId", sku);
		purchase.put("purchaseToken", "token." + sku);
		String json = new JSONObject(purchase).toString();
		owned.put("token." + sku, json);
		signatures.put(json, signature);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported() {
		return 0;
	}

	@Override
	public List<String> getSkuDetails(List<String> skus) {
		List<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (catalog.containsKey(sku)) {
				details.add(catalog.get(sku));
			}
		}
		return details;
	}

	@Override
	public Map<String, String> getPurchases() {
		Map<String, String> purchases = new LinkedHashMap<String, String>();
		for (String json : owned.values()) {
			purchases.put(json, signatures.get(json));
		}
		return purchases;
	}

	@Override
	public int consumePurchase(String token) {
		Log.i(TAG, "consume " + token);
		return owned.remove(token) == null ? ITEM_NOT_OWNED : 0;
	}

	@Override
	public PendingIntent getBuyIntent(String sku) {
		Log.i(TAG, "buy refused " + sku);
		return null;
	}
}
