// Stand-in for the Baidu map SDK's OverlayItem: a point with an optional marker of its own.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	protected GeoPoint mPoint;
	protected String mTitle;
	protected String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	/** The item's own point, not a copy: changing it moves the item. */
	public GeoPoint getPoint() {
		return mPoint;
	}

	/** Null unless set: the overlay's default marker is drawn then. */
	public Drawable getMarker() {
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
