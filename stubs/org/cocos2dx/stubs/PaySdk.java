package org.cocos2dx.stubs;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the carrier pay SDK (a carrier billing service, not rebuilt): it logs each payment
 * request and answers it unpaid, through the listener given when it is created.
 */
public class PaySdk {
	public static final String TAG = "PaySdk";
	public static final int UNPAID = 1;

	public interface PayListener {
		void onPayResult(int code);
	}

	private PayListener listener;

	public PaySdk(PayListener listener) {
		this.listener = listener;
	}

	public void QinPay(Context context, String productId, String desc, int price) {
		Log.i(TAG, "QinPay " + productId + " " + desc + " " + price);
		listener.onPayResult(UNPAID);
	}
}
