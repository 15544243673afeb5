package org.cocos2dx.sandbox.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One owned purchase as the store gives it: its JSON and the store's signature over it. */
public class Purchase {
	private String sku;
	private String token;

	/**
	 * The signature is not kept. A missing productId or purchaseToken throws JSONException.
	 */
	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
