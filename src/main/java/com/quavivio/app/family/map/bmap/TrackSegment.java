/*
 * A run of track points with a screen Path and a bounding box in Baidu E6 coordinates, both kept
 * current as points arrive. add converts each WGS84 point to a Baidu GeoPoint, projects it to
 * pixels with the map's current projection, extends the path and widens the bounds. calculatePath
 * rebuilds both from all the points with the current projection and records the visible map
 * rectangle it used, so getMapBound shows which view the cached path matches. getBound and getPath
 * return the segment's own mutable objects.
 */
package com.quavivio.app.family.map.bmap;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.family.bean.IPathPoint;
import com.quavivio.app.family.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {

	private List<IPathPoint> subTrack;
	private Rect mRect;
	private Path mPath;
	private MapView mapView;
	/**
	 * top and bottom hold the smallest and largest latitude, and left and right the smallest and
	 * largest longitude, matching the layout of the view rectangles they are compared with.
	 */
	private int top, bottom, left, right;
	private Projection mProjection;
	/**
	 * The view rectangle at the last calculatePath; it stays an empty Rect until the first call.
	 */
	private Rect mapRect;

	public int getTripTrackSize() {
		return subTrack.size();
	}

	public IPathPoint getPathPoint(int index) {
		return subTrack.get(index);
	}

	public TrackSegment(MapView mapView) {
		this.mapView = mapView;
		subTrack = new ArrayList<IPathPoint>();
		mPath = new Path();
		mRect = new Rect();
		mapRect = new Rect();
		mProjection = mapView.getProjection();
	}

	/**
	 * Uses the same formula as PathOverlay.getMapViewRect; the results are compared with equals,
	 * so the two must stay identical.
	 */
	private Rect getMapViewRect(MapView mapView) {
		int w = mapView.getLongitudeSpan();
		int h = mapView.getLatitudeSpan();
		int cx = mapView.getMapCenter().getLongitudeE6();
		int cy = mapView.getMapCenter().getLatitudeE6();
		return new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
	}

	public boolean add(IPathPoint iPathPoint) {
		GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(iPathPoint.getLat(),
				iPathPoint.getLng());
		Point mPoint = mapView.getProjection().toPixels(mGeoPoint, null);
		// The first point starts a new subpath and collapses the bounds onto itself; later points
		// draw a line and widen the bounds. Longitudes 116100000 and then 116300000 give left
		// 116100000 and right 116300000.
		if (subTrack.size() == 0) {
			mPath.reset();
			mPath.moveTo(mPoint.x, mPoint.y);
			top = mGeoPoint.getLatitudeE6();
			bottom = mGeoPoint.getLatitudeE6();
			left = mGeoPoint.getLongitudeE6();
			right = mGeoPoint.getLongitudeE6();

		} else {
			if (mGeoPoint.getLongitudeE6() > right)
				right = mGeoPoint.getLongitudeE6();
			if (mGeoPoint.getLongitudeE6() < left)
				left = mGeoPoint.getLongitudeE6();
			if (mGeoPoint.getLatitudeE6() > bottom)
				bottom = mGeoPoint.getLatitudeE6();
			if (mGeoPoint.getLatitudeE6() < top)
				top = mGeoPoint.getLatitudeE6();
			mPath.lineTo(mPoint.x, mPoint.y);
		}
		return subTrack.add(iPathPoint);
	}

	/**
	 * A null list changes nothing and returns false.
	 */
	public boolean addAll(ArrayList<IPathPoint> list) {
		if (list != null) {
			for (IPathPoint p : list)
				add(p);
			return true;
		}
		return false;
	}

	/**
	 * Returns the same mRect each time, so a caller holding an earlier result sees it change on
	 * the next call.
	 */
	public Rect getBound() {
		mRect.set(left, top, right, bottom);
		return mRect;
	}

	public Rect getMapBound() {
		return mapRect;
	}

	public Path getPath() {
		return mPath;
	}

	public Path calculatePath() {
		// Pixel positions depend on the projection at the time of the call, so the old path is
		// discarded and every point is projected again.
		mPath.reset();
		Projection mProjection = mapView.getProjection();
		for (int i = 0; i < subTrack.size(); i++) {
			GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(subTrack.get(i)
					.getLat(), subTrack.get(i).getLng());
			Point mPoint = mProjection.toPixels(mGeoPoint, null);
			if (i == 0) {
				mPath.moveTo(mPoint.x, mPoint.y);
				top = mGeoPoint.getLatitudeE6();
				bottom = mGeoPoint.getLatitudeE6();
				left = mGeoPoint.getLongitudeE6();
				right = mGeoPoint.getLongitudeE6();

			} else {
				mPath.lineTo(mPoint.x, mPoint.y);
				if (mGeoPoint.getLongitudeE6() > right)
					right = mGeoPoint.getLongitudeE6();
				if (mGeoPoint.getLongitudeE6() < left)
					left = mGeoPoint.getLongitudeE6();
				if (mGeoPoint.getLatitudeE6() > bottom)
					bottom = mGeoPoint.getLatitudeE6();
				if (mGeoPoint.getLatitudeE6() < top)
					top = mGeoPoint.getLatitudeE6();
			}
		}
		// Recorded after the rebuild, so getMapBound names the view this path was projected for.
		mapRect = getMapViewRect(mapView);
		return mPath;
	}
}
