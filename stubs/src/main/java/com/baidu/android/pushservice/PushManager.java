// Stand-in for the Baidu push SDK's PushManager: does nothing but log, since the app's pushes come over its own socket.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		// Only logs, unlike the Baidu SDK's startWork, which starts its push service.
		Log.d(TAG, "startWork " + loginType + " " + apiKey);
	}
}
