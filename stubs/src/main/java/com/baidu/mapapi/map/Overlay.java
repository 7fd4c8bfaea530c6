// Stand-in for the Baidu map SDK's Overlay: something a MapView draws over the map, in the order of getOverlays().
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public class Overlay {
	/** Draws this overlay; a plain Overlay shows nothing of its own. */
	void draw(Canvas canvas, MapView mapView) {
	}
}
