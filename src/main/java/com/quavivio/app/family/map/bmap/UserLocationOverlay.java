/*
 * Stores a user's marker drawable and a GeoPoint, with accessors for both. hitTest checks a touch
 * point against a marker's bounds widened by 10 pixels on each side.
 */
package com.quavivio.app.family.map.bmap;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class UserLocationOverlay extends Overlay {

	/**
	 * Null until setGeoPoint is called.
	 */
	private GeoPoint geoPoint;
	private Drawable userMarker;

	public UserLocationOverlay(Drawable userMarker) {
		this.userMarker = userMarker;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * The bounds are widened, tested and then shrunk back, because getBounds may return the
	 * drawable's own Rect. Bounds (0,0,40,60) are tested as (-10,-10,50,70).
	 */
	public boolean hitTest(Drawable marker, int x, int y) {
		int constraint = 10;
		Rect rect = marker.getBounds();
		rect.left = rect.left - constraint;
		rect.right = rect.right + constraint;
		rect.bottom = rect.bottom + constraint;
		rect.top = rect.top - constraint;
		boolean result = rect.contains(x, y);
		rect.left = rect.left + constraint;
		rect.right = rect.right - constraint;
		rect.bottom = rect.bottom - constraint;
		rect.top = rect.top + constraint;
		return result;
	}

	public Drawable getUserMarker() {
		return userMarker;
	}

	public void setUserMarker(Drawable userMarker) {
		this.userMarker = userMarker;
	}

}
