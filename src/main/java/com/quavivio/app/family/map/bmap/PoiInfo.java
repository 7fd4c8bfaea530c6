/*
 * Serializable copy of a Baidu POI search result that keeps the position as two int fields in E6
 * units (degrees times a million) instead of a GeoPoint.
 */
package com.quavivio.app.family.map.bmap;

import com.baidu.mapapi.search.MKPoiInfo;

import java.io.Serializable;

/**
 * 保存查询到的poi的信息，主要是保存了地理位置信息，包括经度和纬度
 */
public class PoiInfo extends MKPoiInfo implements Serializable {
    public int lat;
    public int lng;

    public PoiInfo(MKPoiInfo poiInfo) {
        init(poiInfo);
    }

    public PoiInfo() {
    }

    /**
     * Copies the text fields and flattens poiInfo.pt; a null pt throws NullPointerException. With
     * the no-argument constructor, lat and lng stay 0 until this runs.
     */
    public void init(MKPoiInfo poiInfo) {
        this.address = poiInfo.address;
        this.city = poiInfo.city;
        this.name = poiInfo.name;
        this.phoneNum = poiInfo.phoneNum;
        this.postCode = poiInfo.postCode;
        this.uid = poiInfo.uid;
        this.lat = poiInfo.pt.getLatitudeE6();
        this.lng = poiInfo.pt.getLongitudeE6();
    }

}
