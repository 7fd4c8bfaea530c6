// Stand-in for the Baidu map SDK's GeoPoint: a mutable point in microdegrees (bd09ll, the map's own datum).
package com.baidu.platform.comapi.basestruct;

public class GeoPoint {
	private int mLatE6;
	private int mLngE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatE6 = latitudeE6;
		mLngE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLngE6;
	}

	public void setLatitudeE6(int latitudeE6) {
		mLatE6 = latitudeE6;
	}

	public void setLongitudeE6(int longitudeE6) {
		mLngE6 = longitudeE6;
	}

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + mLatE6 + ", Longitude: " + mLngE6;
	}
}
