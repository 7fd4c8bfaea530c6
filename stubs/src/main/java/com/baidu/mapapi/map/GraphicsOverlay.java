// Stand-in for the Baidu map SDK's GraphicsOverlay: keeps Graphics and draws them (circles, rectangles, lines).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;

public class GraphicsOverlay extends Overlay {
	private final ArrayList<Graphic> mGraphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	public void setData(Graphic graphic) {
		mGraphics.add(graphic);
	}

	public void removeAll() {
		mGraphics.clear();
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Projection projection = mapView.getProjection();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Graphic g : mGraphics) {
			paint.setColor(g.symbol.color.argb());
			paint.setStyle(g.symbol.fill ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(g.symbol.width);
			GeoPoint[] pts = g.geometry.points;
			Point a = projection.toPixels(pts[0], null);
			if (g.geometry.type == Geometry.CIRCLE) {
				// Metres on the ground: the map's scale grows by 1/cos(latitude) away from the equator.
				double cos = Math.cos(Math.toRadians(pts[0].getLatitudeE6() / 1e6));
				canvas.drawCircle(a.x, a.y, (float) (projection.metersToEquatorPixels(g.geometry.radius) / cos), paint);
			} else if (g.geometry.type == Geometry.ENVELOPE) {
				Point b = projection.toPixels(pts[1], null);
				canvas.drawRect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), paint);
			} else {
				Path path = new Path();
				path.moveTo(a.x, a.y);
				for (int i = 1; i < pts.length; i++) {
					Point p = projection.toPixels(pts[i], null);
					path.lineTo(p.x, p.y);
				}
				canvas.drawPath(path, paint);
			}
		}
	}
}
