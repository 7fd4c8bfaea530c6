/*
 * Runs the main map screen. It shows family members, safety-area fences and nearby hospital and
 * police points on a map, with a sliding side menu and a strip of family avatars. Requests go out
 * through the ServiceAdapter, and their results return to callback(), keyed by requestType.
 * callback() updates the shared static lists in FamilyApp (familyMember, fenceList, fenceListForMe
 * and me), then pushes them into the map overlays and list views. A Handler polls member tracks
 * every 10 seconds and the family list every 2 minutes; polling is scheduled in onResume and
 * cancelled in onPause. Map moves re-run a chained two-step POI search whose stage is kept in
 * mPOISearchType.
 */
package com.quavivio.app.family.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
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
import com.quavivio.app.family.bean.FenceFlag;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.Sos;
import com.quavivio.app.family.bean.TrackPoint;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.map.bmap.FamilyOverlay;
import com.quavivio.app.family.map.bmap.FenceGeoOverlay;
import com.quavivio.app.family.map.bmap.FenceOverlay;
import com.quavivio.app.family.map.bmap.FenceOverlay.OnPopViewClickListener;
import com.quavivio.app.family.map.bmap.SingleTypePOIOverlay;
import com.quavivio.app.family.parse.FenceFlagListJSONResponse;
import com.quavivio.app.family.parse.FenceListJSONResponse;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.TrackJSONResponse;
import com.quavivio.app.family.parse.UserListJSONResponse;
import com.quavivio.app.family.protocol3537.PushMessageResponse;
import com.quavivio.app.family.protocol3537.UploadLocationResponse;
import com.quavivio.app.family.service.OfflineMapFamilyService;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.service.ServiceAdapter.ServiceAdapterCallback;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageFetcher;
import com.quavivio.app.family.util.ImageUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.widget.AsynImageView;
import com.quavivio.app.family.widget.ClickableToast;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Implements the click, service-result, map-view, list-item and offline-map listener interfaces,
 * so each of those event streams arrives at this one activity.
 */
