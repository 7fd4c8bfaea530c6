// Stand-in for the Umeng analytics SDK's MobclickAgent: records nothing, only logs the calls.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}

	/**
	 * Empty: Umeng's records the session start here.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
