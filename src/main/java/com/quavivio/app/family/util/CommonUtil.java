/*
 * Static helpers used across the app: string checks, gunzip, version and user agent strings, Java
 * serialization into app-private files, fence hit tests and size formatting. The last signed-in
 * user goes through saveSerializableObject and getSerializableObject under one fixed file name, so
 * each save replaces the user saved before. Fence checks rely on LatLonUtil, which converts the
 * fence centre before it measures the distance.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

public class CommonUtil {
	private static final String TAG = "CommonUtil";
	/** The signed-in user is kept Java-serialized in this private file. */
	private static final String LAST_USER_FILE = "LAST_USER.cmx";

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/** gunzip */
	public static byte[] byteDecompress(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			// Copies until read returns -1 at the end of the stream. Data that is not gzip throws
			// IOException, from the constructor or from here.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	public static String getAppVersionName(Context context) {
		try {
			// Any failure, such as the package not being found, gives an empty string rather than
			// an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Null when the file is absent or cannot be read back.
	 */
	public static Object getSerializableObject(Context context, String fileName) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(fileName));
			return in.readObject();
		} catch (Exception e) {
			// Reached for a missing file, an unknown class or a truncated stream alike, so callers
			// only ever see null.
			Log.d(TAG, "no object in " + fileName + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Synchronized on the class, so two saves never write the same file at once. MODE_PRIVATE
	 * replaces any earlier content of the file. A failed write is only logged.
	 */
	public static synchronized void saveSerializableObject(Serializable obj, Context context, String fileName) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(obj);
		} catch (IOException e) {
			Log.d(TAG, "cannot save " + fileName + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String getUserAgent() {
		// Before FamilyApp.mApp is set, the version part is empty, giving "Family/ (Android
		// <release>; <model>)".
		String version = FamilyApp.mApp == null ? "" : getAppVersionName(FamilyApp.mApp);
		return "Family/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The family remark when there is one, else the user's own name. */
	public static String getUserShowName(User user) {
		// A null user throws NullPointerException. A remark that is an empty string counts as no
		// remark.
		return isEmptyString(user.qun_remark) ? user.userName : user.qun_remark;
	}

	/**
	 * In when the fix (bd09ll) lies within the fence radius of its centre (WGS-84, so converted to
	 * Baidu first).
	 */
	public static boolean isInFenceBound(Fence fence, Location location) {
		GeoPoint c = LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng);
		// E6 integers are divided by 1E6 to get degrees again. getDistance takes longitude before
		// latitude, and the arguments here follow that order.
		return LatLonUtil.getDistance(c.getLongitudeE6() / 1E6, c.getLatitudeE6() / 1E6, location.getLongitude(), location.getLatitude()) <= fence.radius;
	}

	public static void saveLastLoginedUser(User user, Context context) {
		saveSerializableObject(user, context, LAST_USER_FILE);
	}

	/** The user saveLastLoginedUser stored last, or null when none was saved. */
	public static User getLastLoginedUser(Context context) {
		// A file holding any other type makes this cast throw ClassCastException.
		return (User) getSerializableObject(context, LAST_USER_FILE);
	}

	/** Bytes as kilobytes below 1 MB, else megabytes, e.g. "512.0K", "3.2M". */
	public static String getFileSize(long size) {
		if (size < 1024 * 1024) {
			// Divides in float, so 1536 bytes give "1.5K" and 1048576 bytes give "1.0M".
			// String.format uses the default locale, which may print a comma as the decimal mark.
			return String.format("%.1fK", size / 1024f);
		}
		return String.format("%.1fM", size / (1024f * 1024f));
	}
}
