/*
 * Overlay item that keeps the Fence it was built from, so tap handlers can get the fence back from
 * an item index.
 */
package com.quavivio.app.family.map.bmap;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.bean.Fence;

public class FenceOverlayItem extends OverlayItem {
	private Fence fence;

	public FenceOverlayItem(Fence f, GeoPoint pt, String title, String snippet) {
		super(pt, title, snippet);
		setFence(f);
	}

	public Fence getFence() {
		return fence;
	}

	public void setFence(Fence fence) {
		this.fence = fence;
	}
	
}
