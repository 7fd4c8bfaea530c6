// Stand-in for the Umeng update SDK's UmengUpdateAgent: the Umeng side holds the version last published for this app
// (none at first); update answers whether it is newer than the installed versionCode, and startDownload fetches its
// file and hands it to the installer.
// Test hook: publish(versionCode, path) publishes a version whose file is at that URL.
package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	/** Umeng's statuses: 0 "has update", 1 "no update". */
	private static final int HAS_UPDATE = 0, NO_UPDATE = 1;
	private static UmengUpdateListener listener;
	private static int publishedCode;
	private static String publishedPath;

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	/** The developer's side: a new version, its file at path. */
	public static void publish(int versionCode, String path) {
		publishedCode = versionCode;
		publishedPath = path;
	}

	public static void update(Context context) {
		final UmengUpdateListener l = listener;
		// Without a listener this stub does nothing, unlike Umeng's, which shows its own update
		// dialog.
		if (l == null)
			return;
		final UpdateResponse response = new UpdateResponse();
		try {
			response.hasUpdate = publishedPath != null
					&& publishedCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.d(TAG, "installed version unknown: " + e);
		}
		response.path = publishedPath;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Only statuses 0 and 1 arise here; Umeng's also reports 3 when the check times
				// out.
				l.onUpdateReturned(response.hasUpdate ? HAS_UPDATE : NO_UPDATE, response);
			}
		});
	}

	/** Fetches the file on a new thread and opens the installer with it. */
	public static void startDownload(final Context context, final UpdateResponse response) {
		new Thread() {
			public void run() {
				try {
					final File file = new File(context.getExternalCacheDir(), "update.apk");
					InputStream in = new URL(response.path).openStream();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					in.close();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {
					Log.d(TAG, "download failed: " + e);
				}
			}
		}.start();
	}
}
