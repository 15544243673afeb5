/*
 * Activity that creates a BillingManager in onCreate, gives it first claim on every activity
 * result, and destroys it before the activity goes.
 */
package org.cocos2dx.sandbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppActivity extends Activity {
	BillingManager billingManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billingManager = new BillingManager(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that the manager does not claim reach the default handling.
		if (!billingManager.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		billingManager.destroy();
		super.onDestroy();
	}
}
