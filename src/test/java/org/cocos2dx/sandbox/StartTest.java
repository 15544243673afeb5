/*
 * Shared helpers for the Robolectric tests, plus two checks of setup. registerStore makes the
 * billing intent bind to a StoreService holding three products. launch runs AppActivity through
 * its lifecycle, and log reads back, in order, what one tag logged. Billing becomes available only
 * when the store is registered before launch.
 */
package org.cocos2dx.sandbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.sandbox.billing.BillingService;
import org.cocos2dx.stubs.StoreService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Equal to Const's private SKU prefix, so that test SKUs match the catalog rows.
	 */
	static final String IA = "com.pixowl.thesandbox.android.ia.";

	/** The host's part: the store app with a few products, bound by the billing intent. */
	static StoreService registerStore() {
		StoreService store = new StoreService();
		store.addProduct(IA + "101", "Small Mana Pack", "100 mana", "1.00");
		store.addProduct(IA + "005", "All Elements Pack", "every element", "15.00");
		store.addProduct(IA + "011", "All Campaigns", "every campaign", "20.00");
		// Without this registration, the intent resolves to nothing and billing stays unavailable.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingService.ACTION).setPackage(BillingService.PACKAGE),
				new ComponentName(BillingService.PACKAGE, "StoreService"), store);
		return store;
	}

	static ActivityController<AppActivity> launch() {
		// setup() runs the activity from create through resume, far enough for the store
		// connection to answer, as billingIsAvailableOnceTheStoreAnswers shows.
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void billingIsAvailableOnceTheStoreAnswers() {
		registerStore();
		assertTrue(launch().get().billingManager.isBillingAvailable());
	}

	@Test
	public void billingStaysUnavailableWithoutStore() {
		assertFalse(launch().get().billingManager.isBillingAvailable());
	}
}
