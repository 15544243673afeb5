package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the analytics SDK, which no registry here serves: it logs each event and its map. */
public class MobclickAgent {
	public static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.i(TAG, "onEvent " + eventId + " " + map);
	}
}
