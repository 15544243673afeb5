/*
 * Robolectric tests of the carrier payment path. The SIM operator, set on the shadow
 * TelephonyManager, picks the pay code. The pay SDK's answer is then checked in the analytics,
 * PaySdk and NativeEngine logs.
 */
package org.cocos2dx.sandbox;

import static org.cocos2dx.sandbox.StartTest.IA;
import static org.cocos2dx.sandbox.StartTest.launch;
import static org.cocos2dx.sandbox.StartTest.log;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

import org.cocos2dx.stubs.NativeEngine;
import org.cocos2dx.stubs.PaySdk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static void setSimOperator(String operator) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	@Test
	public void startPurchasePaysWithTheOperatorsCodeAndReportsUnpaid() {
		// A Unicom SIM, so CU101 is paid. The SDK answers UNPAID at once, and that answer reaches
		// the engine with the SKU.
		setSimOperator("46001");
		launch().get().billingManager.startPurchase(IA + "101");
		assertEquals(Arrays.asList("onEvent click_purchase {purchaseId=" + IA + "101}"), log(MobclickAgent.TAG));
		assertEquals(Arrays.asList("QinPay CU101 Small Mana Pack 100"), log(PaySdk.TAG));
		assertEquals(Arrays.asList("purchaseFinished " + PaySdk.UNPAID + " " + IA + "101"), log(NativeEngine.TAG));
	}

	@Test
	public void channel80001021PaysWithTheXmCode() {
		AppActivity activity = launch().get();
		// Set after launch, which shows the channel is read when the purchase starts; XM005 goes
		// out with its price of 1500 fen.
		GameSdkApplication.mChannelId = 80001021;
		activity.billingManager.startPurchase(IA + "005");
		assertEquals(Arrays.asList("QinPay XM005 All Elements Pack 1500"), log(PaySdk.TAG));
	}

	@Test
	public void checkSimTellsTheOperator() {
		// Two codes for each operator, then "" and a foreign code that both give SIM_NONE; the
		// assertion message names the failing operator.
		String[] operators = { "46000", "46007", "46001", "46009", "46003", "46011", "", "31026" };
		int[] sims = { Const.SIM_MOBILE, Const.SIM_MOBILE, Const.SIM_UNICOM, Const.SIM_UNICOM,
				Const.SIM_TELECOM, Const.SIM_TELECOM, Const.SIM_NONE, Const.SIM_NONE };
		for (int i = 0; i < operators.length; i++) {
			setSimOperator(operators[i]);
			assertEquals(operators[i], sims[i], Const.checkSIM(RuntimeEnvironment.getApplication()));
		}
	}
}
