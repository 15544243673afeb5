/*
 * Parses one store product JSON into its SKU, title, description and price string.
 */
package org.cocos2dx.sandbox.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One product as the store describes it in JSON. */
public class SkuDetails {
	private String sku;
	private String title;
	private String description;
	private String price;

	/**
	 * productId is required: its absence throws JSONException, which IabHelper reports as
	 * IABHELPER_BAD_RESPONSE. The other fields become "" when absent.
	 */
	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		title = o.optString("title");
		description = o.optString("description");
		price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
