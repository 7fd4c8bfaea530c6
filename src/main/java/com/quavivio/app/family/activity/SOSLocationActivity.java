/*
 * Shows one alarm, passed as the serializable SOS extra, on a Baidu map with its text, time,
 * distance and street address, and offers to call the sender or close the screen. initViews builds
 * the whole screen from sos. It runs from onCreate, and again from onNewIntent for a new alarm
 * after removeOverlay clears the old markers. The address comes from FamilyApp.addressCache or,
 * when it is missing, from an asynchronous reverse geocode whose listener fills the cache and the
 * text view. The activity forwards its lifecycle calls to the map view.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

public class SOSLocationActivity extends ExMapActivity implements View.OnClickListener {
	
	private MapView mMapView;
	private TextView nameView, dateView, addressView, titleTv;
	
	private Button backBtn, callBtn, iKnowBtn;
	
	/**
	 * Must be set before initViews runs; initViews reads sos.user with no null check, so the alarm
	 * must carry a user.
	 */
	private Sos sos;
	/**
	 * Map center captured in onPause and restored in onRestart.
	 */
	private GeoPoint center;
	private int zoomLevel;
	/**
	 * Defaults to true when the intent has no VIBRATE extra; the alarm list passes false.
	 */
	private boolean isVibrate;
	private SOSLocationOverlay overlay;
	
	private MKSearch mSearch = null; // 搜索模块
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sos_location);
		
		isVibrate = getIntent().getBooleanExtra("VIBRATE", true);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		callBtn = (Button) findViewById(R.id.callBtn);
		callBtn.setOnClickListener(this);
		callBtn.setTextColor(Color.WHITE);
		
		iKnowBtn = (Button) findViewById(R.id.iKnowBtn);
		iKnowBtn.setOnClickListener(this);
		iKnowBtn.setTextColor(Color.RED);
		
		titleTv = (TextView) findViewById(R.id.titleTv);
		
		// The search must exist before initViews, which may call reverseGeocode on it.
		initSearch();

		addressView = (TextView) findViewById(R.id.userAddressTv);
		nameView = (TextView) findViewById(R.id.nameTv);
		dateView = (TextView) findViewById(R.id.userLocationTimeTv);
		
		sos = (Sos) getIntent().getSerializableExtra("SOS");
		
		initViews();
	}
	
	private void initViews(){
		if (isVibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates once for 2000 ms, only when isVibrate is set.
			vibrator.vibrate(2000);
		}
		
		overlay = new SOSLocationOverlay(this, mMapView, sos, true);
		nameView.setText(sos.content);
		
		// The button is hidden when the sender has no phone number, so onClick can only dial a
		// non-empty number.
		if(CommonUtil.isEmptyString(sos.user.qun_phone_num)){
			callBtn.setVisibility(View.GONE);
		}
		// The label prefers qun_remark and falls back to userName, the same order the alarm list
		// uses for names.
		if (!CommonUtil.isEmptyString(sos.user.qun_remark)) {
			callBtn.setText("打电话给" + sos.user.qun_remark);
		} else {
			callBtn.setText("打电话给" + sos.user.userName);
		}
		
		// GeoPoint takes integer microdegrees, e.g. 22.543096 becomes 22543096. The alarm
		// coordinates are converted from WGS84 to Baidu coordinates for the distance, the cache key
		// and the reverse geocode.
		GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int) (sos.lat * 1E6), (int) (sos.lng * 1E6)));
		if (FamilyApp.currentLocation != null) {
			GeoPoint point2 = new GeoPoint((int) (FamilyApp.currentLocation
					.getLatitude() * 1E6), (int) (FamilyApp.currentLocation
					.getLongitude() * 1E6));
			// Over 1000 m the distance is shown in kilometers with two decimals, e.g. 2345 m gives
			// 2.35; otherwise it is shown in meters. Without a current location the date line
			// keeps its previous text.
			float distance = (float) LatLonUtil.getDistance(gp, point2);
			String text = null;
			if (distance > 1000) {
				text = String.format("%1$s - 距离%2$.2f公里",
						TimeUtil.getRelativeTime(sos.sysTime), distance / 1000);
			} else {
				text = String.format("%1$s - 距离%2$.2f米",
						TimeUtil.getRelativeTime(sos.sysTime), distance);
			}
			dateView.setText(text);
		}
		
		// Cache key: the E6 lat and lng, each cut down by two digits. For example, 22543096 and
		// 113948123 give "225430,1139481". It must match the key built in onGetAddrResult.
		String key = gp.getLatitudeE6() / 100 + "," + gp.getLongitudeE6() / 100;
		String add = FamilyApp.addressCache.get(key);
		if (CommonUtil.isEmptyString(add)) {
			addressView.setText("正在解析地址...");
			// The reply arrives later in onGetAddrResult, which writes the text view.
			mSearch.reverseGeocode(gp);
		} else {
			addressView.setText(add);
		}
		
		mMapView.getOverlays().add(overlay);
		mMapView.getController().setZoom(17);
		
		// The animation target is 0.001 degrees of latitude north of the alarm, not the alarm
		// point itself, and is applied 600 ms later rather than at once.
		final GeoPoint magic = LatLonUtil.fromWgs84ToBaidu(sos.lat + 0.001, sos.lng);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mMapView.getController().animateTo(magic);
			}
		}, 600);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Screen is redrawn only when the new intent carries an alarm, with that intent's vibrate
		// flag; old markers are removed first so they don't pile up. Without one the shown alarm
		// stays.
		Sos newSos = (Sos) intent.getSerializableExtra("SOS");
		if (newSos != null) {
			sos = newSos;
			isVibrate = intent.getBooleanExtra("VIBRATE", true);
			removeOverlay();
			initViews();
		}
	}

	private void removeOverlay() {
		if (overlay != null) {
			mMapView.getOverlays().remove(overlay);
		}
		// Besides the overlay, child views tagged sosLocator are removed, so a new alarm starts
		// without the old marker views.
		for (int i = 0; i < mMapView.getChildCount(); i++) {
			View v = mMapView.getChildAt(i);
			if ("sosLocator".equals(v.getTag())) {
				mMapView.removeView(v);
			}
		}
	}
	
	private void initSearch() {
		mSearch = new MKSearch();
		mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A failed or empty result leaves the placeholder text and adds nothing to the
				// cache.
				if (error == 0 && res != null) {
					// The key is built from the point the search returns, not the requested point.
					String key = res.geoPt.getLatitudeE6() / 100 + "," + res.geoPt.getLongitudeE6() / 100;
					FamilyApp.addressCache.put(key, res.strAddr);
					addressView.setText(res.strAddr);
				}
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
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
			public void onGetBusDetailResult(MKBusLineResult result,int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0,int arg1) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,int arg2) {
			}
		});
	}
	
	@Override
	protected void onPause() {
		// Captured before the map view pauses.
		center = mMapView.getMapCenter();
		
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		mMapView.destroy();// super方法之前
		super.onDestroy();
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
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Restores the saved center and resets the zoom to 17, so any zoom the user set is not
		// kept.
		mMapView.getController().setCenter(center);
		mMapView.getController().setZoom(17);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
		// Back and the acknowledge button both just close the screen.
		case R.id.iKnowBtn:
			finish();
			break;
		case R.id.callBtn: {
			// ACTION_CALL starts the call directly, which needs the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sos.user.qun_phone_num));
            startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
}
