/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.quavivio.app.family.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
