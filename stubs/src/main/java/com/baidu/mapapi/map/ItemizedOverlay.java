// Stand-in for the Baidu map SDK's ItemizedOverlay: draws a marker per item at its point and turns a tap on a marker
// into onTap(index). Items are read through size() and createItem(i), which subclasses may back with their own list.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Pixels around a marker that still count as a tap on it. */
	private static final int TAP_SLOP = 10;
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
	}

	protected Item createItem(int i) {
		return mItems.get(i);
	}

	public int size() {
		return mItems.size();
	}

	public Item getItem(int i) {
		return createItem(i);
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	public void removeAll() {
		mItems.clear();
	}

	/** Called when the marker of item i was tapped; true when handled. */
	protected boolean onTap(int i) {
		return false;
	}

	/** A tap at point: the top-most item whose marker is there gets onTap(i). */
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point p = mapView.getProjection().toPixels(point, null);
		for (int i = size() - 1; i >= 0; i--) {
			Rect r = markerRect(getItem(i), mapView);
			if (r != null) {
				r.inset(-TAP_SLOP, -TAP_SLOP);
				if (r.contains(p.x, p.y))
					return onTap(i);
			}
		}
		return false;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (int i = 0; i < size(); i++) {
			Item item = getItem(i);
			Rect r = markerRect(item, mapView);
			if (r != null) {
				Drawable d = marker(item);
				Rect old = d.copyBounds();
				d.setBounds(r);
				d.draw(canvas);
				d.setBounds(old);
			}
		}
	}

	private Drawable marker(Item item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}

	/** Where the marker stands: its bottom centre on the item's point, sized by its bounds or else its own size. */
	private Rect markerRect(Item item, MapView mapView) {
		Drawable d = marker(item);
		if (d == null)
			return null;
		Rect b = d.getBounds();
		int w = b.isEmpty() ? d.getIntrinsicWidth() : b.width();
		int h = b.isEmpty() ? d.getIntrinsicHeight() : b.height();
		Point p = mapView.getProjection().toPixels(item.getPoint(), null);
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}
}
