/*
 * Map overlay item that keeps a reference to its PoiInfo next to the point, title and snippet it
 * passes to OverlayItem.
 */
package com.quavivio.app.family.map.bmap;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PoiOverlayItem extends OverlayItem {
    private PoiInfo poi;

    public PoiOverlayItem(PoiInfo poi, GeoPoint pt, String title, String snippet) {
        super(pt, title, snippet);
        setPoi(poi);
    }

    public PoiInfo getPoi() {
        return poi;
    }

    public void setPoi(PoiInfo poi) {
        this.poi = poi;
    }

    /**
     * Moves the marker by writing into the inherited mPoint in place; gp itself is not stored, so
     * later changes to gp do not move the item.
     */
    public void locate(GeoPoint gp) {
        mPoint.setLatitudeE6(gp.getLatitudeE6());
        mPoint.setLongitudeE6(gp.getLongitudeE6());
    }
}
