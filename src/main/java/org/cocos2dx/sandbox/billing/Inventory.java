/*
 * Holds what one inventory query returned, keyed by SKU. The getters return null, and hasPurchase
 * returns false, for a SKU that was not found.
 */
package org.cocos2dx.sandbox.billing;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases and the product details that one inventory query found. */
public class Inventory {
	private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	/**
	 * Package-private, so only the billing package fills it; a second entry with the same SKU
	 * replaces the first.
	 */
	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
