/*
 * Shows a received SOS on a map: the sender's position as an overlay, how long ago it was sent,
 * how far away it is from the device, and its street address. The Sos comes from the launching
 * intent and the device position from FamilyApp.currentLocation; both are dereferenced in
 * onCreate, so both must be set. The address is read from a shared cache keyed by truncated
 * coordinates, or else fetched by a reverse-geocode search whose listener fills both the cache and
 * the label. The buttons either close the screen or start a phone call, and lifecycle events are
 * forwarded to the MapView.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.ExMapActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Sos;
import com.quavivio.app.family.map.bmap.SOSLocationOverlay;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.util.TimeUtil;

public class SendSOSActivity extends ExMapActivity implements View.OnClickListener{
	private Button backBtn;
	private MapView mMapView;
	private MKSearch mSearch = null;
	private SOSLocationOverlay overlay; 
	private Sos sos;
	private TextView addressView;
	private Button callBtn;
	private Button iKnowBtn;
	private TextView nameView;
	private TextView dateView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_sos);
		
		mMapView = (MapView)findViewById(R.id.bmapView);
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		callBtn = (Button)findViewById(R.id.callBtn);
		callBtn.setOnClickListener(this);
		callBtn.setTextColor(Color.WHITE);

		iKnowBtn = (Button)findViewById(R.id.iKnowBtn);
		iKnowBtn.setOnClickListener(this);
		iKnowBtn.setTextColor(Color.RED);
		
		// Must come before reverseGeocode below, since mSearch stays null until initSearch runs.
		initSearch();
		
		sos = (Sos)getIntent().getSerializableExtra("SOS");
		overlay = new SOSLocationOverlay(this, mMapView, sos, false);
		
		addressView = (TextView)findViewById(R.id.userAddressTv);
		nameView = (TextView)findViewById(R.id.nameTv);
		dateView = (TextView)findViewById(R.id.userLocationTimeTv);
		
		// Degrees are scaled to integer micro-degrees and the cast truncates, so 39.9151234
		// becomes 39915123.
		GeoPoint from = new GeoPoint((int)(sos.lat*1E6), (int)(sos.lng * 1E6));
		GeoPoint to = new GeoPoint((int)(FamilyApp.currentLocation.getLatitude() * 1E6), (int)(FamilyApp.currentLocation.getLongitude() * 1E6));
		
		float distance = (float)LatLonUtil.getDistance(from, to);
		String text;
		// Above 1000 metres the distance is shown in kilometres, so 2345.6 m prints as 2.35; at
		// 1000 m or less it is shown in metres with two decimals.
		if(distance>1000){
			text = String.format("%1$s - 距离%2$.2f公里", TimeUtil.getRelativeTime(sos.sysTime), distance/1000);
		}else{
			text = String.format("%1$s - 距离%2$.2f米", TimeUtil.getRelativeTime(sos.sysTime), distance);
		}
		dateView.setText(text);
		
		// address cache key: the E6 coordinates, each cut down by two digits
		String key = from.getLatitudeE6()/100 + "," + from.getLongitudeE6()/100;
		// Example: a latitude E6 of 39915123 becomes 399151 after integer division, so nearby
		// points share one cache entry; onGetAddrResult builds its key the same way.
		String address = FamilyApp.addressCache.get(key);
		if(CommonUtil.isEmptyString(address)){
			addressView.setText("正在解析地址...");
			// The result arrives asynchronously in onGetAddrResult, which replaces this
			// placeholder text.
			mSearch.reverseGeocode(from);
		}else{
			addressView.setText(address);
		}
		
		mMapView.getOverlays().add(overlay);
		
		mMapView.getController().setZoom(17);
		mMapView.refresh();
		
		// The map is animated to a point 0.001 degrees north of the SOS, so the marker sits below
		// the centre of the view; the move is posted to run 400 ms later on the main thread.
		final GeoPoint magic = LatLonUtil.fromLatLngToGeoPoint(sos.lat+0.001, sos.lng);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){

			@Override
            public void run() {
	            mMapView.getController().animateTo(magic);
            }}	
        ,400);
	}

	/**
	 * Creates mSearch on the app's shared map manager; only the address callback does any work,
	 * and every other result type is ignored.
	 */
	private void initSearch() {
		mSearch = new MKSearch();
		mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener(){
			@Override
            public void onGetAddrResult(MKAddrInfo res, int error) {
				// An error of 0 with a result counts as success; on failure the placeholder text
				// stays.
				if (error == 0 && res != null) {
					// Uses the same truncated E6 key as onCreate, so later views of a nearby SOS
					// find this address in the cache.
					String key = res.geoPt.getLatitudeE6()/100 + "," + res.geoPt.getLongitudeE6()/100;
					FamilyApp.addressCache.put(key, res.strAddr);
					
					addressView.setText(res.strAddr);
				}
            }

			@Override
            public void onGetBusDetailResult(MKBusLineResult result, int error) {
                
            }

			@Override
            public void onGetSuggestionResult(MKSuggestionResult result, int error) {
                
            }

			@Override
            public void onGetPoiDetailSearchResult(int type, int error) {
                
            }

			@Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res,
                            int error) {
                    
            }

            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
                    
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res,
                            int error) {
                    
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res,
                            int error) {
                    
            }
			
			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.backBtn:
			// Both the back and acknowledge buttons just close the screen.
			case R.id.iKnowBtn:
				finish();
				break;
			case R.id.callBtn:
				// ACTION_CALL starts the call directly, without the dialer's confirmation step,
				// and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:110"));
				startActivity(intent);
				break;
		} 
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Map rendering is paused and resumed together with the activity.
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is destroyed after super.onDestroy, and no map calls follow it.
        mMapView.destroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	mMapView.onRestoreInstanceState(savedInstanceState);
    }

}
