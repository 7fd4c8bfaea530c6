/*
 * Shows one alarm record, passed as a serialized Sos extra, as a marker on a map. It also shows
 * the sender text, a title picked by alarm type, the relative time and distance from the phone's
 * last known position, and a street address. The record's coordinates are converted from WGS84
 * into the map's own system before any use. The address comes from a shared cache keyed by rounded
 * coordinates, or on a miss from an asynchronous reverse geocode whose callback fills both the
 * cache and the label. A new intent carrying another record replaces the marker in place.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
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

public class CheckInActivity extends ExMapActivity implements View.OnClickListener{
	/**
	 * Whether showing a record vibrates the phone; read from the "VIBRATE" extra and true when the
	 * extra is absent.
	 */
	private boolean isVibrate = true;
	private MapView mMapView = null;
	private SOSLocationOverlay overlay;
	private Sos sos ;
	private Button backBtn ;
	private Button iKnowBtn ;
	private TextView addressView;
	private TextView dateView;
	private TextView nameView;
	private TextView titleTv;
	private MKSearch mSearch = null;
	/**
	 * Map center captured in onPause and reapplied in onRestart, so coming back to the screen
	 * keeps the user's panning.
	 */
	private GeoPoint center;
	private int zoomLevel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_checkin_location);
		mMapView = (MapView) findViewById(R.id.bmapView);
		isVibrate = getIntent().getBooleanExtra("VIBRATE", true);
		titleTv = (TextView) findViewById(R.id.titleTv);
		backBtn  = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		iKnowBtn  = (Button) findViewById(R.id.iKnowBtn);
		iKnowBtn.setOnClickListener(this);
		iKnowBtn.setTextColor(Color.WHITE);
		initSearch();
		sos = (Sos) getIntent().getSerializableExtra("SOS");
		addressView = (TextView) findViewById(R.id.userAddressTv);
		dateView = (TextView) findViewById(R.id.userLocationTimeTv);
		nameView = (TextView) findViewById(R.id.nameTv);
		// Runs last because it writes to every view looked up above and may start a reverse
		// geocode on mSearch, which initSearch must already have created.
		initViews();
	}
	@Override
	protected void onDestroy(){
		mMapView.destroy();
		super.onDestroy();
	}
	/**
	 * The search object is used only for reverse geocoding; every other result callback is left
	 * empty.
	 */
	private void initSearch(){
		mSearch = new MKSearch();
		mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener(){

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A nonzero error code or a missing result caches nothing and leaves the
				// placeholder address text on screen.
				if (error == 0 && res != null) {
					// Must stay identical to the key built in initViews, or resolved addresses are
					// never found in the cache. Integer division drops the last two digits of each
					// E6 value: 22543210 and 113934560 give key "225432,1139345".
					String key = res.geoPt.getLatitudeE6() / 100 + "," + res.geoPt.getLongitudeE6() / 100;
					FamilyApp.addressCache.put(key, res.strAddr);
					addressView.setText(res.strAddr);
				}
			}
			@Override
			public void onGetPoiResult(MKPoiResult res, int arg1, int arg2) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
			}});
	}
	private void initViews(){
		if(isVibrate){
			Vibrator myVibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE); 
			myVibrator.vibrate(2000);
		}
		// A fresh overlay is built for each record; onNewIntent calls removeOverlay first so the
		// previous marker does not stay on the map.
		overlay = new SOSLocationOverlay(this, mMapView, sos,true);
		
		nameView.setText(sos.content);
		// Types 14, 5 and 6 set their own title and name colour; any other type keeps whatever
		// title and colour the views already hold.
		if(sos.alarm_type==14){
			nameView.setTextColor(0xffafc32e);
			titleTv.setText(R.string.text_checkin);
		}else
		if(sos.alarm_type==5){
				nameView.setTextColor(0xff01a22b);
				titleTv.setText("安全区域报警");
		}else if(sos.alarm_type==6){
			nameView.setTextColor(0xff01a22b);
			titleTv.setText("安全区域报警");
		}
		nameView.setText(sos.content);
		
		// Degrees are scaled to integer microdegrees (22.543210 becomes 22543210), then converted
		// into the map's coordinate system, which both the distance and the cache key below use.
		GeoPoint gp=new GeoPoint ((int)(sos.lat * 1E6),(int)(sos.lng * 1E6));
		gp = LatLonUtil.fromWgs84ToBaidu(gp);
		
		// The distance line is written only when the app has a current location; otherwise the
		// date view keeps its previous text.
		if (FamilyApp.currentLocation != null) {
			GeoPoint g = new GeoPoint((int)(FamilyApp.currentLocation.getLatitude()*1E6),(int)(FamilyApp.currentLocation.getLongitude()*1E6));
			float dis = (float) LatLonUtil.getDistance(gp, g);
			String ago = TimeUtil.getRelativeTime(sos.sysTime);
			String text = null;
			// Above 1000 the distance is divided by 1000 and labelled in kilometres, otherwise
			// labelled in metres, two decimals either way: 2350 gives "2.35", 850 gives "850.00".
			if (dis > 1000) {
				text = String.format("%1$s - 距离%2$.2f公里", ago, dis / 1000);
			} else {
				text = String.format("%1$s - 距离%2$.2f米", ago, dis);
			}
			dateView.setText(text);
		}
		
		// On a cache hit the address shows at once and no search is started.
		String key = gp.getLatitudeE6() / 100 + "," + gp.getLongitudeE6() / 100;
		String address = FamilyApp.addressCache.get(key);
		if (CommonUtil.isEmptyString(address)) {
			addressView.setText("正在解析地址...");
			mSearch.reverseGeocode(gp);
		} else {
			addressView.setText(address);
		}
		mMapView.getOverlays().add(overlay);
		mMapView.getController().setZoom(17);
		// The camera target is 0.001 degrees of latitude (about 111 m) north of the record, and
		// the move is posted 600 ms later on the main thread's looper, after the zoom above.
		final GeoPoint magic = LatLonUtil.fromWgs84ToBaidu(sos.lat+0.001,sos.lng);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				mMapView.getController().animateTo(magic);
			}}, 600);
	}
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// An intent without "SOS" leaves the current map unchanged; one with it brings its own
		// vibrate flag.
		sos = (Sos) intent.getSerializableExtra("SOS");
		if(sos!=null){isVibrate = intent.getBooleanExtra("VIBRATE", true); removeOverlay();	initViews();}
	}
	
	/**
	 * Takes off the current marker overlay and any child view of the map tagged "sosLocator".
	 */
	private void removeOverlay(){
		if(overlay!=null)mMapView.getOverlays().remove(overlay);
		for(int i=0;i<mMapView.getChildCount();i++){
			View v =mMapView.getChildAt(i);
			if("sosLocator".equals(v.getTag()))
				mMapView.removeView(v);
		}
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.backBtn:
		case R.id.iKnowBtn:
			finish();
			break;
		}	
	}

	
	  @Override
	    protected void onResume() {
	    	mMapView.onResume();
	    	super.onResume();
	    }
	    
	    @Override
	    protected void onPause() {
	    	mMapView.onPause();
	    	// Read back in onRestart, which only follows onStop and so always comes after a pause
	    	// that set it.
	    	center = mMapView.getMapCenter();
	    	super.onPause();
	    }
	    @Override
	    protected void onRestart(){
	    	super.onRestart();
	    	mMapView.getController().setCenter(center);
	    	mMapView.getController().setZoom(17);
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
