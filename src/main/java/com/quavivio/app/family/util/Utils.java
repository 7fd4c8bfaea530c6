/*
 * Converts results from the Baidu location library into Android types: a timestamp text into epoch
 * milliseconds, and a BDLocation fix into an android.location.Location.
 */
package com.quavivio.app.family.util;

import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;

import java.text.SimpleDateFormat;

public class Utils {

	/**
	 * "yyyy-MM-dd HH:mm:ss" in milliseconds, or 0 when the text is missing or does not parse.
	 */
	public static long convertDate2MillSecond(String date) {
		if (date == null) {
			return 0;
		}
		try {
			// A new formatter is made on every call, so no formatter is ever shared between
			// callers. Parsing uses the device's default time zone, so the same text gives
			// different milliseconds in different zones.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A Location as the service builds one from a fix: the provider from the fix type (GPS, else
	 * network), speed, accuracy from the radius, bearing, position and time.
	 */
	public static Location convertFromBDLoc(BDLocation bdLoc) {
		Location loc = new Location(bdLoc.getLocType() == BDLocation.TypeGpsLocation ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER);
		loc.setSpeed(bdLoc.getSpeed());
		loc.setAccuracy(bdLoc.getRadius());
		loc.setBearing(bdLoc.getDerect());
		loc.setLatitude(bdLoc.getLatitude());
		loc.setLongitude(bdLoc.getLongitude());
		// A null or unparseable fix time becomes 0 here, so the returned Location then carries
		// time 0.
		loc.setTime(convertDate2MillSecond(bdLoc.getTime()));
		return loc;
	}
}
