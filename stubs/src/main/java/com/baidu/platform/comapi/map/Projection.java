// Stand-in for the Baidu map SDK's Projection: converts between map points and the MapView's pixels.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
	/** Fills out (or a new Point when out is null) with the pixel of point and returns it. */
	Point toPixels(GeoPoint point, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
