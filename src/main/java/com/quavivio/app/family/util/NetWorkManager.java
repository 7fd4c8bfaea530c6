/*
 * Tells whether the device currently has a connected network. SocketConnection asks it before
 * opening a socket.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkManager {
	private final ConnectivityManager cm;

	public NetWorkManager(Context context) {
		// Taking the application context keeps the manager from holding on to an activity.
		cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isNetWorkConnected() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
