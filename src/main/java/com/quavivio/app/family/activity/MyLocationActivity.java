/*
 * Shows a map centred on the last known location held in FamilyApp.currentLocation, with a
 * MyLocationOverlay added to the map's overlay list. Everything is set up once in onCreate.
 */
package com.quavivio.app.family.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.ExMapActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.map.bmap.MyLocationOverlay;

import java.util.List;

public class MyLocationActivity extends ExMapActivity {
	private MapView mMapView;
	private MapController mMapController;
	private List<Overlay> mOverlays;
	
	private MyLocationOverlay myLocationOverlay;
	
	private double longitude;
	private double latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_location);	
		addBtnEvent();
	}
	
	private void addBtnEvent() {
		
		// Without a location fix, both coordinates fall back to 0, so the map centres on latitude
		// 0, longitude 0.
		longitude = FamilyApp.currentLocation == null ? 0 : FamilyApp.currentLocation.getLongitude();
		latitude = FamilyApp.currentLocation != null ? FamilyApp.currentLocation.getLatitude() : 0;
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mOverlays = mMapView.getOverlays();
		myLocationOverlay = new MyLocationOverlay(this, mMapView);
		mOverlays.add(myLocationOverlay);
		mMapController = mMapView.getController();
		
		// Zoom is one step below the map's maximum; for example, a maximum of 19 gives 18.
		mMapController.setZoom(mMapView.getMaxZoomLevel()-1);	
		// GeoPoint takes integer microdegrees, so 22.543 becomes 22543000. The fix is already in
		// Baidu coordinates.
		GeoPoint geoPoint = new GeoPoint((int) (latitude * 1e6),
				(int) (longitude * 1e6));
		mMapController.animateTo(geoPoint);
		// setCenter places the point immediately, on top of the animated move started just before.
		mMapController.setCenter(geoPoint);
	}
}
