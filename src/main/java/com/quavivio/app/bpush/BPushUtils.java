/*
 * Two static helpers read app-level settings, a boolean from the default shared preferences and a
 * string from the application's manifest meta-data, and both give a fallback value instead of
 * throwing.
 */
package com.quavivio.app.bpush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BPushUtils {

	/**
	 * Whether the device has been bound to Baidu push before (stored under "bind_flag").
	 */
	public static boolean hasBind(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bind_flag", false);
	}

	/**
	 * Reads a meta-data value of the application from the manifest; null when it is absent.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			// The GET_META_DATA flag is what fills ai.metaData; without it the bundle stays null
			// and every key reads as missing.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				return metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
