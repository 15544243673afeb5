/*
 * At process start, reads the CHANNEL_ID meta-data into the static mChannelId. It then creates the
 * shared PaySdk in Const.sdk, whose answers go to BillingManager.purchaseFinished together with
 * Const.purchaseId.
 */
package org.cocos2dx.sandbox;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import org.cocos2dx.stubs.PaySdk;

public class GameSdkApplication extends Application {
	/**
	 * Stays 0 when the package lookup fails; tests assign it directly.
	 */
	public static int mChannelId;

	private static final String tag = "GameSdkApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mChannelId = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData.getInt("CHANNEL_ID");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(tag, "channel id " + mChannelId);

		// The payment answers for the id that startPurchase put in Const.purchaseId.
		Const.sdk = new PaySdk(new PaySdk.PayListener() {
			@Override
			public void onPayResult(int code) {
				BillingManager.purchaseFinished(code, Const.purchaseId);
			}
		});
	}
}
