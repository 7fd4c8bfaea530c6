/*
 * Overlay item for a map point that also holds a User. The point, title and snippet go to the base
 * OverlayItem, and the user can be replaced later through setUser.
 */
package com.quavivio.app.family.map.bmap;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.bean.User;

/**
 * Overlay item that carries the User whose address and location time its popup shows.
 */
public class UserLocationOverlayItem extends OverlayItem {
	private User user;

	public UserLocationOverlayItem(GeoPoint pt, String title, String snippet, User user) {
		super(pt, title, snippet);
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
