// Stand-in for the Baidu location SDK's LocationClient: a device that takes its fixes from Android's LocationManager
// (GPS and network providers) and hands each on as a BDLocation to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String TAG = "LocationClient";
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private BDLocation last;
	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			// Any coordinate type but bd09ll passes raw WGS-84 on here, so gcj02, the Baidu SDK's
			// default, gets no offset as it would in the SDK.
			double[] p = "bd09ll".equals(option.coorType) ? toBd09(fix.getLatitude(), fix.getLongitude())
					: new double[] { fix.getLatitude(), fix.getLongitude() };
			last = new BDLocation(fix, p[0], p[1]);
			deliver(last);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener l) {
		listeners.add(l);
	}

	public void unRegisterLocationListener(BDLocationListener l) {
		listeners.remove(l);
	}

	public void setLocOption(LocationClientOption o) {
		option = o;
	}

	public void start() {
		if (started)
			return;
		started = true;
		if (option.openGps)
			request(LocationManager.GPS_PROVIDER);
		request(LocationManager.NETWORK_PROVIDER);
	}

	private void request(String provider) {
		try {
			manager.requestLocationUpdates(provider, option.scanSpan, 0, fixListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.d(TAG, "no " + provider + " updates: " + e);
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(fixListener);
	}

	public boolean isStarted() {
		return started;
	}

	/** Returns 0 and hands the last fix on again when started, else 1 (not started). */
	public int requestLocation() {
		// Only 0 or 1 come back here, never the Baidu SDK's 2 (no listener) or 6 (asked too
		// often).
		if (!started)
			return 1;
		if (last != null)
			deliver(last);
		return 0;
	}

	private void deliver(BDLocation l) {
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
			listener.onReceiveLocation(l);
	}

	/** WGS-84 to GCJ-02 (offset applied inside China only), then GCJ-02 to BD-09. */
	static double[] toBd09(double lat, double lng) {
		if (lng > 72.004 && lng < 137.8347 && lat > 0.8293 && lat < 55.8271) {
			double a = 6378245.0, ee = 0.00669342162296594323, x = lng - 105.0, y = lat - 35.0;
			double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
					+ wave(x, y * Math.PI, 160.0, 320.0);
			double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
					+ wave(x, x * Math.PI, 150.0, 300.0);
			double rad = lat / 180.0 * Math.PI, s = Math.sin(rad), m = 1 - ee * s * s, sq = Math.sqrt(m);
			lat += dLat * 180.0 / ((a * (1 - ee)) / (m * sq) * Math.PI);
			lng += dLng * 180.0 / (a / sq * Math.cos(rad) * Math.PI);
		}
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double t = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
		return new double[] { z * Math.sin(t) + 0.006, z * Math.cos(t) + 0.0065 };
	}

	/** The sine terms shared by the GCJ-02 latitude and longitude offsets; u is y*pi or x*pi. */
	private static double wave(double x, double u, double c1, double c2) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(u) + 40.0 * Math.sin(u / 3.0)) * 2.0 / 3.0
				+ (c1 * Math.sin(u / 12.0) + c2 * Math.sin(u / 30.0)) * 2.0 / 3.0;
	}
}
