/*
 * An itemized overlay of user markers held in mOverlays, with one shared popup view found inside
 * the MapView. Tapping an item moves the popup to that item's point, fills in the user's address
 * and relative location time, and shows it. A tap routed through onTap(GeoPoint, MapView) hides
 * the popup before the base class handles it.
 */
package com.quavivio.app.family.map.bmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.util.TimeUtil;

import java.util.ArrayList;

public class UserLocationItemizedOverlay extends
		ItemizedOverlay<UserLocationOverlayItem> {

	private View userLocationPopView;
	private TextView userAddressTv;
	private TextView userLocationTimeTv;
	private ArrayList<UserLocationOverlayItem> mOverlays = new ArrayList<UserLocationOverlayItem>();
	private MapView mapView;

	public UserLocationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		this.mapView = mapView;
		// The popup must already be a child of mapView with this id; otherwise findViewById
		// returns null and the next lines throw.
		userLocationPopView = mapView.findViewById(R.id.user_location_pop_view);
		userAddressTv = (TextView) userLocationPopView
				.findViewById(R.id.userAddressTv);
		userLocationTimeTv = (TextView) userLocationPopView
				.findViewById(R.id.userLocationTimeTv);
	}

	/**
	 * createItem and size read items straight from this list by position.
	 */
	public void addOverlay(UserLocationOverlayItem overlay) {
		mOverlays.add(overlay);
	}

	@Override
	protected UserLocationOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int indexs) {
		UserLocationOverlayItem uloi = getItem(indexs);
		User user = uloi.getUser();
		// The tag records the tapped item's index, so other code can tell which item the popup
		// belongs to.
		userLocationPopView.setTag(indexs);
		// Moves the existing popup to the item's point, anchored at its bottom centre, instead of
		// adding another view.
		mapView.updateViewLayout(userLocationPopView,
				new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, uloi.getPoint(),
						MapView.LayoutParams.BOTTOM_CENTER));
		// Address and time are left empty when the user has none.
		if (user.address != null) {
			userAddressTv.setText(user.address);
		} else {
			userAddressTv.setText("");
		}
		if (user.location_time > 0) {
			userLocationTimeTv.setText(TimeUtil
					.getRelativeTime2(user.location_time));
		} else {
			userLocationTimeTv.setText("");
		}
		userLocationPopView.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Hides the popup first; if the base class then resolves the tap to an item and calls
	 * onTap(int), the popup appears again at that item.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		userLocationPopView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}

}
