/*
 * Gives callers an instance through which to send debug messages to android.util.Log.
 */
package com.quavivio.app.family.util;

import android.util.Log;

public class LogUtil {

	/** Like Log.d, but a null message is logged as "null" instead of throwing. */
	public void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
