/*
 * Checks LatLonUtil's distance and WGS-84/Baidu conversions, and CommonUtil's fence test that
 * rests on them. Each case uses coordinates whose expected distances are worked out in the
 * comments, so the asserted bounds follow from the numbers.
 */
package com.quavivio.app.family.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.bean.Fence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coordinate and fence rules that uploads, maps and fence alarms rest on. */
@RunWith(RobolectricTestRunner.class)
public class LatLonUtilTest {

	@Test
	public void distanceTakesLongitudeFirst() {
		// 0.01° of latitude is about 1112 m; 0.01° of longitude at 39° N only about 864 m.
		assertEquals(1112, LatLonUtil.getDistance(116.40, 39.90, 116.40, 39.91), 2);
		// The second call changes only the first and third arguments, and the distance shrinks by
		// cos(39.9°) to about 853 m. That shows those two arguments are longitudes.
		assertEquals(1112 * Math.cos(Math.toRadians(39.9)), LatLonUtil.getDistance(116.40, 39.90, 116.41, 39.90), 2);
	}

	@Test
	public void wgs84ToBaiduMovesBeijingByTheKnownOffsetAndBack() {
		// GeoPoint takes microdegrees, latitude first; dividing the E6 differences by 1E6 gives
		// the offsets in degrees.
		GeoPoint wgs = new GeoPoint(39904200, 116407400);
		GeoPoint bd = LatLonUtil.fromWgs84ToBaidu(wgs);
		double dLat = (bd.getLatitudeE6() - wgs.getLatitudeE6()) / 1E6;
		double dLng = (bd.getLongitudeE6() - wgs.getLongitudeE6()) / 1E6;
		assertTrue("lat offset " + dLat, dLat > 0.0060 && dLat < 0.0080);
		assertTrue("lng offset " + dLng, dLng > 0.0110 && dLng < 0.0130);
		// Converting back must land within 5 m of the start, so the two conversions undo each
		// other closely.
		GeoPoint back = LatLonUtil.fromBaiduToWgs84Maybe(bd);
		assertTrue(LatLonUtil.getDistance(wgs, back) < 5);
	}

	@Test
	public void fenceBoundIsTheRadiusAroundTheCentre() {
		Fence fence = new Fence();
		fence.lat = 39.90;
		fence.lng = 116.40;
		fence.radius = 500;
		// The centre is WGS-84, the fix bd09ll: 0.0044° north of the centre in Baidu is about 489 m,
		// 0.0046° about 511 m; the centre taken as given lies about 700 m off.
		GeoPoint c = LatLonUtil.fromWgs84ToBaidu(39.90, 116.40);
		double lat = c.getLatitudeE6() / 1E6, lng = c.getLongitudeE6() / 1E6;
		assertTrue(CommonUtil.isInFenceBound(fence, at(lat + 0.0044, lng)));
		assertFalse(CommonUtil.isInFenceBound(fence, at(lat + 0.0046, lng)));
		// The fence centre taken without conversion is outside the bound, which shows the fence
		// converts its centre before measuring.
		assertFalse(CommonUtil.isInFenceBound(fence, at(39.90, 116.40)));
	}

	/**
	 * Only latitude and longitude are set; the provider name "gps" is the only other field.
	 */
	private static Location at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}
}
