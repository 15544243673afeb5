/*
 * Robolectric tests of inventory loading and result handling through AppActivity's BillingManager,
 * against the store from StartTest.registerStore. Replies posted through a Handler arrive only
 * when a test runs the main looper, so each check idles it first. The engine's calls are read
 * back, in order, from the NativeEngine log.
 */
package org.cocos2dx.sandbox;

import static org.cocos2dx.sandbox.StartTest.IA;
import static org.cocos2dx.sandbox.StartTest.launch;
import static org.cocos2dx.sandbox.StartTest.log;
import static org.cocos2dx.sandbox.StartTest.registerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.stubs.NativeEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Expected start of the clear call. The store owns nothing by default, so 005 and 011,
	 * although sold, lead the list of SKUs cleared.
	 */
	private static final String CLEARED = "clearRestoredPurchases [" + IA + "005, " + IA + "011, ";

	/**
	 * Starts the load, runs the posted replies, and returns every engine call so far.
	 */
	private List<String> prepareInventory(BillingManager billingManager) {
		billingManager.prepareInventory();
		shadowOf(Looper.getMainLooper()).idle();
		return log(NativeEngine.TAG);
	}

	@Test
	public void prepareInventorySendsDetailsAndClearsNotOwned() {
		registerStore();
		List<String> engine = prepareInventory(launch().get().billingManager);
		// Two detail lines, one unchecked line, then the clear call.
		assertEquals(4, engine.size());
		assertEquals("inventoryItemDetailsLoaded " + IA + "101 Small Mana Pack 100 mana 1.00", engine.get(0));
		assertEquals("inventoryItemDetailsLoaded " + IA + "005 All Elements Pack every element 15.00", engine.get(1));
		assertTrue(engine.get(3).startsWith(CLEARED));
		// Arrays.toString joins with ", ", so 28 pieces means 28 SKUs cleared.
		assertEquals(28, engine.get(3).split(",").length);
	}

	@Test
	public void prepareInventoryBeforeSetupRunsOnceSetupSucceeds() {
		registerStore();
		// create() alone, without the later lifecycle steps of launch(), leaves billing
		// unavailable at first.
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
		BillingManager billingManager = controller.get().billingManager;
		assertFalse(billingManager.isBillingAvailable());
		List<String> engine = prepareInventory(billingManager);
		assertTrue(billingManager.isBillingAvailable());
		assertTrue(engine.get(3).startsWith(CLEARED));
	}

	@Test
	public void purchaseWithForgedSignatureIsNotReported() {
		// A purchase whose signature fails verification.
		registerStore().addPurchase(IA + "005", "Zm9yZ2Vk");
		List<String> engine = prepareInventory(launch().get().billingManager);
		// The unverified purchase is not reported as finished, and it is still cleared.
		assertFalse(engine.contains("purchaseFinished 0 " + IA + "005"));
		assertTrue(engine.get(3).startsWith(CLEARED));
	}

	@Test
	public void busyHelperIsRetriedASecondLater() {
		registerStore();
		BillingManager billingManager = launch().get().billingManager;
		// The first load's reply is still only posted, so this second call finds the helper busy.
		billingManager.prepareInventory();
		List<String> engine = prepareInventory(billingManager);
		// Only the first load has reached the engine; one second later the retry adds four more
		// lines.
		assertEquals(4, engine.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(8, log(NativeEngine.TAG).size());
	}

	@Test
	public void onActivityResultIsFalseForOtherRequestsAndAfterDestroy() {
		registerStore();
		ActivityController<AppActivity> controller = launch();
		BillingManager billingManager = controller.get().billingManager;
		// Request code 1 is not the billing request, so the activity keeps that result.
		assertFalse(billingManager.onActivityResult(1, Activity.RESULT_OK, null));
		controller.destroy();
		// Destroy unbinds the store's connection exactly once, and afterwards not even RC_REQUEST
		// is claimed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertFalse(billingManager.onActivityResult(BillingManager.RC_REQUEST, Activity.RESULT_OK, null));
	}
}
