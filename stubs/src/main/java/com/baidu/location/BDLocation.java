// Stand-in for the Baidu location SDK's BDLocation: one fix from Android's LocationManager, as LocationClient hands it on.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	private final Location fix;
	private final double lat, lng;

	/** lat/lng: the fix's position in the client's coordinate type. */
	BDLocation(Location fix, double lat, double lng) {
		this.fix = new Location(fix);
		this.lat = lat;
		this.lng = lng;
	}

	public int getLocType() {
		return LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lng;
	}

	public float getRadius() {
		return fix.getAccuracy();
	}

	/** km/h, as the Baidu SDK gives it. */
	public float getSpeed() {
		return fix.getSpeed() * 3.6f;
	}

	public int getSatelliteNumber() {
		return fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
	}

	public float getDerect() {
		return fix.getBearing();
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fix.getTime()));
	}

	public String getAddrStr() {
		// Always null here, while the Baidu SDK gives the address when the option asked for one.
		return null;
	}
}
