/*
 * Connects to the store's billing service and wraps its calls: startSetup binds and checks
 * support, then queryInventoryAsync, consumeAsync and launchPurchaseFlow call the service and
 * report through listeners. The first two make their service calls at once on the caller's thread
 * but post the result through a Handler. The busy flag set by flagStartAsync therefore stays set
 * until the caller's looper runs. A purchase stays busy from launchPurchaseFlow until
 * handleActivityResult sees the matching request code. verify checks each signature against the
 * public key given to the constructor.
 */
package org.cocos2dx.sandbox.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Binds the store's billing service and runs its operations. One async operation runs at a time:
 * starting another, or any operation before setup succeeds, throws IllegalStateException.
 */
public class IabHelper {
	/**
	 * Used both when binding fails and when the store refuses a buy; the negative codes below are
	 * the helper's own.
	 */
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	/**
	 * Extras read from the buy screen's result intent.
	 */
	public static final String RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final String tag = "IabHelper";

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

	private Context context;
	private String publicKey;
	private BillingService service;
	private ServiceConnection connection;
	/**
	 * True only after isBillingSupported answered 0; every operation checks it through
	 * flagStartAsync.
	 */
	private boolean setupDone = false;
	/**
	 * Name of the running operation, or null when idle; quoted in the busy exception.
	 */
	private String asyncOperation = null;
	/**
	 * Kept so that handleActivityResult can tell its own result from others.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
		publicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// queryLocalInterface returns an object only for a Binder in this process that
				// attached the DESCRIPTOR interface. Any other binder leaves service null, and
				// setup fails.
				service = binder == null ? null
						: (BillingService) binder.queryLocalInterface(BillingService.DESCRIPTOR);
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "billing service unavailable"));
					return;
				}
				int response = service.isBillingSupported();
				setupDone = response == 0;
				listener.onIabSetupFinished(new IabResult(response, setupDone ? "setup successful" : "billing not supported"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// When nothing answers the intent, bindService returns false and the listener hears at
		// once, without a connection callback.
		if (!context.bindService(new Intent(BillingService.ACTION).setPackage(BillingService.PACKAGE), connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "billing service unavailable"));
		}
	}

	/**
	 * Afterwards setupDone is false, so every operation throws until setup runs again; unbinding
	 * happens only if startSetup ran.
	 */
	public void dispose() {
		setupDone = false;
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
			final QueryInventoryFinishedListener listener) {
		flagStartAsync("queryInventory");
		IabResult result = new IabResult(0, "inventory loaded");
		Inventory inv = new Inventory();
		try {
			// A purchase whose signature does not verify is logged and left out, so callers see it
			// as not owned.
			for (Map.Entry<String, String> p : service.getPurchases().entrySet()) {
				if (verify(p.getKey(), p.getValue())) {
					inv.addPurchase(new Purchase(p.getKey(), p.getValue()));
				} else {
					Log.w(tag, "purchase signature verification failed: " + p.getKey());
				}
			}
			if (querySkuDetails) {
				for (String json : service.getSkuDetails(skus)) {
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		} catch (JSONException e) {
			// Unparseable JSON from either call drops the whole inventory: the listener gets
			// IABHELPER_BAD_RESPONSE and null.
			result = new IabResult(IABHELPER_BAD_RESPONSE, "bad response from store");
			inv = null;
		}
		finishAsync(listener, result, inv);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		int response = service.consumePurchase(purchase.getToken());
		final IabResult result = new IabResult(response, response == 0 ? "consumed" : "error consuming");
		// As in finishAsync, the reply comes later on this thread's looper. asyncOperation is
		// cleared just before the listener runs, so the listener may start another operation.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				asyncOperation = null;
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) throws IntentSender.SendIntentException {
		flagStartAsync("launchPurchaseFlow");
		PendingIntent buyIntent = service.getBuyIntent(sku);
		// A refused buy ends the operation here: the busy flag clears, and the listener hears
		// synchronously with a null purchase.
		if (buyIntent == null) {
			asyncOperation = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "store refused to buy " + sku), null);
			return;
		}
		this.requestCode = requestCode;
		purchaseListener = listener;
		// The result comes back through the activity's onActivityResult, which must hand it to
		// handleActivityResult.
		act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle results it did not start, and any result when
		// no purchase is pending.
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before reporting, so a listener can start another purchase and a repeated result
		// is not claimed twice.
		purchaseListener = null;
		asyncOperation = null;
		String json = data == null ? null : data.getStringExtra(RESPONSE_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_SIGNATURE);
		// Checks run in order: a non-OK result or missing JSON counts as cancelled, then a bad
		// signature fails, then JSON lacking productId or purchaseToken is a bad response.
		if (resultCode != Activity.RESULT_OK || json == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "purchase canceled"), null);
		} else if (!verify(json, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "signature verification failed"), null);
		} else {
			try {
				listener.onIabPurchaseFinished(new IabResult(0, "purchase successful"), new Purchase(json, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "bad purchase data"), null);
			}
		}
		return true;
	}

	private void flagStartAsync(String operation) {
		// Throws rather than queueing, so callers must wait for the previous listener or retry.
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up, can't " + operation);
		}
		if (asyncOperation != null) {
			throw new IllegalStateException("can't " + operation + " because " + asyncOperation + " is in progress");
		}
		asyncOperation = operation;
	}

	private void finishAsync(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
		// new Handler() binds to the calling thread's looper, so the call must come from a thread
		// that has one, such as the main thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				asyncOperation = null;
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/** SHA1withRSA over the purchase JSON with the app's public key. */
	private boolean verify(String json, String signature) {
		// Any failure, such as a null signature or a key that does not decode, is caught and
		// counts as not verified.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(tag, "signature check failed: " + e);
			return false;
		}
	}
}