public class MainActivity extends ExMapActivity implements OnClickListener, ServiceAdapterCallback, MKMapViewListener,
		OnItemClickListener, MKOfflineMapListener {

	private static final String TAG = "MainActivity";

	static final int anicatinoTime = 100;
	private View fencesItem;
	private View messageItem;
	private View feedBackItem;
	private View shareItem;
	private View homeItem;
	private View settingItem;
	private ListView familyListView;
	/**
	 * Static and public, so other classes can reach the search object. It is replaced with a new
	 * instance on every onResume.
	 */
	public static MKSearch mSearch = null;
	static MapView mMapView = null;
	private Button menuBtn;
	private LinearLayout familyLayout;
	private View footerView;
	/**
	 * Static so that the static getUserAddress can use it. It is assigned in onCreate, so calls
	 * made before the activity is created will fail.
	 */
	private static ServiceAdapter mServiceAdapter;
	private FamilyOverlay mFamilyOverlay;
	private FamilyAdapter mFamilyAdapter;
	private FenceGeoOverlay mFenceGeoOverlay;
	private SlidingMenu menu;
	private Button sosBtn;
	private Button checkInBtn;

	private SharedPreferences sharedPreferences;

	/**
	 * Polling periods in milliseconds: 10000 ms = 10 s for track queries and 120000 ms = 2 min for
	 * the family list. Each handled message re-posts itself with the same delay.
	 */
	private static final int QYERY_LBS_INTERVAL = 10000;
	private static final int QYERY_LIST_INTERVAL = 120000;
	private static final int MSG_QUERY_FAMILY_LBS = 0;
	private static final int MSG_QUERY_FAMILY_LIST = 1;

	/**
	 * The value passed to checkLogin is stored in type, and onActivityResult uses it to replay the
	 * click that needed a login.
	 */
	private static final int LOGIN_ME = 0X01;
	private static final int LOGIN_MY_FRIENDS = 0X02;
	private static final int LOGIN_ADD = 0X03;
	private static final int LOGIN_SOS = 0X04;
	private static final int LOGIN_SETTING = 0X05;
	private static final int LOGIN_FENCE = 0X06;

	/**
	 * Stage values for mPOISearchType. SC_HOSPITAL marks the first search of the chain and
	 * SC_POLICE the second.
	 */
	private static final int SC_HOSPITAL = 0;
	private static final int SC_POLICE = 1;
	private static final int SC_FIRE_FIGHTING = 2;

	private int type;

	private Handler mHandler;

	private GeoPoint center;

	private ProgressDialog dialog;

	private ImageView my_loc_iv;

	private ImageView addBtn;

	private MKOfflineMap mOffline;

	protected BMapManager mBMapManager;

	private int zoomLevel;

	private Drawable marker;

	private LocationClient mLocClient;

	private LocationData mLocData = new LocationData();

	private FenceOverlay mFenceOverlay;

	/**
	 * Retry budgets for the two fence requests. Each empty result uses up one, and a successful
	 * response resets it to 3.
	 */
	private int tryGetFamilyFenceTimes = 3;

	private int tryGetMyFenceTimes = 3;

	private Fence removed;

	private TelephonyManager telMgr;

	private boolean isCheck;

	/**
	 * queryLBSTask sends this value with each tracking request, and callback case 1023 overwrites
	 * it with the first returned point's server_time.
	 */
	static long timestamp = 0;// 轨迹查询的起始时间,取自上次返回的服务器时间

	/**
	 * Stays null until the first location result (1007). That lets callback fit the map to the
	 * family only on the first fix.
	 */
	private Location lastLocation;

	private String[] keys = { "公安局", "医院" };

	private int[] keyIdx = new int[] { 0, 1, 2 };

	private int mPOISearchType;

	GraphicsOverlay palaceOverlay;

	private boolean mOfflineMapUpdate;

	/**
	 * The map center after the last move finished. onMapMoveFinish compares it in screen pixels to
	 * decide whether to search POIs again.
	 */
	GeoPoint oldCenter;

	boolean lastCheckPass;

	int checkCount;

	// 顶部家人头像条目的复用池
	private SoftReferenceObjectPool<RelativeLayout> itemPool = new SoftReferenceObjectPool<RelativeLayout>(
			new BasePoolableObjectFactory<RelativeLayout>() {
				// Builds one avatar cell from family_item and stores a ViewHolder in its tag, so
				// reused cells skip findViewById. The pool holds idle cells through soft
				// references, so the garbage collector may drop them and this method then builds
				// new ones.
				@Override
				public RelativeLayout makeObject() throws Exception {
					ViewHolder holder = new ViewHolder();
					RelativeLayout view = (RelativeLayout) LayoutInflater.from(MainActivity.this).inflate(
							R.layout.family_item, null);
					holder.userIv = (AsynImageView) view.findViewById(R.id.userIv);
					ImageFetcher fetcher = new ImageFetcher(MainActivity.this) {
						@Override
						public Bitmap processBitmap(Bitmap data) {
							return data != null && !data.isRecycled() ? ImageUtil.toRoundCorner(data, 8) : null;
						}
					};
					fetcher.setLoadingImage(R.drawable.explore_photo_placeholder);
					fetcher.setImageCache(FamilyApp.imageCache);
					holder.userIv.setFetcher(fetcher);
					holder.nameTv = (TextView) view.findViewById(R.id.nameTv);
					view.setTag(holder);
					return view;
				}
			});

	// 在线的家人排在前面
	private Comparator<User> comparator = new Comparator<User>() {
		@Override
		public int compare(User user1, User user2) {
			// Sorts online users first. For example, user1 online and user2 offline gives -1, the
			// same status on both gives 0, and user1 offline with user2 online gives 1.
			// Collections.sort is stable, so users keep their relative order within each group.
			return user1.online && !user2.online ? -1 : user1.online == user2.online ? 0 : 1;
		}
	};

	/**
	 * Side-menu rows that read FamilyApp.familyMember directly on every call. Any change to that
	 * shared list must be followed by notifyDataSetChanged.
	 */
	private class FamilyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return FamilyApp.familyMember.size();
		}

		@Override
		public User getItem(int position) {
			return FamilyApp.familyMember.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.menu_family_item, null);
				holder.userIv = (AsynImageView) convertView.findViewById(R.id.userIv);
				holder.text2Tv = (TextView) convertView.findViewById(R.id.cityTv);
				ImageFetcher fetcher = new ImageFetcher(MainActivity.this) {
					@Override
					public Bitmap processBitmap(Bitmap data) {
						return data != null && !data.isRecycled() ? ImageUtil.toRoundCorner(data, 8) : data;
					}
				};
				fetcher.setLoadingImage(R.drawable.default_head);
				fetcher.setImageCache(FamilyApp.imageCache);
				holder.userIv.setFetcher(fetcher);
				holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			User u = this.getItem(position);

			// Requests the 80x80 version of the user's head image. The display name falls back to
			// userName when qun_remark is empty.
			holder.userIv.loadImage(User.getHeadURL(u.uHead, "80x80"));
			holder.nameTv.setText(CommonUtil.isEmptyString(u.qun_remark) ? u.userName : u.qun_remark);
			holder.text2Tv.setText(u.city);
			return convertView;
		}

	}

	/**
	 * Shared by the avatar strip and the side menu. text2Tv is only set for side-menu rows, so it
	 * stays null in pooled avatar cells.
	 */
	static class ViewHolder {
		public AsynImageView userIv;
		public TextView nameTv;
		public TextView text2Tv;
	}

	private SingleTypePOIOverlay mPoiOverlay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the map manager is already started when the layout's
		// MapView is inflated.
		setBMapManager(FamilyApp.mApp.getBMapMan());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		FamilyApp.mActivity = MainActivity.this;

		isCheck = getIntent().getBooleanExtra("com.quavivio.app.family.CHECK_VERSION_UPDATES", false);
		mOfflineMapUpdate = false;

		// 创建ServiceAdapter对象,以建立连接
		mServiceAdapter = new ServiceAdapter(MainActivity.this, this);
		// Binding is asynchronous. The first data requests are made in serviceReady, not here.
		mServiceAdapter.doBindService();
		mLocClient = new LocationClient(this);

		telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// 定时查询家人位置和家人列表
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_QUERY_FAMILY_LBS:
					post(queryLBSTask);
					// Each handled message schedules the next one of its kind, so a single pending
					// message keeps the cycle going until onPause removes it.
					sendEmptyMessageDelayed(MSG_QUERY_FAMILY_LBS, QYERY_LBS_INTERVAL);
					break;
				case MSG_QUERY_FAMILY_LIST:
					post(queryListTask);
					sendEmptyMessageDelayed(MSG_QUERY_FAMILY_LIST, QYERY_LIST_INTERVAL);
					break;

				default:
					break;
				}
			}
		};

		// Must run after mHandler is assigned, because initLayout posts delayed runnables on it.
		initLayout();

		// putFirstAndSetOnline reads FamilyApp.me.id, so it needs a logged-in user whenever a
		// member list exists.
		if (FamilyApp.familyMember != null)
			putFirstAndSetOnline(FamilyApp.familyMember);
		mFamilyOverlay.setUsers(FamilyApp.familyMember);

		mFenceOverlay.setFenceList(FamilyApp.fenceList);
		mFenceGeoOverlay.setFenceGeoList(FamilyApp.fenceList);

		initFamilyItem();

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// Swiping cannot open the menu, so it opens only through toggle(): the menu button, the
		// home item and the options-menu key.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		menu.setFadeDegree(0.35f);
		menu.setBehindWidth(0.6f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.activity_main_left);

		fencesItem = menu.getMenu().findViewById(R.id.fencesItem);
		fencesItem.setOnClickListener(this);
		settingItem = menu.getMenu().findViewById(R.id.settingItem);
		settingItem.setOnClickListener(this);

		messageItem = menu.getMenu().findViewById(R.id.messageItem);
		messageItem.setOnClickListener(this);

		homeItem = menu.getMenu().findViewById(R.id.homeItem);
		homeItem.setOnClickListener(this);

		feedBackItem = menu.getMenu().findViewById(R.id.feedBackItem);
		feedBackItem.setOnClickListener(this);

		shareItem = menu.getMenu().findViewById(R.id.shareItem);
		shareItem.setOnClickListener(this);

		familyListView = (ListView) menu.getMenu().findViewById(R.id.list);
		mFamilyAdapter = new FamilyAdapter();
		familyListView.setAdapter(mFamilyAdapter);
		familyListView.setOnItemClickListener(this);

		// Registers this activity for map events, which include onMapMoveFinish.
		mMapView.regMapViewListener(FamilyApp.mApp.getBMapMan(), this);
		mMapView.refresh();

		// Checks offline-map updates once per creation. This check uses its own temporary map
		// objects, not the fields set up in initLayout.
		detectOfflineUpdate();

		checkUmentUpdate();
	}

	/**
	 * Centers on the fix last stored in mLocData by callback case 1007, converted to E6 integers
	 * (for example, 39.915 becomes 39915000). The new location request only updates mLocData when
	 * its result arrives later.
	 */
	public void requestLocation() {
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.requestLocation();
			GeoPoint pt = new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6));
			mMapView.getController().setCenter(pt);
		} else {
			Log.d("log", "locClient is null or not started");
			Toast.makeText(MainActivity.this, "未定位", Toast.LENGTH_SHORT).show();
		}

	}

	private void checkUmentUpdate() {
		// The listener is set before update() is called, so the result of this check reaches it.
		// Status 0 stores the response on the app object, and every other status is ignored.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					FamilyApp.mApp.updateInfo = updateInfo;
					break;
				default:
					break;
				}
			}

		});

		UmengUpdateAgent.update(this);
	}

	/**
	 * Uses a temporary MKOfflineMap bound to a throwaway MapView, separate from the mOffline
	 * field. Both are destroyed on the normal path and the exception path. If any city has an
	 * update, a clickable toast is shown and FamilyApp.sHasUpdate is set.
	 */
	private void detectOfflineUpdate() {
		boolean hasUpdate = false;
		// 离线地图管理类
		MKOfflineMap mOffline = null;
		MapView mMapView = null;
		try {
			mOffline = new MKOfflineMap();
			mMapView = new MapView(this);
			mOffline.init(mMapView.getController(), null);
			mOffline.scan();
			ArrayList<MKOLUpdateElement> arr = mOffline.getAllUpdateInfo();
			// Stops at the first city flagged for update, because one such city is enough to show
			// the toast.
			for (MKOLUpdateElement mkolUpdateElement : arr) {
				if (mkolUpdateElement.update) {
					hasUpdate = true;
					break;
				}
			}
			mOffline.destroy();
			mMapView.destroy();
		} catch (Exception e) {
			if (mOffline != null) {
				mOffline.destroy();
			}
			if (mMapView != null) {
				mMapView.destroy();
			}
		}

		if (hasUpdate) {
			ClickableToast toast = new ClickableToast(MainActivity.this);
			toast.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent updateIntent = new Intent(MainActivity.this, OfflineMapFamilyActivity.class);
					updateIntent.putExtra("FROM", true);
					startActivity(updateIntent);
				}
			});
			toast.show();
			FamilyApp.sHasUpdate = true;
		}
	}

	/**
	 * Lets other classes start reverse geocoding without a reference to the activity. It depends
	 * on the static mServiceAdapter that onCreate creates.
	 */
	public static void getUserAddress(double lng, double lat) {
		mServiceAdapter.reverseUserAddress(lng, lat);
	}

	/**
	 * Handles only reverse-geocode and POI results. The remaining search callbacks are empty.
	 */
	private MKSearchListener mySearchListener = new MKSearchListener() {
		/**
		 * 得到反地理编码搜索结果
		 * 
		 * @param res
		 *            反地理编码搜索结果
		 * @param error
		 *            错误号
		 */
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			if (error != 0 || res == null) {
				Log.d(TAG, "错误号:" + error);
			} else {
				// The cache key is the E6 latitude and longitude, each with its last two digits
				// dropped. For example, 39915049 and 116404000 give the key "399150,1164040".
				// Any point in the same 0.0001-degree cell shares this cached address.
				String key = res.geoPt.getLatitudeE6() / 100 + "," + res.geoPt.getLongitudeE6() / 100;
				FamilyApp.addressCache.put(key, res.strAddr);
				mFamilyOverlay.notifyAddressGet(res);
			}
		}

		/**
		 * 展示POI搜索结果
		 * 
		 * @param res
		 *            搜索结果
		 * @param type
		 *            返回结果类型
		 * @param error
		 *            错误号
		 */
		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			if (error != 0 || res == null) {
				return;
			}
			// 先收到附近医院的结果,再搜索附近的公安局
			if (mPOISearchType == SC_HOSPITAL) {
				mPOISearchType = SC_POLICE;
				mPoiOverlay.setPois(res, SC_HOSPITAL);

				// Starts the second stage: a police search within radius 1000 of the current map
				// center. Its result comes back into this method with mPOISearchType already set
				// to SC_POLICE.
				mSearch.poiSearchNearBy("公安局", mMapView.getMapCenter(), 1000);
			} else if (mPOISearchType == SC_POLICE) {
				mPoiOverlay.setPois(res, SC_POLICE);
			}
			// onMapMoveFinish removes this overlay at low zoom, so it is added back here when
			// results arrive.
			if (!mMapView.getOverlays().contains(mPoiOverlay))
				mMapView.getOverlays().add(mPoiOverlay);
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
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

		}
	};

	/**
	 * Builds a new search object bound to the shared map manager. The POI and address results go
	 * to mySearchListener.
	 */
	private void initSearch() {
		mSearch = new MKSearch();
		mSearch.init(FamilyApp.mApp.getBMapMan(), mySearchListener);
	}

	/**
	 * 初始化控件
	 */
	private void initLayout() {
		Log.e("TDEBUG", "MAIN initLayout");
		menuBtn = (Button) findViewById(R.id.menuBtn);
		familyLayout = (LinearLayout) findViewById(R.id.familyList);

		addBtn = (ImageView) familyLayout.findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);

		my_loc_iv = (ImageView) findViewById(R.id.my_loc_iv);
		my_loc_iv.setOnClickListener(this);

		menuBtn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);

		mOffline = new MKOfflineMap();
		// Registers this activity as the offline-map listener. onDestroy destroys this object.
		mOffline.init(mMapView.getController(), this);

		// 关闭内置缩放控件,启用双击放大
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDoubleClickZooming(true);

		palaceOverlay = new GraphicsOverlay(mMapView); // 地图图形覆盖物
		mMapView.getController().enableClick(true);
		mMapView.getController().setZoom(17);

		marker = getResources().getDrawable(R.drawable.photo_icon);
		// Overlay items need drawable bounds. Here they are set to the image's natural size.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		Drawable penceMarker = getResources().getDrawable(R.drawable.pin);
		penceMarker.setBounds(0, 0, penceMarker.getIntrinsicWidth(), penceMarker.getIntrinsicHeight());

		mFenceOverlay = new FenceOverlay(penceMarker, this, mMapView);
		// A fence popup click opens that fence. The index i points into FamilyApp.fenceList, which
		// must still match the overlay's list.
		mFenceOverlay.setOnPopViewClickListener(new OnPopViewClickListener() {

			@Override
			public void onClick(View view, int i) {
				Intent intent = new Intent(MainActivity.this, ViewFenceActivity.class);
				intent.putExtra("FENCE", FamilyApp.fenceList.get(i));
				intent.putExtra("POSITION", i);
				startActivity(intent);
			}

		});

		mPoiOverlay = new SingleTypePOIOverlay(marker, this, mMapView);
		// Overlays are added in this order: POI, family, fence shapes, then fence markers.
		// onMapMoveFinish removes and re-adds the POI and fence overlays depending on zoom.
		mMapView.getOverlays().add(mPoiOverlay);

		mFamilyOverlay = new FamilyOverlay(marker, this, mMapView);
		mMapView.getOverlays().add(mFamilyOverlay);

		mFenceGeoOverlay = new FenceGeoOverlay(mMapView);
		mMapView.getOverlays().add(mFenceGeoOverlay);

		mMapView.getOverlays().add(mFenceOverlay);

		sosBtn = (Button) findViewById(R.id.sos_btn);
		checkInBtn = (Button) findViewById(R.id.checkInBtn);
		// With no logged-in user, the SOS and check-in buttons are hidden. A successful login in
		// onActivityResult (1002) shows them again.
		if (FamilyApp.me == null) {
			sosBtn.setVisibility(TextView.GONE);
			checkInBtn.setVisibility(TextView.GONE);
		}

		sosBtn.setOnClickListener(this);
		checkInBtn.setOnClickListener(this);

		sharedPreferences = FamilyApp.mActivity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		Double.valueOf(sharedPreferences.getString("com.quavivio.app.family.LAST_LAT", "0"));
		Double.valueOf(sharedPreferences.getString("com.quavivio.app.family.LAST_LNG", "0"));
		if (FamilyApp.familyMember != null && FamilyApp.familyMember.size() > 0) {
			// The fit to the family area is delayed by one second so that it runs after the map
			// has been laid out.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					zoomToSpan();
				}
			}, 1000);

		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Places the compass 100 px in from the right edge. The delay is needed because a
				// view reports a width of 0 until it has been laid out. onResume repeats this
				// step.
				mMapView.getController().setCompassMargin(mMapView.getWidth() - 100, 100);
			}
		}, 1000);

	}

	/**
	 * Fits the map to the bounding box of every member with a position and centers it there.
	 * Members at exactly (0, 0) are treated as unlocated and skipped.
	 */
	private void zoomToSpan() {
		int minLat = 0;
		int maxLat = 0;
		int minLng = 0;
		int maxLng = 0;
		for (User m : FamilyApp.familyMember) {
			if (m.lat == 0 && m.lng == 0) {
				continue;
			}
			int lat, lng;
			// The user's own coordinates are used as they are. Other members' coordinates are
			// WGS84 and are converted to the map's coordinate system first.
			if (m.id.equals(FamilyApp.me.id)) {
				lat = (int) (m.lat * 1e6);
				lng = (int) (m.lng * 1e6);
			} else {
				GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(m.lat, m.lng);
				lat = gp.getLatitudeE6();
				lng = gp.getLongitudeE6();
			}

			if (minLat == 0) {
				minLat = lat;
			}

			if (maxLat == 0) {
				maxLat = lat;
			}

			if (minLng == 0) {
				minLng = lng;
			}

			if (maxLng == 0) {
				maxLng = lng;
			}

			if (lat < minLat) {
				minLat = lat;
			}

			if (lat > maxLat) {
				maxLat = lat;
			}

			if (lng < minLng) {
				minLng = lng;
			}

			if (lng > maxLng) {
				maxLng = lng;
			}
		}

		// The center is the midpoint of the box. For example, latitudes 39900000 and 39920000 give
		// a center of 39910000 and a latitude span of 20000 E6 units.
		int centerLat = minLat + (maxLat - minLat) / 2;
		int centerLng = minLng + (maxLng - minLng) / 2;

		mMapView.getController().zoomToSpan(maxLat - minLat, maxLng - minLng);

		// When no member has a position, the center stays (0, 0). In that case the map is not
		// re-centered and no POI search runs.
		if (centerLat != 0 || centerLng != 0) {
			mMapView.getController().setCenter(new GeoPoint(centerLat, centerLng));
			queryPOI();
		}
	}

	/** The own fix (1007) is already in Baidu coordinates, as in requestLocation. */
	private void showLocation(Location location) {
		if (location != null) {
			GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));

			mMapView.getController().setCenter(pt);

		} else {
			Toast.makeText(MainActivity.this, "正在定位…", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			center = mMapView.getMapCenter();
			mMapView.onPause();
			if (mHandler != null) {
				mHandler.removeMessages(MSG_QUERY_FAMILY_LBS);
				mHandler.removeMessages(MSG_QUERY_FAMILY_LIST);
			}
		}
		super.onPause();
	}

	@SuppressLint("WorldReadableFiles")
	@Override
	protected void onRestart() {
		super.onRestart();
		if (FamilyApp.me != null) {
			sharedPreferences = FamilyApp.mActivity.getSharedPreferences(FamilyApp.me.id,
					Context.MODE_PRIVATE);
		}
		// kk为真时重新获取家人列表
		boolean kk = sharedPreferences.getBoolean("kk", false);
		if (kk) {
			mHandler.post(queryListTask);
			if (mFamilyAdapter != null && mFamilyAdapter.getCount() > 0) {
				mFamilyAdapter.notifyDataSetChanged();
			}
		}
		// center comes from onPause. onRestart only follows a stop, and a stop comes after
		// onPause, so center has been set by then.
		mMapView.getController().setCenter(center);
		mMapView.getController().setZoom(17);

		mFenceOverlay.setFenceList(FamilyApp.fenceList);
		mMapView.refresh();
		mServiceAdapter.getFenceForFamily("");
	}

	@Override
	protected void onDestroy() {
		Log.e("TDEBUG", "MAIN ONDESTORY");
		stopService(new Intent(MainActivity.this, OfflineMapFamilyService.class));

		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mMapView != null) {
			mMapView.getOverlays().clear();
			mMapView.regMapViewListener(FamilyApp.mApp.getBMapMan(), null);
			mMapView.destroy();
			// mMapView is static, so clearing it keeps the destroyed view from being reached
			// through the class after this instance is gone.
			mMapView = null;
		}
		if (mFamilyOverlay != null) {
			mFamilyOverlay.destroy();
		}

		if (mPoiOverlay != null) {
			mPoiOverlay.destroy();
		}

		if (mFenceOverlay != null) {
			mFenceOverlay.destroy();
		}

		if (mHandler != null) {
			mHandler.removeMessages(MSG_QUERY_FAMILY_LBS);
			mHandler.removeMessages(MSG_QUERY_FAMILY_LIST);
		}
		mLocClient.stop();
		mOffline.destroy();

		// last_user_id goes into the "Preference" file, where AutostartReceiver reads it on boot.
		if (sharedPreferences != null && FamilyApp.me != null) {
			SharedPreferences.Editor editor = getSharedPreferences("Preference", Context.MODE_PRIVATE).edit();
			editor.putString("last_user_id", FamilyApp.me.id);
			editor.commit();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		mMapView.getController().setCompassMargin(mMapView.getWidth() - 100, 100);
		initSearch();

		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(MSG_QUERY_FAMILY_LBS, QYERY_LBS_INTERVAL);
			mHandler.sendEmptyMessageDelayed(MSG_QUERY_FAMILY_LIST, QYERY_LIST_INTERVAL);
		}

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == menuBtn.getId()) {
			menu.toggle();
		} else if (id == sosBtn.getId()) {
			MobclickAgent.onEvent(MainActivity.this, "SOS");
			// The family list includes the user, so a size of 1 or less means there are no
			// relatives. In that case the dialog offers to add one instead of sending.
			if (FamilyApp.familyMember.size() <= 1) {
				AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
						.setMessage("您还没有家人，是否添加家人?").setCancelable(false)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								MainActivity.this.startActivity(new Intent(MainActivity.this, SearchUserActivity.class));
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
				alert.show();
			} else {
				// Nothing is sent when no location is known. The result returns as request type
				// 1025 or 1034 in callback.
				if (FamilyApp.currentLocation != null) {
					mServiceAdapter.sos(FamilyApp.currentLocation.getLatitude(),
							FamilyApp.currentLocation.getLongitude(), "BAIDU_MAP");
				}
			}

		} else if (id == checkInBtn.getId()) {
			MobclickAgent.onEvent(MainActivity.this, "Safety");
			if (FamilyApp.familyMember.size() <= 1) {
				AlertDialog alert = new AlertDialog.Builder(MainActivity.this).setMessage("您还没有家人，是否添加家人?")
						.setCancelable(false).setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								MainActivity.this.startActivity(new Intent(MainActivity.this, SearchUserActivity.class));
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
				alert.show();
				return;
			}
			if (FamilyApp.currentLocation != null) {
				mServiceAdapter.checkIn(FamilyApp.currentLocation.getLatitude(),
						FamilyApp.currentLocation.getLongitude(), "BAIDU_MAP");
			}
		} else if (id == R.id.fencesItem) {
			// Creating fences needs both a login and at least one relative.
			if (checkLogin(LOGIN_FENCE)) {
				if (FamilyApp.familyMember.size() <= 1) {
					AlertDialog alert = new AlertDialog.Builder(MainActivity.this).setMessage("添加家人才能创建安全区域，是否添加家人?")
							.setCancelable(false).setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.startActivity(new Intent(MainActivity.this,
											SearchUserActivity.class));
								}
							}).setNegativeButton("否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create();
					alert.show();
					return;
				}
				startActivity(new Intent(MainActivity.this, FenceListActivity.class));
			}

		} else if (id == R.id.settingItem) {
			if (checkLogin(LOGIN_SETTING)) {
				// Request code 1006 is checked in onActivityResult: a RESULT_OK return opens the
				// login screen.
				startActivityForResult(new Intent(MainActivity.this, SettingActivity.class), 1006);
			}
		} else if (id == R.id.messageItem) {
			if (checkLogin(LOGIN_SOS)) {
				Intent intent = new Intent(MainActivity.this, SOSActivity.class);
				startActivityForResult(intent, 1015);
			}
		} else if (id == R.id.addBtn) {
			if (checkLogin(LOGIN_ADD)) {
				Intent intent = new Intent(MainActivity.this, SearchUserActivity.class);
				startActivity(intent);
			}
		} else if (id == R.id.homeItem) {
			menu.toggle();
		} else if (id == R.id.feedBackItem) {
			startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
		} else if (id == R.id.shareItem) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					"示例家人关爱，让你随时关注家人安全！有一键报平安、SOS紧急报警和进出安全区域提醒等功能，你也试试吧！http://download.example/android/FamilyCare.apk");
			Intent chooserIntent = Intent.createChooser(intent, "选择分享方式");
			// Returns early when no chooser intent was built. When no app can handle the share,
			// the resulting ActivityNotFoundException becomes a toast.
			if (chooserIntent == null) {
				return;
			}
			try {
				startActivity(chooserIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "没有找到可分享的应用", Toast.LENGTH_SHORT).show();
			}

		} else if (id == R.id.my_loc_iv) {
			requestLocation();
		}

	}

	/**
	 * 处理服务返回的各类请求结果
	 */
	@Override
	public void callback(int messageId, Result result) {
		try {
			if (result != null) {
				switch (result.requestType) {
				case 1003: // 上传自身位置
					// Only logs the upload's message id. No state changes.
					if (result.obj != null) {
						UploadLocationResponse mUploadGPSLBSResponse = (UploadLocationResponse) result.obj;
						Log.d(TAG, "upload successed! message id: " + mUploadGPSLBSResponse.messageId);
					}
					break;
				case 1018: // 获取家人列表
					Log.e("FDEBUG", "FM_APIID_GET_USER_FAMILY");
					if (dialog != null) {
						dialog.dismiss();
					}
					if (result.obj != null) {
						UserListJSONResponse resp = (UserListJSONResponse) result.obj;
						if (resp.success) {
							@SuppressWarnings("unchecked")
							ArrayList<User> list = (ArrayList<User>) resp.data;

							if (list != null) {
								// First sorts online users to the front, then moves the user's own
								// entry to index 0, whatever its status.
								Collections.sort(list, comparator);
								putFirstAndSetOnline(list);
								if (FamilyApp.me != null) {
									// 第一位是自己,使用本机的最新位置
									list.get(0).lat = FamilyApp.me.lat;
									list.get(0).lng = FamilyApp.me.lng;
								}
								// 更新地图上覆盖物管理器的家人列表
								FamilyApp.familyMember.clear();
								FamilyApp.familyMember.addAll(list);
								mFamilyOverlay.setUsers(list);
								// View rebuilds and adapter notification go through runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initFamilyItem();
										mFamilyAdapter.notifyDataSetChanged();
										mMapView.refresh();
									}
								});

							}
						} else {
							Log.d(TAG, "获取家人列表失败:" + resp.msg);
						}
					} else {
						Log.d(TAG, "获取家人列表失败");
					}
					break;
				case 1028: // 获取我的安全区域
					if (result.obj != null) {
						FenceFlagListJSONResponse resp = (FenceFlagListJSONResponse) result.obj;
						if (resp.success) {
							tryGetMyFenceTimes = 3;
							@SuppressWarnings("unchecked")
							ArrayList<FenceFlag> list = (ArrayList<FenceFlag>) resp.data;
							if (list != null) {
								FamilyApp.fenceListForMe.clear();
								FamilyApp.fenceListForMe.addAll(list);
							}
						} else {
							Log.d(TAG, "获取我的安全区域失败:" + resp.msg);
						}
					} else {
						// Retries while the budget stays above zero. Starting from 3, the budget
						// falls to 2 and then 1 with a retry each time, and reaching 0 only logs,
						// so three requests are made at most.
						if (--tryGetMyFenceTimes > 0) {
							mServiceAdapter.getFenceForMe("");
						} else {
							Log.d(TAG, "获取我的安全区域失败");
						}
					}
					break;
				case 1026: // 获取家人的安全区域
					if (result.obj != null) {
						FenceListJSONResponse resp = (FenceListJSONResponse) result.obj;
						if (resp.success) {
							tryGetFamilyFenceTimes = 3;
							@SuppressWarnings("unchecked")
							ArrayList<Fence> list = (ArrayList<Fence>) resp.data;
							if (list != null) {
								FamilyApp.fenceList.clear();
								FamilyApp.fenceList.addAll(list);
								// Both fence overlays receive the same list, so markers and shapes
								// stay in step.
								mFenceOverlay.setFenceList(FamilyApp.fenceList);
								mFenceGeoOverlay.setFenceGeoList(FamilyApp.fenceList);
								mMapView.refresh();

							}
						} else {
							Log.d(TAG, "获取安全区域失败:" + resp.msg);
						}
					} else {
						if (--tryGetFamilyFenceTimes > 0) {
							mServiceAdapter.getFenceForFamily("");
						} else {
							Log.d(TAG, "获取安全区域失败");
						}
					}
					break;
				case 1029: // 应用安全区域
					if (result.obj != null) {
						JSONResponse resp = (JSONResponse) result.obj;
						if (resp != null && resp.success) {
							Toast.makeText(MainActivity.this, "应用安全区域成功!", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MainActivity.this, "应用安全区域失败!", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 1030: // 删除安全区域
					if (result.obj != null) {
						JSONResponse resp = (JSONResponse) result.obj;
						if (resp.success) {
							// Removes the fence held in the removed field from the shared list,
							// then redraws both fence overlays.
							FamilyApp.fenceList.remove(removed);
							mFenceOverlay.setFenceList(FamilyApp.fenceList);
							mFenceGeoOverlay.setFenceGeoList(FamilyApp.fenceList);
							mMapView.refresh();
							Toast.makeText(MainActivity.this, "删除安全区域成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MainActivity.this, "删除安全区域失败:" + resp.msg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// Both request types share this handling. On success, the SOS screen opens with
				// the user's current position and the current time.
				case 1025: // SOS
				case 1034:
					if (result.obj != null) {
						JSONResponse resp = (JSONResponse) result.obj;
						if (resp != null && resp.success) {
							Sos sos = new Sos();
							sos.lat = FamilyApp.me.lat;
							sos.lng = FamilyApp.me.lng;
							sos.sysTime = System.currentTimeMillis();
							sos.user = FamilyApp.me;
							Intent intent = new Intent(this, SendSOSActivity.class);
							intent.putExtra("SOS", sos);
							startActivity(intent);
						} else {
							Toast.makeText(MainActivity.this, "发送SOS报警失败!请重试", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 1033: // 报平安
					// This case has no null check on obj. A null response is handled as a failure,
					// and its dialog offers a retry.
					JSONResponse checkInResp = (JSONResponse) result.obj;
					if (checkInResp != null && checkInResp.success) {
						new AlertDialog.Builder(this).setMessage("报平安成功!").setCancelable(false)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).create().show();
					} else {
						new AlertDialog.Builder(this).setMessage("报平安失败!").setCancelable(false)
								.setPositiveButton("重试", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// The retry reads FamilyApp.currentLocation when the
										// button is pressed.
										mServiceAdapter.checkIn(FamilyApp.currentLocation.getLatitude(),
												FamilyApp.currentLocation.getLongitude(), "");
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).create().show();
					}
					break;
				case 1007: // 本机新的定位结果
					Location location = (Location) result.obj;
					// Stores the fix for requestLocation to center on later, then starts the
					// location client.
					mLocData.latitude = location.getLatitude();
					mLocData.longitude = location.getLongitude();
					mLocClient.start();
					if (FamilyApp.me != null) {
						Double lat = FamilyApp.me.lat;
						Double lng = FamilyApp.me.lng;
						if (lat == location.getLatitude()) {
							lat = FamilyApp.me.lng;
							lng = location.getLongitude();
						}
						// Records the new fix on the user object and copies it to index 0 of the
						// family list, which putFirstAndSetOnline keeps for the user.
						FamilyApp.me.heart_time = System.currentTimeMillis();
						FamilyApp.me.location_time = location.getTime();
						FamilyApp.me.lat = location.getLatitude();
						FamilyApp.me.lng = location.getLongitude();
						if (FamilyApp.familyMember.size() > 0) {
							User u = FamilyApp.familyMember.get(0);
							u.lat = FamilyApp.me.lat;
							u.lng = FamilyApp.me.lng;
							u.location_time = FamilyApp.me.location_time;
							mFamilyOverlay.updateUserOverlayItem(u.id, u, false);
						}
					}

					Log.v(TAG, "Got New Location from provider:" + location.getProvider());
					boolean alarmRunInBackground = FamilyApp.alarmRunInBackground;

					// 第一次定位成功时调整地图视野
					if (lastLocation == null) {
						if (FamilyApp.familyMember != null && FamilyApp.familyMember.size() > 0) {
							User u = FamilyApp.familyMember.get(0);
							if (u != null) {
								u.lat = location.getLatitude();
								u.lng = location.getLongitude();
								zoomToSpan();
							} else {
								showLocation(location);
							}
						} else {
							showLocation(location);
						}
						mMapView.refresh();
					}
					// Set after the first-fix check, so the fit-to-family step runs only once per
					// activity instance.
					lastLocation = location;
					break;
				case 1023: // 家人轨迹
					if (result.obj != null) {
						TrackJSONResponse resp = (TrackJSONResponse) result.obj;
						if (resp != null && resp.success) {
							@SuppressWarnings("unchecked")
							ArrayList<TrackPoint> list = (ArrayList<TrackPoint>) resp.data;
							// resp.data is used without a null check. An exception here is caught
							// by the outer catch.
							if (list.size() > 0) {
								Log.e("FDEBUG", "FM_APIID_TRACK");
								// The first point's server time becomes the starting time for the
								// next track query.
								timestamp = list.get(0).server_time;
								for (TrackPoint p : list) {
									// Every point is compared against every member by id, and a
									// match copies the point's user fields onto the existing User
									// object. Each update is passed to the family overlay.
									for (User u : FamilyApp.familyMember) {
										if (u.id.equals(p.user.id)) {
											u.address = p.user.address;
											u.city = p.user.city;
											u.qun_remark = p.user.qun_remark;
											u.heart_time = p.user.heart_time;
											u.lat = p.user.lat;
											u.lng = p.user.lng;
											u.location_time = p.user.location_time;
											u.online = p.user.online;
											u.speed = p.user.speed;
											u.uHead = p.user.uHead;
											u.email = p.user.email;
											u.new_user = p.user.new_user;
											u.follow_me = p.user.follow_me;
											u.sign = p.user.sign;
											Log.e("FDEBUG", "FM_APIID_TRACK FAMILY");
											mFamilyOverlay.updateUserOverlayItem(u.id, u, true);
										}
									}
								}
							}
						}

					}
					break;
				case 1036: // 推送消息
					if (result.obj != null) {
						PushMessageResponse resp = (PushMessageResponse) result.obj;
						switch (resp.mPushMessageJSONResp.msgtype) {
						case 3: // 家人位置更新
							for (User u : FamilyApp.familyMember) {
								// Only the first member whose id matches is updated. The inner
								// break then ends the member loop.
								if (u.id.equals(resp.mPushMessageJSONResp.uid)) {
									u.lat = resp.mPushMessageJSONResp.lat;
									u.lng = resp.mPushMessageJSONResp.lng;
									u.location_time = resp.mPushMessageJSONResp.time;
									Log.e("FDEBUG", "FM_APIID_PUSH");
									mFamilyOverlay.updateUserOverlayItem(u.id, u, true);
									break;
								}
							}
							break;
						case 4: // SOS报警
						case 6: // 报平安
						// These push types trigger a fresh family-list request. Its result comes
						// back as request type 1018.
						case 8:
							Log.e("FDEBUG", "getUserFamily FM_APIID_PUSH");
							mServiceAdapter.getUserFamily();
							break;
						case 5: // 安全区域报警
							// 重新获取安全区域列表
							mServiceAdapter.getFenceForFamily("");
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "on callback()", ex);
		}
	}

	@Override
	public void onBackPressed() {
		boolean isRunBackground = false;
		if (FamilyApp.me != null) {
			isRunBackground = getSharedPreferences(FamilyApp.me.id, Context.MODE_PRIVATE).getBoolean(
					"background_switch", false);
		}
		if (!isRunBackground) {
			Dialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher) // 设置标题的图标
					.setTitle("确定要退出家人关爱?") // 设置对话框的标题
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e("DEBUG", "STOP OFFLINEMAP SERVICE");
							stopService(new Intent(MainActivity.this, OfflineMapFamilyService.class));

							Intent intent = new Intent(MainActivity.this, NothingActivity.class);
							// CLEAR_TOP, together with the CloseAll extra, asks NothingActivity to
							// close the activities above it. This activity also calls finish
							// itself.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("CloseAll", true);
							startActivity(intent);
							dialog.dismiss();
							finish();
						}
					}).create(); // 创建对话框
			dialog.show();
		} else {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.HOME");
			startActivity(intent);
		}
	}

	@Override
	public void serviceReady() {
		if (FamilyApp.me != null) {
			dialog = ProgressDialog.show(MainActivity.this, "", "正在获取数据...", true);
			dialog.setCancelable(true);
			mHandler.post(queryLBSTask);
			Log.e("FDEBUG", "GET FAMILY LIST queryListTask");
			mHandler.post(queryListTask);
			mServiceAdapter.getFenceForFamily("");
			mServiceAdapter.getFenceForMe("");
		}
		if (isCheck) {
			mServiceAdapter.checkVersionUpdates();
		}
	}

	/**
	 * Returns true when a user is logged in. Otherwise it records the pending action in type,
	 * offers the login screen (request 1002) and returns false.
	 */
	private boolean checkLogin(int type) {
		boolean bol = false;
		if (FamilyApp.me == null) {
			this.type = type;
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage(getLoginStr(type))
					.setPositiveButton("登录", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 1002);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		} else {
			bol = true;
		}
		return bol;
	}

	/**
	 * Returns the same prompt for every type.
	 */
	private String getLoginStr(int type) {
		return "您尚未登录，是否现在登录？";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (mFamilyAdapter.getCount() > 0) {
				mFamilyAdapter.notifyDataSetChanged();
			}

			if (requestCode == 1002) {
				sosBtn.setVisibility(TextView.VISIBLE);
				checkInBtn.setVisibility(TextView.VISIBLE);

				// Right after login, the member list comes from the local database and is ordered
				// the same way as the server list in case 1018.
				ArrayList<User> usersList = new MyFamilyDatabaseImpl(this).queryMyFriends(FamilyApp.me.id);
				Collections.sort(usersList, comparator);
				putFirstAndSetOnline(usersList);
				FamilyApp.familyMember.clear();
				FamilyApp.familyMember.addAll(usersList);
				mFamilyOverlay.setUsers(usersList);

				// Fences from any earlier session are cleared before new ones are requested for
				// the logged-in user.
				FamilyApp.fenceList.clear();
				FamilyApp.fenceListForMe.clear();
				mFenceOverlay.setFenceList(new ArrayList<Fence>());
				mFenceGeoOverlay.setFenceGeoList(FamilyApp.fenceList);
				initFamilyItem();
				mMapView.refresh();
				mFamilyAdapter.notifyDataSetChanged();
				mServiceAdapter.getFenceForFamily("");
				mServiceAdapter.getFenceForMe("");
				mHandler.post(queryLBSTask);
				mHandler.post(queryListTask);
				mHandler.sendEmptyMessageDelayed(MSG_QUERY_FAMILY_LBS, QYERY_LBS_INTERVAL);
				mHandler.sendEmptyMessageDelayed(MSG_QUERY_FAMILY_LIST, QYERY_LIST_INTERVAL);
				// The fit to the family is delayed by 1.5 s, so the map has time to refresh.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						zoomToSpan();
					}
				}, 1500);
				// 登录后继续执行登录前点击的操作
				switch (type) {
				// Only the add, message and settings actions are replayed by calling onClick on
				// their views. Other stored types do nothing after login.
				case LOGIN_ME:

					break;
				case LOGIN_MY_FRIENDS:

					break;
				case LOGIN_ADD:
					onClick(addBtn);
					break;
				case LOGIN_SOS:
					onClick(messageItem);
					break;
				case LOGIN_SETTING:
					onClick(settingItem);
					break;

				default:
					break;
				}
			} else if (requestCode == 1006) {
				// A RESULT_OK return from settings leads straight to the login screen.
				startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 1002);
			} else if (requestCode == 1003) {
				// After the profile screen returns, the overlay and avatar strip are rebuilt from
				// the shared list.
				mFamilyOverlay.setUsers(FamilyApp.familyMember);
				initFamilyItem();
			}

		}
	}

	// 上次选中的家人头像位置
	private int lastTap = -1;

	/**
	 * Moves the entry whose id matches the logged-in user to index 0 and marks it online. For
	 * example, [B, Me, C] becomes [Me, B, C]. A list without a match is left unchanged. This needs
	 * FamilyApp.me to be non-null.
	 */
	private void putFirstAndSetOnline(List<User> users) {
		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);
			if (user.id != null && user.id.equals(FamilyApp.me.id)) {
				users.remove(i);
				// 自己总是在线
				user.online = true;
				// 自己放在第一位
				users.add(0, user);
				break;
			}
		}
	}

	/**
	 * Rebuilds the avatar strip from FamilyApp.familyMember and reuses pooled cells. The layout's
	 * last child is the add button, which is never pooled or removed.
	 */
	private void initFamilyItem() {
		Log.d(TAG, "initFamilyItem()");
		if (FamilyApp.familyMember != null) {
			final int size = familyLayout.getChildCount();
			if (size > 1) {
				// 只remove非addBtn
				for (int i = 0; i < size - 1; i++) {
					try {
						// Returns each avatar cell, every child except the last, to the pool
						// before the cells are detached.
						itemPool.returnObject((RelativeLayout) familyLayout.getChildAt(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "itemPool NumActive:" + itemPool.getNumActive());
				Log.d(TAG, "itemPool NumIdle:" + itemPool.getNumIdle());
				familyLayout.removeViews(0, (size - 1));
			}
			// 从后往前依次插到最前面,保持家人列表的顺序
			for (int i = FamilyApp.familyMember.size() - 1; i >= 0; i--) {
				try {
					final int position = i;

					// Cells are inserted at index 0 from the last member to the first. For [A, B,
					// C], inserting C, then B, then A gives A, B, C, add button.
					RelativeLayout view = itemPool.borrowObject();
					ViewHolder holder = (ViewHolder) view.getTag();

					final User user = FamilyApp.familyMember.get(i);
					holder.userIv.setLoadingBitmap(R.drawable.explore_photo_placeholder);
					holder.userIv.loadImage(User.getHeadURL(user.uHead, "80x80"));
					// 优先显示备注名
					if (!CommonUtil.isEmptyString(user.qun_remark)) {
						holder.nameTv.setText(user.qun_remark);
					} else {
						holder.nameTv.setText(user.userName);
					}
					holder.userIv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A member at (0, 0) has no position yet, so tapping the avatar only
							// shows a toast.
							if (user.lat == 0 && user.lng == 0) {
								Toast.makeText(MainActivity.this, "未定位", Toast.LENGTH_SHORT).show();
							} else {
								GeoPoint lastCenter = mMapView.getMapCenter();
								GeoPoint pt = new GeoPoint((int) (user.lat * 1e6), (int) (user.lng * 1e6));
								// 家人的坐标是WGS84,需要转换为百度坐标
								if (!FamilyApp.me.id.equals(user.id)) {
									pt = LatLonUtil.fromWgs84ToBaidu(pt);
								}
								// A tap re-centers only when the map has moved more than 10 E6
								// units (0.00001 degrees) from the member, or when a different
								// avatar was tapped last. Repeated taps on the same centered
								// member do nothing.
								if (Math.abs((lastCenter.getLatitudeE6() - pt.getLatitudeE6())) > 10
										|| Math.abs((lastCenter.getLongitudeE6() - pt.getLongitudeE6())) > 10
										|| lastTap != (position)) {
									// 切换item
									lastTap = position;
									// Zooms in to at least level 16 and never zooms out. The
									// earlier popups are hidden so only the tapped member's popup
									// stays open.
									if (mMapView.getZoomLevel() < 16) {
										mMapView.getController().setZoom(16);
									}
									mMapView.getController().setCenter(pt);
									queryPOI(pt);
									mFamilyOverlay.showPopup(false);
									mPoiOverlay.showPopup(false);
									mFenceOverlay.showPopup(false);
									mFamilyOverlay.onTap(position);
								}
							}
						}
					});
					familyLayout.addView(view, 0, addBtn.getLayoutParams());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	// oldZoomLevel不会被更新
	int oldZoomLevel;

	@Override
	public void onMapMoveFinish() {
		boolean case1 = false, case2 = false;
		if (mMapView.getZoomLevel() < oldZoomLevel) {
			case1 = true;
		}
		Log.e("DEBUG", "onMapMoveFinish oldZoom=" + oldZoomLevel + ", currentZoom=" + mMapView.getZoomLevel());
		// oldZoomLevel keeps its default of 0, so this makes case1 true, and the POI search runs
		// after every move.
		if (oldZoomLevel == 0)
			case1 = true;
		// Below zoom 14, the fence and POI overlays are taken off the map. queryPOI uses the same
		// threshold.
		if (mMapView.getZoomLevel() < 14) {
			mMapView.getOverlays().remove(mFenceOverlay);
			mMapView.getOverlays().remove(mPoiOverlay);
			mMapView.getOverlays().remove(mFenceGeoOverlay);
		} else {
			// Membership of the fence marker overlay stands for both fence overlays, so they are
			// added back as a pair.
			if (!mMapView.getOverlays().contains(mFenceOverlay)) {
				mMapView.getOverlays().add(mFenceGeoOverlay);
				mMapView.getOverlays().add(mFenceOverlay);
			}
			if (!mMapView.getOverlays().contains(mPoiOverlay)) {
				mMapView.getOverlays().add(mPoiOverlay);
			}
		}

		GeoPoint newCenter = mMapView.getMapCenter();
		Projection p = mMapView.getProjection();
		// 中心点移动超过120像素时重新搜索POI
		if (oldCenter != null && newCenter != null) {
			Point oldPoint = p.toPixels(oldCenter, null);
			Point newPoint = p.toPixels(newCenter, null);

			// A jump of more than 120 px on either screen axis counts as a real pan.
			if (Math.abs(oldPoint.x - newPoint.x) > 120 || Math.abs(oldPoint.y - newPoint.y) > 120) {
				case2 = true;
			}
		}
		if (case1 || !case1 && case2) {
			queryPOI();
		}
		// A copy of the center is kept, so later map changes cannot alter this reference point.
		oldCenter = new GeoPoint(mMapView.getMapCenter().getLatitudeE6(), mMapView.getMapCenter().getLongitudeE6());
		Log.d(TAG, "onMapMoveFinish()" + case1 + case2);
		mMapView.refresh();
	}

	/**
	 * Requests the family list only when a user is logged in. The result comes back to callback as
	 * request type 1018.
	 */
	private Runnable queryListTask = new Runnable() {
		public void run() {
			if (FamilyApp.me != null) {
				mServiceAdapter.getUserFamily();
			}
		}
	};

	// 先搜索附近的医院,结果返回后再搜索公安局
	private void queryPOI(final GeoPoint getPoint) {
		// After a 400 ms delay, clears the POI overlay and starts the hospital search around the
		// map center. A -1 return from the search call is logged.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPoiOverlay != null) {
					mPoiOverlay.removeAll();
					mPoiOverlay.clear();
				}
				// Resetting to SC_HOSPITAL makes the next result be treated as the hospital result,
				// which starts the chain again.
				mPOISearchType = SC_HOSPITAL;
				// The search is posted through mHandler and uses mSearch, which onResume creates.
				if (mSearch.poiSearchNearBy("医院", mMapView.getMapCenter(), 1000) == -1) {
					Log.d(TAG, "POI搜索失败");
				}
			}
		}, 400);
	}

	/**
	 * Starts the hospital-then-police chain immediately, but only at zoom 14 or more. At lower
	 * zoom it just clears the overlay.
	 */
	private void queryPOI() {
		if (mMapView.getZoomLevel() >= 14) {
			GeoPoint getPoint = mMapView.getMapCenter();
			if (mPoiOverlay != null) {
				mPoiOverlay.removeAll();
				mPoiOverlay.clear();
			}
			mPOISearchType = SC_HOSPITAL;
			if (mSearch.poiSearchNearBy("医院", mMapView.getMapCenter(), 1000) == -1) {
				Log.d(TAG, "POI搜索失败");
			}
		} else {
			mPoiOverlay.clear();
		}
	}

	/**
	 * Stores the manager and starts it. onCreate calls this before the layout is inflated.
	 */
	public void setBMapManager(BMapManager manager) {

		mBMapManager = manager;

		mBMapManager.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent intent = new Intent(this, ProfileActivity.class);
		if (position == 0) {
			intent.putExtra("com.quavivio.app.family.CLICKED_USER", FamilyApp.me);
		} else {
			intent.putExtra("com.quavivio.app.family.CLICKED_USER", mFamilyAdapter.getItem(position));
		}
		startActivityForResult(intent, 1003);
	}

	/**
	 * MENU按钮响应事件
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		// Returning false stops any options menu from appearing, so the key only toggles the side
		// menu.
		menu.toggle();
		return false;
	}

	@Override
	public void onClickMapPoi(MapPoi arg0) {

	}

	@Override
	public void onGetCurrentMap(Bitmap arg0) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwards state saving to the map view so it can keep its own state across recreation.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onGetOfflineMapState(int arg0, int arg1) {

	}

	@Override
	public void onMapAnimationFinish() {

	}

	@Override
	public void onMapLoadFinish() {
	}

	// 以给定点为中心生成一个绿色半透明的正方形图形
	public Graphic drawSquare(GeoPoint geopoint) {
		Log.e("FDEBUG", "DRAW LAT=" + geopoint.getLatitudeE6() + ", lng=" + geopoint.getLongitudeE6());
		// The corners lie 10000 E6 units (0.01 degrees) from the center on each axis, so the
		// square spans 0.02 degrees per side.
		GeoPoint geoPoint1 = new GeoPoint(geopoint.getLatitudeE6() - 10000, geopoint.getLongitudeE6() - 10000);
		GeoPoint geoPoint2 = new GeoPoint(geopoint.getLatitudeE6() + 10000, geopoint.getLongitudeE6() + 10000);
		Geometry squareGeometry = new Geometry();
		squareGeometry.setEnvelope(geoPoint1, geoPoint2);
		// 设定样式
		Symbol squareSymbol = new Symbol();
		Symbol.Color squareColor = squareSymbol.new Color();
		squareColor.red = 0;
		squareColor.green = 255;
		squareColor.blue = 0;
		// Alpha 0x7e is 126 of 255, roughly half opaque.
		squareColor.alpha = 0x7e;

		squareSymbol.setSurface(squareColor, 1, 3);
		Graphic squareGraphic = new Graphic(squareGeometry, squareSymbol);
		return squareGraphic;

	}

	/**
	 * Requests member tracks starting at the stored timestamp, and only when a user is logged in.
	 * The results come back as request type 1023.
	 */
	private Runnable queryLBSTask = new Runnable() {
		public void run() {
			if (FamilyApp.me != null) {
				mServiceAdapter.tracking("", timestamp);
			}
		}
	};

}
