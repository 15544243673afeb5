package org.cocos2dx.sandbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not a test: the plain test command leaves it out). It plays the host, a store with a
 * few products, and the engine, which calls prepareInventory() and then startPurchase(-Dsku), and
 * prints the log: what native code, analytics and the pay SDK received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		// Sends every log line to standard output, which is what this run is for.
		ShadowLog.stream = System.out;
		StartTest.registerStore();
		BillingManager billingManager = StartTest.launch().get().billingManager;
		billingManager.prepareInventory();
		// Lets the inventory callback run before the purchase starts.
		shadowOf(Looper.getMainLooper()).idle();
		// The SKU comes from -Dsku and defaults to the small mana pack.
		billingManager.startPurchase(System.getProperty("sku", StartTest.IA + "101"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
