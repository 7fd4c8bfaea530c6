/*
 * Subclasses supply fetch and processBitmap. Both loadImage overloads feed one load path: record
 * the request, try the cache, show the placeholder, then schedule a download. The main-thread
 * handler and the weak map of last requests are static, so targets served by different workers
 * still honour only their latest request. load touches views and that map, so loadImage has to be
 * called on the main thread.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Shows an image on an ImageView or an ImageWorkerAttachable. The loading image is shown at once;
 * the download runs on a background executor and the result is set on the main thread. A data
 * string not starting with http means no image. The cache holds the downloaded bitmap under the
 * data string and processBitmap runs on every load, so fetchers sharing one cache each get their
 * own rendering. A target given another data string meanwhile ignores the older result.
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	/** The data string each target last asked for. Used on the main thread only. */
	private static final WeakHashMap<Object, String> sRequested = new WeakHashMap<Object, String>();
	protected Context mContext;
	private ImageCache mImageCache;
	private int mLoadingImage;

	public interface ImageWorkerAttachable {
		Drawable getAttachableDrawable();

		void setAttachableDrawable(Drawable drawable);

		void refresh();
	}

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void loadImage(String data, ImageView imageView) {
		load(data, imageView);
	}

	public void loadImage(String data, ImageWorkerAttachable item) {
		load(data, item);
	}

	/** Turns a downloaded bitmap into the one shown; null keeps the loading image. */
	public abstract Bitmap processBitmap(Bitmap bitmap);

	/** Downloads the image; null when there is none. Runs on a background thread. */
	protected abstract Bitmap fetch(String url);

	private void load(final String data, final Object target) {
		sRequested.put(target, data);
		// A null data string skips the cache, because LruCache does not accept null keys.
		Bitmap cached = mImageCache != null && data != null ? mImageCache.get(data) : null;
		// On a cache hit, processBitmap runs again on the calling thread before the image is
		// shown.
		if (cached != null) {
			set(target, processBitmap(cached));
			return;
		}
		set(target, null);
		// The placeholder set just above replaces any image left by an earlier request, so a
		// reused view never shows a stale image while it waits. It also stays as the final image
		// when the data is not an http string.
		if (data == null || !data.startsWith("http")) {
			return;
		}
		// Captured so the background task uses the cache that was set when the request was made,
		// even if setImageCache changes it later.
		final ImageCache cache = mImageCache;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = fetch(data);
				if (bitmap != null && cache != null) {
					cache.put(data, bitmap);
				}
				// Here processBitmap runs on a background thread, while a cache hit runs it on the
				// caller's thread, so implementations have to work on both.
				final Bitmap result = bitmap == null ? null : processBitmap(bitmap);
				Log.d(TAG, "loaded " + data + ": " + (result != null));
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// For example, a list row asks for A and then for B. When A finishes, the
						// map holds B for that row, so A's result is dropped. A null result leaves
						// the placeholder in place.
						if (result != null && data.equals(sRequested.get(target))) {
							set(target, result);
						}
					}
				});
			}
		});
	}

	/** A null bitmap shows the loading image; a map item without one keeps its marker. */
	private void set(Object target, Bitmap bitmap) {
		Drawable d = bitmap != null ? new BitmapDrawable(mContext.getResources(), bitmap)
				: mLoadingImage != 0 ? mContext.getResources().getDrawable(mLoadingImage) : null;
		if (target instanceof ImageView) {
			((ImageView) target).setImageDrawable(d);
		} else if (d != null) {
			ImageWorkerAttachable item = (ImageWorkerAttachable) target;
			Drawable old = item.getAttachableDrawable();
			if (old != null) {
				// Copying the old bounds keeps the new drawable at the marker's size and position.
				// A new drawable starts with empty bounds and would draw nothing.
				d.setBounds(old.getBounds());
			}
			item.setAttachableDrawable(d);
			// refresh lets the holder redraw after its drawable has been swapped.
			item.refresh();
		}
	}
}
