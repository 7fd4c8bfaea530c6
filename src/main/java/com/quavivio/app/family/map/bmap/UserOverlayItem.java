/*
 * Map overlay item for one user that implements ImageWorker.ImageWorkerAttachable, so an image
 * loader can read and replace its marker drawable. The two attachable-drawable methods map onto
 * OverlayItem's marker, and refresh redraws the whole MapView it was built with.
 */
package com.quavivio.app.family.map.bmap;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.util.ImageWorker;

public class UserOverlayItem extends OverlayItem implements
		ImageWorker.ImageWorkerAttachable {
	private User user;
	/**
	 * Used only by refresh.
	 */
	private MapView mMapView;

	public UserOverlayItem(User user, GeoPoint pt, String title,
			String snippet, MapView mapView) {
		super(pt, title, snippet);
		setUser(user);
		mMapView = mapView;

	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public Drawable getAttachableDrawable() {
		return getMarker();
	}

	@Override
	public void setAttachableDrawable(Drawable drawable) {
		setMarker(drawable);

	}

	@Override
	public void refresh() {
		mMapView.refresh();
	}

}
