// Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	/** Moves at once: the stand-in map has no animation. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Clamped to the map's levels, 3..19. */
	public void setZoom(float level) {
		mMapView.moveTo(mMapView.getMapCenter(), level);
	}

	/** Zooms to the closest whole level at which the spans (microdegrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		mMapView.moveTo(mMapView.getMapCenter(), mMapView.zoomFor(latSpanE6, lngSpanE6));
	}

	public void enableClick(boolean enable) {
		mMapView.mClickEnabled = enable;
	}

	/** The stand-in map draws no compass. */
	public void setCompassMargin(int x, int y) {
	}
}
