/*
 * Converts between coordinate systems and measures distances. fromWgs84ToBaidu first shifts the
 * point with wgs84ToGcj, then applies the Baidu perturbation and offset. fromBaiduToWgs84Maybe
 * undoes the Baidu step exactly and inverts the GCJ shift with a single fixed-point step. GeoPoint
 * stores microdegrees as ints, so every result passes through fromLatLngToGeoPoint and loses
 * digits past the sixth decimal.
 */
package com.quavivio.app.family.util;

import android.location.Location;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * WGS-84 to Baidu (BD-09) goes through GCJ-02 with the public formulas (Krasovsky ellipsoid). The
 * way back is an approximation good to a few metres.
 */
public class LatLonUtil {
	/**
	 * A is the ellipsoid's semi-major axis in metres and EE its eccentricity squared. wgs84ToGcj
	 * uses them to turn metre offsets into degrees.
	 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	/**
	 * Mean earth radius in metres, used by the haversine distance.
	 */
	private static final double EARTH_RADIUS = 6371000;

	public static GeoPoint fromWgs84ToBaidu(double lat, double lng) {
		double[] g = wgs84ToGcj(lat, lng);
		// x is the GCJ longitude and y the GCJ latitude, both in degrees.
		double x = g[1], y = g[0];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		// The final offsets are added after the polar perturbation; fromBaiduToWgs84Maybe
		// subtracts them first.
		return fromLatLngToGeoPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	public static GeoPoint fromWgs84ToBaidu(GeoPoint p) {
		return fromWgs84ToBaidu(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
	}

	public static GeoPoint fromBaiduToWgs84Maybe(GeoPoint p) {
		double x = p.getLongitudeE6() / 1E6 - 0.0065, y = p.getLatitudeE6() / 1E6 - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double lat = z * Math.sin(theta), lng = z * Math.cos(theta);
		double[] g = wgs84ToGcj(lat, lng);
		// One fixed-point step. If b is the GCJ point and g is the forward shift applied to b,
		// then the WGS point is roughly b minus (g - b), that is 2b - g. This holds because the
		// shift changes slowly over the short distance between the two points.
		return fromLatLngToGeoPoint(2 * lat - g[0], 2 * lng - g[1]);
	}

	public static GeoPoint fromLatLngToGeoPoint(double lat, double lng) {
		// The int cast truncates toward zero, so 39.9999999 becomes 39999999 microdegrees rather
		// than rounding up.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Great-circle (haversine) distance in metres. Longitude comes first in each pair.
	 */
	public static float getDistance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Math.min keeps asin inside its domain when rounding pushes h just above 1 for nearly
		// opposite points. The float result keeps about seven significant digits.
		return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	public static double getDistance(GeoPoint p1, GeoPoint p2) {
		return getDistance(p1.getLongitudeE6() / 1E6, p1.getLatitudeE6() / 1E6, p2.getLongitudeE6() / 1E6, p2.getLatitudeE6() / 1E6);
	}

	public static boolean isSamePoint(Location l1, Location l2) {
		// Compares doubles exactly, so points a tiny fraction of a metre apart count as different.
		return l1.getLatitude() == l2.getLatitude() && l1.getLongitude() == l2.getLongitude();
	}

	private static double[] wgs84ToGcj(double lat, double lng) {
		// Offsets are computed relative to longitude 105 and latitude 35, with x and y in degrees.
		double x = lng - 105.0, y = lat - 35.0;
		double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Turns the metre offsets into degrees. Latitude uses the meridian radius of curvature;
		// longitude uses the radius of the parallel at this latitude.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}
}
