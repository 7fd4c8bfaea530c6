/*
 * Holds what a map overlay needs for the current user's location: a marker drawable, the user, and
 * a tap listener, each reachable through a getter and setter. The constructor loads the
 * online-user drawable as the marker. The overlay has no drawing or tap handling of its own.
 */
package com.quavivio.app.family.map.bmap;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.User;

public class MyLocationOverlay  extends Overlay{
	private GeoPoint mGeoPoint;
	private Projection mProjection;
	private Point point;
	private OnTapListenner listenner;
	private Drawable marker;
	private User me;
	
	public GeoPoint getMyLocation(){
		return mGeoPoint;
	}
	
	public MyLocationOverlay(Context context,MapView mapView){
		setMarker(context.getResources().getDrawable(R.drawable.user_online));
     }

	/**
	 * Widens the marker bounds by 10 px on every side, tests the point, then shrinks them back.
	 * getBounds may return the drawable's own Rect, so skipping the restore would grow the marker
	 * on each call. For example, bounds (100,100)-(140,140) are tested as (90,90)-(150,150).
	 */
	private boolean hitTest(Drawable marker, int x, int y) {
		Rect bound = marker.getBounds();
		int constraint = 10;
		bound.left -= constraint;
		bound.right += constraint;
		bound.bottom += constraint;
		bound.top -= constraint;
		boolean result = bound.contains(x, y);
		bound.left += constraint;
		bound.right -= constraint;
		bound.bottom -= constraint;
		bound.top += constraint;
		return result;
	}
	 
	/**
	 * The listener receives the map position that was tapped.
	 */
	public interface OnTapListenner {
		public void onTap(GeoPoint geoPoint);
	}

	public OnTapListenner getOnTapListenner() {
		return listenner;
	}

	public void setOnTapListenner(OnTapListenner onTapListenner) {
		this.listenner = onTapListenner;
	}

	public User getMe() {
		return me;
	}

	public void setMe(User me) {
		this.me = me;
	}

	public Drawable getMarker() {
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
