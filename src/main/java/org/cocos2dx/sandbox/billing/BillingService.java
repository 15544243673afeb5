package org.cocos2dx.sandbox.billing;

import android.app.PendingIntent;
import android.os.IInterface;

import java.util.List;
import java.util.Map;

/**
 * What IabHelper asks of the store's billing service, bound by ACTION in the store app's PACKAGE.
 * The store hands a local Binder that answers queryLocalInterface(DESCRIPTOR) with this interface.
 */
public interface BillingService extends IInterface {
	/**
	 * IabHelper binds an intent with ACTION limited to PACKAGE. A host must register the same
	 * pair, as StartTest.registerStore does.
	 */
	String ACTION = "org.cocos2dx.sandbox.billing.BIND";
	String PACKAGE = "org.cocos2dx.store";
	String DESCRIPTOR = "org.cocos2dx.sandbox.billing.BillingService";

	/** 0 when in-app billing is supported. */
	int isBillingSupported();

	/** The details JSON of each of these SKUs that the store knows. */
	List<String> getSkuDetails(List<String> skus);

	/** The owned purchases: each purchase JSON with its signature. */
	Map<String, String> getPurchases();

	/** The store's response code; 0 when consumed. */
	int consumePurchase(String token);

	/** The store's buy screen for the SKU, or null when the store refuses the buy. */
	PendingIntent getBuyIntent(String sku);
}
