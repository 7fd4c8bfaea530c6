/*
 * Lets the user edit an existing fence passed in the FENCE extra. A map centred on the fence shows
 * its pin and a shaded circle whose radius comes from the checked radio button. The address field
 * can geocode typed text, and it also shows the address looked up for the map centre. Moving the
 * map far enough starts a new reverse lookup in onMapMoveFinish, and the search listener's result
 * moves the map and fills the address field. Submitting sends the current map centre (converted
 * back from map coordinates), the name and the chosen radius through the bound ServiceAdapter.
 * When the reply succeeds, callback updates the matching entry in FamilyApp.fenceList and returns
 * it to the caller.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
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
import com.baidu.platform.comapi.map.Projection;
import com.quavivio.app.family.ExMapActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.map.bmap.FenceOverlay;
import com.quavivio.app.family.map.bmap.MyLocationOverlay;
import com.quavivio.app.family.parse.FenceJSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;

import java.util.ArrayList;

public class ModifyFenceActivity extends ExMapActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback, MKMapViewListener {

	private static final String TAG = ModifyFenceActivity.class.getSimpleName();
	TextView titelText;
	private Button backBtn, myPlaceBtn, submitBtn, del1Btn, del2Btn;
	EditText fenceName, fenceAddress;
	private MapView mMapView;
	private MyLocationOverlay mMyLocationOverlay;
	private BoundOverlay mBoundOverlay;
	private FenceOverlay mFenceOverlay;
	ServiceAdapter mServiceAdapter;
	private Fence fence;
	private int[] fenceRange;
	private TextView rangeText;
	private RadioGroup group;
	private MKSearch mSearch = null;
	private Point center;
	private BMapManager mBMapMan = null;

	/**
	 * Filled from the map centre and the checked radius on submit, and read again in callback to
	 * update the stored fence, so they hold the values actually sent.
	 */
	double lat = 0, lng = 0;
	int radius = 0;
	/**
	 * Centre last passed to reverseGeocode from onMapMoveFinish; stays null until the first move
	 * finishes.
	 */
	GeoPoint oldCenter = null;

	/**
	 * Draws the fence as two graphics on the same circle geometry: a translucent fill and an
	 * opaque outline. Its constructor writes the outer mMapView field, and setFenceGeoList reads
	 * the outer group, fenceRange and fence, so it can only be drawn after initLayout has set
	 * them.
	 */
	private class BoundOverlay extends GraphicsOverlay {
		private Symbol circleSymbol1, circleSymbol2;

		public BoundOverlay(MapView view) {
			super(view);
			mMapView = view;

			// "circleSymbol1"表示圆的面
			circleSymbol1 = new Symbol();
			// 设置圆的面颜色
			Symbol.Color circleColor1 = circleSymbol1.new Color();
			circleColor1.red = 218;
			circleColor1.green = 230;
			circleColor1.blue = 192;
			circleColor1.alpha = 136;
			circleSymbol1.setSurface(circleColor1, 1, 3);

			// "circleSymbol2"表示圆的边框
			circleSymbol2 = new Symbol();
			// 设置圆的边框颜色
			Symbol.Color circleColor2 = circleSymbol2.new Color();
			circleColor2.red = 126;
			circleColor2.green = 181;
			circleColor2.blue = 74;
			circleColor2.alpha = 255; // 0xff
			circleSymbol2.setSurface(circleColor2, 0, 3);

		}

		public void setFenceGeoList() {
			// Clears the previous graphics first so each redraw leaves just one fill and one
			// outline.
			removeAll();

			// 设置中心点
			GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(fence.lat,
					fence.lng);
			Geometry circleGeometry = new Geometry();

			// The checked button's position among the group's children indexes fence_ranges, so
			// the array order must match the child order. With no button checked (a stored
			// radius none of them shows) the fence's own radius is drawn.
			int checked = group.indexOfChild(findViewById(group.getCheckedRadioButtonId()));
			// Example: with the third child checked, checked is 2 and the circle uses
			// fenceRange[2].
			int range = checked < 0 ? fence.radius : fenceRange[checked];
			// 设置圆中心点坐标和半径
			circleGeometry.setCircle(mGeoPoint, range);
			Graphic circleGraphic = new Graphic(circleGeometry, circleSymbol1);
			Graphic circleGraphic1 = new Graphic(circleGeometry, circleSymbol2);

			setData(circleGraphic);
			setData(circleGraphic1);

			mMapView.refresh();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_fence);
		// The caller must pass a Fence under FENCE; initLayout dereferences it straight away.
		fence = (Fence) getIntent().getSerializableExtra("FENCE");

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		// The map manager must be fetched before initSearch and initLayout, which pass it to
		// MKSearch.init and regMapViewListener.
		mBMapMan = FamilyApp.mApp.getBMapMan();

		// initSearch must run first, because initLayout already calls mSearch.reverseGeocode for
		// the fence's position.
		initSearch();
		initLayout();
	}

	/**
	 * Only these four radii map to a button; any other value returns 0, which matches none of
	 * them, and the fence keeps its radius until one is picked.
	 */
	private int mapRadius2RadioButtonId(int radius) {
		int id = 0;
		switch (radius) {
		case 200:
			id = R.id.radio0;
			break;
		case 500:
			id = R.id.radio1;
			break;
		case 1000:
			id = R.id.radio2;
			break;
		case 2000:
			id = R.id.radio3;
			break;

		default:
			break;
		}

		return id;
	}

	private void initLayout() {
		titelText = (TextView) findViewById(R.id.title);
		titelText.setText("编辑");
		myPlaceBtn = (Button) findViewById(R.id.my_place_button);
		fenceName = (EditText) findViewById(R.id.fenceName);
		// The name is set before the watcher is attached; the watcher touches del1Btn, which is
		// only looked up further down, so this setText never reaches it.
		fenceName.setText(fence.name);
		fenceAddress = (EditText) findViewById(R.id.fenceAddress);
		myPlaceBtn.setOnClickListener(this);

		fenceName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear button only while the field has text; onClick wires that button
				// to empty the field.
				if (fenceName.getText().toString().length() > 0) {
					del1Btn.setVisibility(View.VISIBLE);
				} else {
					del1Btn.setVisibility(View.GONE);
				}
			}
		});

		fenceAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (fenceAddress.getText().toString().length() > 0) {
					del2Btn.setVisibility(View.VISIBLE);
				} else {
					del2Btn.setVisibility(View.GONE);
				}
			}
		});

		fenceAddress.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acting only on ACTION_DOWN keeps one press of Enter or Search from running the
				// search twice, once on the down event and once on the up event.
				if (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							|| keyCode == KeyEvent.KEYCODE_ENTER) {
						doSearchClick();
						return true;
					}
				}
				return false;
			}
		});
		fenceAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				// IME_ACTION_NONE is accepted alongside search and done, so an editor action with
				// no specific id also starts the search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NONE
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					doSearchClick();
					ret = true;
				}

				return ret;
			}
		});

		submitBtn = (Button) findViewById(R.id.submit_button);
		submitBtn.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		del1Btn = (Button) findViewById(R.id.del1_button);
		del1Btn.setOnClickListener(this);
		del2Btn = (Button) findViewById(R.id.del2_button);
		del2Btn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		// 地图初始化
		mMapView.getController().setZoom(16);
		// The fence's lat/lng go through fromWgs84ToBaidu before use on the map, while submit
		// passes the map centre through fromBaiduToWgs84Maybe, so the stored fence and the map
		// hold separate coordinate forms.
		GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(fence.lat, fence.lng);
		mMapView.getController().setCenter(gp);
		mSearch.reverseGeocode(gp);
		// Registers this activity for map events; onMapMoveFinish drives the later address
		// lookups.
		mMapView.regMapViewListener(mBMapMan, this);

		ViewTreeObserver obs = mMapView.getViewTreeObserver();
		if (obs.isAlive()) {
			// The view's size is 0 until layout, so the centre pixel is taken in the first global
			// layout pass, and the listener removes itself so it runs once. For a 720x1000 view,
			// center becomes (360, 500).
			obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mMapView.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);

					center = new Point(mMapView.getWidth() / 2,
							mMapView.getHeight() / 2);
				}
			});
		}

		// 初始化覆盖物
		fenceRange = getResources().getIntArray(R.array.fence_ranges);
		group = (RadioGroup) findViewById(R.id.group);
		// The button is checked before the change listener is attached, because that listener
		// redraws mBoundOverlay, which is only created further down.
		group.check(this.mapRadius2RadioButtonId(fence.radius));

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Redraws the circle with the newly checked radius.
				mBoundOverlay.setFenceGeoList();
				mMapView.refresh();
			}
		});

		// 展示围栏覆盖物
		Drawable penceMarker = this.getResources().getDrawable(R.drawable.pin);
		penceMarker.setBounds(0, 0, penceMarker.getIntrinsicWidth(),
				penceMarker.getIntrinsicHeight());
		mFenceOverlay = new FenceOverlay(penceMarker, this, mMapView);
		ArrayList<Fence> list = new ArrayList<Fence>();
		list.add(fence);
		// FenceOverlay takes a list, so the single fence being edited is wrapped in one.
		mFenceOverlay.setFenceList(list);
		mMapView.getOverlays().add(mFenceOverlay);

		mBoundOverlay = new BoundOverlay(mMapView);
		mMyLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mMyLocationOverlay);
		mMapView.getOverlays().add(mBoundOverlay);
		// First draw of the circle, after the group has its initial check, so the radius matches
		// the shown button.
		mBoundOverlay.setFenceGeoList();

	}

	private void doSearchClick() {
		// An empty field shows a prompt. A non-zero return from geocode shows a failure toast.
		// Otherwise the result arrives through the search listener.
		if (CommonUtil.isEmptyString(fenceAddress.getText().toString())) {
			Toast.makeText(this, "请输入地址!", Toast.LENGTH_SHORT).show();
		} else if (mSearch.geocode(fenceAddress.getText().toString(), "") != 0) {
			Toast.makeText(this, "地址解析失败,请重试!", Toast.LENGTH_SHORT).show();
		}
	}

	private void initSearch() {
		mSearch = new MKSearch();

		mSearch.init(mBMapMan, new MyMKSearchListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbinds the service and tears down the overlays and map before the superclass call; the
		// fence overlay gets its own destroy.
		mServiceAdapter.doUnbindService();
		mMapView.getOverlays().clear();
		if (mFenceOverlay != null)
			mFenceOverlay.destroy();
		mMapView.destroy();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_place_button:
			// With no current location yet, the map is not moved and a locating message is shown
			// instead.
			if (FamilyApp.currentLocation != null) {
				GeoPoint geoPoint = LatLonUtil
						.fromLatLngToGeoPoint(FamilyApp.currentLocation
								.getLatitude(),
								FamilyApp.currentLocation.getLongitude());
				mMapView.getController().setCenter(geoPoint);
			} else {
				Toast.makeText(ModifyFenceActivity.this, "正在定位...",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.back_button:
			finish();
			break;
		case R.id.del1_button:
			fenceName.setText("");
			break;
		case R.id.del2_button:
			fenceAddress.setText("");
			break;
		case R.id.submit_button: {
			// 提交修改
			if (CommonUtil.isEmptyString(fenceName.getText().toString())) {
				Toast.makeText(this, "安全区域名称不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			// 地图 - 地球坐标
			GeoPoint gp = LatLonUtil.fromBaiduToWgs84Maybe(mMapView
					.getMapCenter());
			lat = gp.getLatitudeE6() / 1e6;
			lng = gp.getLongitudeE6() / 1e6;
			// Uses the same radius lookup as BoundOverlay.setFenceGeoList, so the submitted radius
			// is the one drawn; with nothing checked, the fence's old radius is kept.
			int checked = group.indexOfChild(findViewById(group.getCheckedRadioButtonId()));
			radius = checked < 0 ? fence.radius : fenceRange[checked];
			submit();
		}
			break;
		}
	}

	/**
	 * Sends the edited fence. AddFenceActivity, which reuses this screen, creates one instead.
	 */
	void submit() {
		mServiceAdapter.modifyFence("", fenceName.getText().toString(),
				lat, lng, radius, fence.id);
	}

	@Override
	public void callback(int messageId, Result result) {
		// A null result is ignored. An arg2 of -1 is reported as a network error, and any other
		// value goes on to the request-type switch.
		if (result == null)
			return;
		try {
			if (result.arg2 == -1) {// 网络异常
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				switch (result.requestType) {
				// 1031 is the only request type handled, and its obj is read as a
				// FenceJSONResponse.
				case 1031:
					if (result.obj != null) {
						FenceJSONResponse resp = (FenceJSONResponse) result.obj;
						if (resp.success) {
							Toast.makeText(this, "修改安全区域成功！",
									Toast.LENGTH_SHORT).show();

							Intent data = new Intent();
							// The FamilyApp.fenceList entry with the same id is updated in place
							// with the values that were sent, then returned under FENCE with
							// RESULT_OK. If no entry matches, the screen stays open with no result
							// set.
							for (Fence f : FamilyApp.fenceList) {
								if (f.id.equals(fence.id)) {
									f.lat = lat;
									f.lng = lng;
									f.name = fenceName.getText().toString();
									f.radius = radius;

									data.putExtra("FENCE", f);
									setResult(RESULT_OK, data);
									finish();
									break;
								}
							}
						} else {
							Toast.makeText(this,
									"修改安全区域失败:" + resp.msg,
									Toast.LENGTH_SHORT).show();
						}
					}
					break;

				}
			}
		} catch (Exception e) {
			Log.e(TAG, "on callback()", e);
		}
	}

	@Override
	public void serviceReady() {

	}

	/**
	 * Only the address callback does anything; the other search results are ignored.
	 */
	class MyMKSearchListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// A non-zero error or a null result shows a toast and leaves the map and the address
			// field unchanged.
			if (error != 0 || res == null) {
				Toast.makeText(ModifyFenceActivity.this, "地址解析失败！",
						Toast.LENGTH_LONG).show();
				return;
			}

			// Moves the map to the returned point and shows its address in the editable field,
			// where the user can change it and search again.
			mMapView.getController().animateTo(res.geoPt);
			fenceAddress.setText(res.strAddr);
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int s) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {

		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {

		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {

		}
	}

	@Override
	public void onGetCurrentMap(Bitmap arg0) {
	}

	@Override
	public void onMapAnimationFinish() {
	}

	@Override
	public void onMapLoadFinish() {
	}

	@Override
	public void onClickMapPoi(MapPoi mapPoiInfo) {
	}

	@Override
	public void onMapMoveFinish() {
		GeoPoint newCenter = mMapView.getMapCenter();
		Projection p = mMapView.getProjection();

		// When there is no previous center to compare, the address is always looked up. The
		// centre of each lookup is the one later moves are measured from.
		if (oldCenter == null || newCenter == null) {
			oldCenter = newCenter;
			mSearch.reverseGeocode(newCenter);
			return;
		}

		// Both centres are projected at the current zoom, so the threshold below is in screen
		// pixels, not ground distance.
		Point oldPoint = p.toPixels(oldCenter, null);
		Point newPoint = p.toPixels(newCenter, null);

		// A lookup happens only when the centre has moved more than 120 pixels on either axis
		// since the last one. Example: old (360,500) and new (400,630) give dy 130, so the address
		// is looked up and the new centre becomes the reference; a move to (450,560) from
		// (360,500) gives dx 90 and dy 60 and does not.
		if (Math.abs(oldPoint.x - newPoint.x) > 120
				|| Math.abs(oldPoint.y - newPoint.y) > 120) {
			oldCenter = newCenter;
			mSearch.reverseGeocode(newCenter);
		}

	}

}
