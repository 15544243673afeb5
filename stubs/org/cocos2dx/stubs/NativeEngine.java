package org.cocos2dx.stubs;

import android.util.Log;

import java.util.Arrays;

import org.cocos2dx.sandbox.BillingManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine, the C++ game that implements BillingManager's static native
 * methods: a Robolectric shadow that logs each call with its arguments under TAG.
 */
@Implements(BillingManager.class)
public class NativeEngine {
	public static final String TAG = "NativeEngine";

	@Implementation
	protected static void inventoryItemDetailsLoaded(String purchaseId, String title, String description, String price) {
		Log.i(TAG, "inventoryItemDetailsLoaded " + purchaseId + " " + title + " " + description + " " + price);
	}

	@Implementation
	protected static void purchaseFinished(int error, String purchaseId) {
		Log.i(TAG, "purchaseFinished " + error + " " + purchaseId);
	}

	@Implementation
	protected static void clearRestoredPurchases(String[] purchaseIds) {
		Log.i(TAG, "clearRestoredPurchases " + Arrays.toString(purchaseIds));
	}

	@Implementation
	protected static void emergencyExit() {
		Log.i(TAG, "emergencyExit");
	}
}
