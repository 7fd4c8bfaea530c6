/*
 * An image view that hands all loading to an ImageFetcher, created lazily on first use unless one
 * was set. setImageCache and setLoadingBitmap configure whichever fetcher is current at that
 * moment. A fetcher passed to setFetcher afterwards replaces it and does not carry those settings
 * over.
 */
package com.quavivio.app.family.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavivio.app.family.util.ImageCache;
import com.quavivio.app.family.util.ImageFetcher;

/**
 * An ImageView that loads its image through an ImageFetcher. Without setFetcher it makes a plain
 * one that shows images unchanged.
 */
public class AsynImageView extends ImageView {
	private ImageFetcher mFetcher;

	public AsynImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFetcher(ImageFetcher fetcher) {
		mFetcher = fetcher;
	}

	public void setImageCache(ImageCache cache) {
		getFetcher().setImageCache(cache);
	}

	public void setLoadingBitmap(int resId) {
		getFetcher().setLoadingImage(resId);
	}

	public void loadImage(String data) {
		getFetcher().loadImage(data, this);
	}

	private ImageFetcher getFetcher() {
		if (mFetcher == null) {
			mFetcher = new ImageFetcher(getContext());
		}
		return mFetcher;
	}
}
