/*
 * Keeps one User and one GeoPoint as shared state, and the overlay item holds that same GeoPoint
 * object. Member positions are polled through ServiceAdapter by a handler message that reschedules
 * itself, while the own position arrives as 1007 callbacks. Both paths end in moveTo, and
 * timestamp carries the last server time into each follow request.
 */
package com.quavivio.app.family.activity;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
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
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.map.bmap.UserLocationItemizedOverlay;
import com.quavivio.app.family.map.bmap.UserLocationOverlayItem;
import com.quavivio.app.family.parse.FollowJSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.service.ServiceAdapter.ServiceAdapterCallback;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows one user's position on a Baidu map and follows it: a member's position is asked every 10 s
 * while the screen is in the foreground, the own one comes with each new fix. The marker moves and
 * a line is drawn through the positions. For the signed-in user it also looks up the street
 * address and stores it.
 */
public class FollowMeActivity extends ExMapActivity implements
		View.OnClickListener, ServiceAdapterCallback {
	/**
	 * The delay in milliseconds between follow requests. The handler posts the next message this
	 * long after each request, so requests are spaced at least this far apart.
	 */
	private static final int FOLLOW_INTERVAL = 10000;
	private static final int MSG_FOLLOW = 0;
	private ServiceAdapter mServiceAdapter;
	private Handler mHandler;
	private PathGraphicOverLay pathOverlay;
	/**
	 * Gains one point for each position and is never trimmed while the screen lives. The whole
	 * list is handed to the path overlay on every move.
	 */
	private ArrayList<GeoPoint> pathPoints = new ArrayList<GeoPoint>();
	// 轨迹查询的起始时间,取自上次返回的服务器时间
	private long timestamp = 0;
	private MKSearch mSearch = new MKSearch();
	private MapView mMapView;
	private MapController mMapController;
	private View userLocationPopView;
	private Button backBtn;
	private TextView titleTv;
	private List<Overlay> mOverlays;
	private User user;
	private boolean isMe;
	private GeoPoint userGeoPoint;
	private Drawable userMarker;
	private UserLocationItemizedOverlay userLocationItemizedOverlay;
	private UserLocationOverlayItem userLocationOverlayItem;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_location);
		user = (User) getIntent().getSerializableExtra(
				"com.quavivio.app.family.USER_LOCATION");
		// The user extra is dereferenced without a check, so it must be present. It counts as "me"
		// only when the ids match.
		isMe = (FamilyApp.me != null) && (FamilyApp.me.id.equals(user.id));
		if (isMe) {
			userMarker = getResources()
					.getDrawable(R.drawable.user_online);
			// Map points are integer microdegrees, so 39.9° becomes 39900000; the cast truncates.
			// A missing location gives the point 0, 0.
			userGeoPoint = new GeoPoint(
					(int) ((FamilyApp.currentLocation == null ? 0.0 : FamilyApp.currentLocation.getLatitude()) * 1E6),
					(int) ((FamilyApp.currentLocation == null ? 0.0 : FamilyApp.currentLocation.getLongitude()) * 1E6));
		} else {
			userMarker = getResources().getDrawable(
					R.drawable.people_marker);
			// 转换坐标: a member's position is WGS-84; the own fix is already in Baidu coordinates.
			userGeoPoint = LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int) (user.lat * 1E6),
					(int) (user.lng * 1E6)));
		}
		// This must run after the WGS-84 to Baidu conversion, because it centres the map and
		// places the marker at userGeoPoint.
		addBtnEvent();

		// 定时查询家人位置
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each tick sends a request and then schedules the next one, so polling goes on
				// until onPause removes the pending message. The reply comes back later through
				// callback.
				mServiceAdapter.follow(user.id, "", timestamp);
				sendEmptyMessageDelayed(MSG_FOLLOW, FOLLOW_INTERVAL);
			}
		};
		mServiceAdapter = new ServiceAdapter(this, this);
		// serviceReady runs once the bind completes and sends the first member request at once,
		// before the first 10 s tick.
		mServiceAdapter.doBindService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The own position comes with the new fixes (1007), so only a member's is asked.
		if (!isMe) {
			mHandler.sendEmptyMessageDelayed(MSG_FOLLOW, FOLLOW_INTERVAL);
		}
	}

	@Override
	protected void onPause() {
		// Removing the pending message ends the chain, because a tick only reschedules itself when
		// it runs.
		mHandler.removeMessages(MSG_FOLLOW);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mServiceAdapter.doUnbindService();
		super.onDestroy();
	}

	@Override
	public void serviceReady() {
		// The own user is never polled, so its first move waits for the next 1007 fix.
		if (!isMe) {
			mServiceAdapter.follow(user.id, "", timestamp);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// requestType is tested first in each branch. A 1005 reply with a null obj, or a 1007 fix
		// on a member's screen, is ignored.
		if (result.requestType == 1005 && result.obj != null) { // 家人的位置
			FollowJSONResponse resp = (FollowJSONResponse) result.obj;
			// Only a successful reply that carries a point moves anything; otherwise the marker
			// stays where it was.
			if (resp.success && resp.point != null) {
				timestamp = resp.point.server_time;
				// 转换坐标: a member's position is WGS-84.
				moveTo(LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int) (resp.point.getLat() * 1E6),
						(int) (resp.point.getLng() * 1E6))), resp.point.user.location_time);
			}
		} else if (result.requestType == 1007 && isMe) { // 本机新的定位结果, already in Baidu coordinates
			// For 1007 the object is the Android Location itself. Its coordinates are scaled by
			// 1e6 as in onCreate, and its fix time becomes the user's location time.
			Location location = (Location) result.obj;
			moveTo(new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6)), location.getTime());
		}
	}

	/** Moves the marker (its point is userGeoPoint itself) and the popup there, and extends the line. */
	private void moveTo(GeoPoint point, long location_time) {
		// The location time is taken from the reply or the fix, so it stays with the newest point.
		user.location_time = location_time;
		// Only the coordinates are copied. The overlay item keeps its reference to userGeoPoint,
		// so assigning a new object here would leave the marker behind.
		userGeoPoint.setLatitudeE6(point.getLatitudeE6());
		userGeoPoint.setLongitudeE6(point.getLongitudeE6());
		// The path keeps point itself, not userGeoPoint, so later in-place moves of the marker do
		// not shift vertices already stored.
		pathPoints.add(point);
		pathOverlay.setLines(pathPoints);
		userLocationItemizedOverlay.onTap(userGeoPoint, mMapView);
		mMapView.refresh();
	}

	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		titleTv = (TextView) findViewById(R.id.titleTv);
		String userName = user.userName;
		String userId = user.id;
		// The title falls back to the id when the name is null or empty. If both are empty, the
		// layout's title stays.
		if (userName != null && !userName.equals("")) {
			titleTv.setText(user.userName);
		} else if (userId != null && !userId.equals("")) {
			titleTv.setText(userId);
		}

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		// The zoom is one level below the map's maximum.
		mMapController.setZoom(mMapView.getMaxZoomLevel()-1);
		mMapController.animateTo(userGeoPoint);
		mOverlays = mMapView.getOverlays();
		// The line starts at the position shown when the screen opens, under the marker.
		pathOverlay = new PathGraphicOverLay(mMapView);
		// A copy is stored rather than userGeoPoint, because userGeoPoint is later moved in place
		// and would drag the first vertex along with it.
		pathPoints.add(new GeoPoint(userGeoPoint.getLatitudeE6(), userGeoPoint.getLongitudeE6()));
		mOverlays.add(pathOverlay);
		userLocationPopView = LayoutInflater.from(this).inflate(
				R.layout.user_location_pop_view, null);
		userLocationPopView
				.setId(R.id.user_location_pop_view);
		// The popup is attached with a null geo point, so this call by itself does not anchor it
		// to any map position.
		mMapView.addView(userLocationPopView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		userLocationItemizedOverlay = new UserLocationItemizedOverlay(
				userMarker, mMapView);
		// The title and snippet are empty strings. The User passed here is the same object whose
		// address and time the geocode listener changes later.
		userLocationOverlayItem = new UserLocationOverlayItem(userGeoPoint,
				"", "", user);
		userLocationItemizedOverlay.addOverlay(userLocationOverlayItem);
		mOverlays.add(userLocationItemizedOverlay);
		// This calls the overlay's tap handler at the marker, as a tap there would, with no user
		// input.
		userLocationItemizedOverlay.onTap(userGeoPoint, mMapView);
		mMapView.invalidate();
		// Only the signed-in user's address is looked up.
		if (isMe) {
			initSearch();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Clicks on any other view are ignored.
		if (id == backBtn.getId()) {
			finish();
		}
	}

	private void initSearch() {
		// This replaces the MKSearch created by the field initializer with a fresh instance.
		mSearch = new MKSearch();
		// The search is initialised with the application's map manager, which FamilyApp created at
		// startup. Results come back to the listener below, and only the address callback does
		// anything.
		mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener() {

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult res, int type,
					int error) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Only a successful lookup updates anything. The time stored is when the address
				// arrived, not when the position was taken.
				if (error == 0 && res != null) {
					String address = res.strAddr;
					long location_time = new Date().getTime();
					// Both FamilyApp.me and this screen's user get the address, because the code
					// handles them as two objects with equal ids.
					FamilyApp.me.address = address;
					FamilyApp.me.location_time = location_time;
					user.address = address;
					user.location_time = location_time;
					userLocationOverlayItem.setUser(user);
					// Tapping again makes the overlay handle the point once more, now with the
					// updated user and its new address.
					userLocationItemizedOverlay.onTap(userGeoPoint, mMapView);
					// The new address and time on FamilyApp.me are saved, so they outlast this
					// screen.
					CommonUtil.saveLastLoginedUser(FamilyApp.me,
							FollowMeActivity.this);
				}
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {

			}
		});
		// No lookup is made without a current location. The own fix is in Baidu coordinates, like the
		// marker.
		if (FamilyApp.currentLocation != null) {
			// 根据经纬度上反地址反取
			mSearch.reverseGeocode(new GeoPoint(
					(int) (FamilyApp.currentLocation.getLatitude() * 1E6),
					(int) (FamilyApp.currentLocation.getLongitude() * 1E6)));

		}
	}
}
