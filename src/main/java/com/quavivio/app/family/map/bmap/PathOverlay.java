/*
 * Collects track points into a list of TrackSegment objects of at most 20 points each, so each
 * segment has its own bounding box in E6 degree units. add sends each point to the segment at
 * currentSubTrackIdx and opens a new segment when that one is full. drawPath checks the visible
 * map rectangle against the one saved at the previous draw and against each segment's saved map
 * rectangle. From that it either reuses a segment's cached pixel path or projects it again, and it
 * skips segments whose box misses the view. destroy clears and drops the segment list, so add and
 * drawPath must not be called after it.
 */
package com.quavivio.app.family.map.bmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.quavivio.app.family.bean.IPathPoint;

import java.util.ArrayList;
import java.util.List;

public class PathOverlay extends Overlay {

	private MapView mMapView;
	private Paint mPaint;
	private Rect lastViewRect;
	/**
	 * Points per segment before add opens a new one. When 20 points fill segment 0, the 21st point
	 * creates segment 1, which starts with a copy of point 20 and then point 21, so the drawn line
	 * stays joined.
	 */
	private static final int SIZE = 20;
	private List<TrackSegment> subTracks;
	/**
	 * add keeps this pointing at the segment it last created; setCurrentSubTrackIdx can move it,
	 * and add then fills that segment instead.
	 */
	private int currentSubTrackIdx = 0;

	public Rect getLastViewRect() {
		return lastViewRect;
	}

	public void setLastViewRect(Rect lastViewRect) {
		this.lastViewRect = lastViewRect;
	}

	public List<TrackSegment> getSubTracks() {
		return subTracks;
	}

	public void setSubTracks(List<TrackSegment> subTracks) {
		this.subTracks = subTracks;
	}

	public int getCurrentSubTrackIdx() {
		return currentSubTrackIdx;
	}

	public void setCurrentSubTrackIdx(int currentSubTrackIdx) {
		this.currentSubTrackIdx = currentSubTrackIdx;
	}

	public PathOverlay(MapView mapView) {
		mMapView = mapView;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xff0099cc);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(6.0f);
		subTracks = new ArrayList<TrackSegment>();
		// One empty segment exists from the start, so add can call
		// subTracks.get(currentSubTrackIdx) without checking for an empty list.
		subTracks.add(new TrackSegment(mMapView));

	}

	public void add(IPathPoint point) {
		TrackSegment currentSubTrack = subTracks.get(currentSubTrackIdx);
		if (currentSubTrack.getTripTrackSize() < SIZE) {
			currentSubTrack.add(point);
		} else {
			subTracks.add(new TrackSegment(mMapView));
			currentSubTrackIdx++;

			// continue the new segment from the last point of the full one
			int size = currentSubTrack.getTripTrackSize();
			if (size > 1) {
				subTracks.get(currentSubTrackIdx).add(
						currentSubTrack.getPathPoint(size - 1));
			}
			subTracks.get(currentSubTrackIdx).add(point);
		}
	}

	public void addAll(List<IPathPoint> points) {
		for (IPathPoint p : points)
			add(p);
	}

	/**
	 * Longitudes go on x and latitudes on y, centred on the map centre. For example, centre
	 * (116000000, 39000000) with spans 200000 by 100000 gives Rect(115900000, 38950000, 116100000,
	 * 39050000); an odd span loses one unit to integer halving.
	 */
	public Rect getMapViewRect() {
		int w = mMapView.getLongitudeSpan();
		int h = mMapView.getLatitudeSpan();
		int cx = mMapView.getMapCenter().getLongitudeE6();
		int cy = mMapView.getMapCenter().getLatitudeE6();
		return new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
	}

	public void destroy() {
		if (subTracks != null) {
			subTracks.clear();
			subTracks = null;
		}
	}

	private void drawPath(Canvas canvas) {
		Rect viewRect = getMapViewRect();
		// lastViewRect is null on the first call, so equals fails and every visible segment is
		// projected again. Later, a segment's cached path is reused only when the view is
		// unchanged and the segment was last projected for exactly this rectangle.
		if (!viewRect.equals(lastViewRect)) {
			for (TrackSegment track : subTracks) {
				if (Rect.intersects(viewRect, track.getBound()))
					canvas.drawPath(track.calculatePath(), mPaint);
			}
		} else {
			for (TrackSegment track : subTracks) {
				if (Rect.intersects(viewRect, track.getBound())) {
					if (viewRect.equals(track.getMapBound()))
						canvas.drawPath(track.getPath(), mPaint);
					else
						canvas.drawPath(track.calculatePath(), mPaint);
				}
			}
		}
		// Saved so the next draw can tell whether the centre or spans have changed.
		lastViewRect = getMapViewRect();
	}
}
