// Stand-in for the Baidu map SDK's Geometry: a circle, an envelope (rectangle) or a polyline in map points.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
	static final int CIRCLE = 1, ENVELOPE = 2, POLYLINE = 3;
	int type;
	GeoPoint[] points;
	/** Circle radius in metres. */
	int radius;

	public void setCircle(GeoPoint center, int radius) {
		type = CIRCLE;
		points = new GeoPoint[] { center };
		this.radius = radius;
	}

	public void setEnvelope(GeoPoint corner1, GeoPoint corner2) {
		type = ENVELOPE;
		points = new GeoPoint[] { corner1, corner2 };
	}

	public void setPolyLine(GeoPoint[] points) {
		type = POLYLINE;
		this.points = points;
	}
}
