/*
 * Gives ImageWorker a plain HTTP download and shows the bitmap unchanged.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images over HTTP; a status other than 200 or undecodable data gives no image.
 */
public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context) {
		super(context);
	}

	@Override
	protected Bitmap fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both the connect and the read give up after 15 seconds, so a stalled server makes
			// fetch return null instead of holding the executor thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return BitmapFactory.decodeStream(conn.getInputStream());
			}
			// Reached only for codes other than 200. HttpURLConnection keeps the response code, so
			// calling it again does not resend the request.
			Log.d(TAG, url + " answered " + conn.getResponseCode());
		} catch (Exception e) {
			Log.d(TAG, url + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	@Override
	public Bitmap processBitmap(Bitmap bitmap) {
		// Returns the downloaded bitmap itself, so the cached bitmap and the shown bitmap are the
		// same object.
		return bitmap;
	}
}
