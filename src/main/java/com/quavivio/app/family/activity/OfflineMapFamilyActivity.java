/*
 * Keeps hotCitys as the full list while the adapter shows either it or search results. onCreate
 * builds the layout and the search module, then starts and binds the offline-map service. Once the
 * bind completes, serviceReady registers this activity for list updates, takes the city list and
 * asks Baidu for the current city. The geocode result adds that city near the top, hands the list
 * to the service and resumes downloads, while row buttons call the service directly and the
 * service's callback replaces the whole list.
 */
package com.quavivio.app.family.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MKOLSearchRecord;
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
import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.OfflineMapCity;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.service.OfflineMapItem;
import com.quavivio.app.family.service.OfflineMapFamilyService;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.widget.SearchBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists offline-map cities from OfflineMapFamilyService and lets the user download, update or delete
 * them. List changes arrive through callback().
 */
public class OfflineMapFamilyActivity extends ExActivity implements View.OnClickListener, FamilyAppService.ServiceCallback {

	private static String TAG = OfflineMapActivity.class.getSimpleName();
	private ListView listViewHotCitys;
	private Button backBtn;

	private MKSearch mSearch = null;	// 搜索模块
	private SearchBar mSearchBar;
	/**
	 * Null until serviceReady runs. onInputClear and the address callback both use it, and setData
	 * ignores null, so clearing the input before the bind leaves the rows unchanged.
	 */
	private ArrayList<OfflineMapItem> hotCitys;

	private OfflineMapAdapter adapterHotCity;
	private OfflineMapFamilyService mBoundService;
	/**
	 * Holds the return value of bindService, so it is true as soon as the bind is requested, even
	 * before onServiceConnected runs.
	 */
	private boolean mIsBound;
	/**
	 * mBoundService stays null until the bind completes. The search, address-result and row click
	 * handlers all dereference it without a check.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((OfflineMapFamilyService.LocalBinder)service).getService();
			// serviceReady is called from here, on the main thread, and only after mBoundService
			// has been set.
			serviceReady();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBoundService = null;
		}
	};

	/**
	 * Runs only once the service is connected. mSearch was already created in onCreate, so the
	 * reverse geocode can be issued here.
	 */
	private void serviceReady() {
		mBoundService.registerServiceCallback(this);
		// hotCitys is only stored here and not given to the adapter. Rows appear once the geocode
		// result, a service callback or a cleared search passes a list to setData.
		hotCitys = mBoundService.getCityList();
		// 根据当前定位, 自动搜索当前所在城市
		if (FamilyApp.currentLocation != null) {
			// The result arrives in onGetAddrResult, which adds the city the user is in to the
			// list.
			mSearch.reverseGeocode(LatLonUtil.fromLatLngToGeoPoint(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Pans the window instead of resizing it, so the search input stays visible while the
		// keyboard is open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The window feature is requested before this call, because Android rejects feature
		// requests once content has been set.
		setContentView(R.layout.activity_offline_map);
		// Must run before the adapter is attached below, since listViewHotCitys is looked up here.
		initLayout();
		// Must run before bindService below, because serviceReady() uses mSearch.
		initSearch();

		// Without mounted external storage the service is never bound. mBoundService then stays
		// null, and onDestroy skips the unbind.
		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSDPresent) {
			// Starting the service as well as binding it keeps it running after this activity
			// unbinds, until it is stopped.
			Intent intentService = new Intent(OfflineMapFamilyActivity.this, OfflineMapFamilyService.class);		
			startService(intentService);
			mIsBound = bindService(new Intent(this, OfflineMapFamilyService.class), mConnection, Context.BIND_AUTO_CREATE);
			// The adapter starts with an empty list. It is created only in this branch, so
			// adapterHotCity stays null when there is no storage.
			adapterHotCity = new OfflineMapAdapter(this);
			listViewHotCitys.setAdapter(adapterHotCity);
		} else {
			// finish does not cut onCreate short, so the toast still shows. Since nothing was
			// bound, onDestroy has nothing to unbind.
			finish();
			Toast.makeText(this, "SD卡不存在，您无法安装离线地图", Toast.LENGTH_SHORT).show();
		}

	}

	private void initLayout() {
		backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		mSearchBar = (SearchBar) findViewById(R.id.searchBar);
		mSearchBar.getInputEditText().setHint("输入城市名称");
		// Both handlers work on the adapter, so they depend on onCreate having taken the storage
		// branch.
		mSearchBar.setSearchbarEventListener(new SearchBar.SearchbarEventListener() {

			@Override
			public void onInputClear() {
				// Clearing the input puts the full hot-city list back in place of the search
				// results.
				adapterHotCity.setData(hotCitys);
				adapterHotCity.notifyDataSetChanged();
			}

			@Override
			public void onIMESearchClick() {
				// A search runs only on the keyboard's search action; typing alone changes
				// nothing.
				doSerach();

			}
		});

		listViewHotCitys = (ListView) findViewById(R.id.ListView_off_search_hotcity);
	}

	// 初始化搜索模块，注册搜索事件监听
	private void initSearch() {
		// A fresh MKSearch tied to the application's map manager. Its listener receives every
		// result type, but only address results are handled.
		mSearch = new MKSearch();
		mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Any nonzero error, or a null result, is only logged.
				if (error == 0 && res != null) {
					// The geocoded city name is matched against the offline-map catalogue through
					// the service's search, so a city with no offline map adds nothing.
					String city = res.addressComponents.city;
					if (!CommonUtil.isEmptyString(city)) {
						ArrayList<MKOLSearchRecord> records = mBoundService.searchCity(city);
						if (records != null && records.size() > 0) {
							// Only the first match for the geocoded city name is used.
							MKOLSearchRecord r = records.get(0);
							boolean isExisted = false;
							// The city is added only if no entry has the same city id.
							for (OfflineMapItem exist : hotCitys) {
								if (exist.getCityId() == r.cityID) {
									isExisted = true;
									break;
								}
							}
							if (!isExisted) {
								// Inserts at index 1 so the first entry keeps its place: [A, B]
								// becomes [A, C, B]. A list of 0 or 1 entries gets the city
								// appended: [A] becomes [A, C].
								if (hotCitys.size() > 1)
									hotCitys.add(1, new OfflineMapItem(r.cityID, r.cityName, 0, false, r.size, 0));
								else
									hotCitys.add(new OfflineMapItem(r.cityID, r.cityName, 0, false, r.size, 0));
							}
							// The service returns the list to use from now on. hotCitys is
							// replaced by it before it is handed to the adapter.
							hotCitys = mBoundService.updateHotCityList(hotCitys);
							adapterHotCity.setData(hotCitys);
							adapterHotCity.notifyDataSetChanged();
							// Downloads are resumed after every geocode that found a matching
							// city, whether or not that city was new.
							mBoundService.ContinueDownCity();
						}
					}

				} else {
					Log.d(TAG, "错误号:" + error);
				}

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int arg1) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
		}

	}

	/**
	 * Empty input does nothing. A null result leaves the current list as it is. Results replace
	 * only what the adapter shows, and hotCitys is kept. Every result is built as not downloaded
	 * (state 0).
	 */
	private void doSerach() {
		// The text is passed to searchCity as typed, with no trimming here.
		String inStr = mSearchBar.getInputEditText().getText().toString();
		if (CommonUtil.isEmptyString(inStr)) {
			return;
		}
		ArrayList<MKOLSearchRecord> records = mBoundService.searchCity(inStr);
		// A non-null but empty result shows an empty list, while a null result keeps the current
		// rows.
		if (records != null) {
			ArrayList<OfflineMapItem> mapRecord = new ArrayList<OfflineMapItem>();
			for (MKOLSearchRecord mkolSearchRecord : records) {
				mapRecord.add(new OfflineMapItem(mkolSearchRecord.cityID, mkolSearchRecord.cityName, 0, false, mkolSearchRecord.size, 0));
			}
			// setData calls notifyDataSetChanged itself, so the rows change at once.
			adapterHotCity.setData(mapRecord);
		}
	}

	/**
	 * Returns false for an empty list.
	 */
	private boolean isIn(List<OfflineMapCity> list, int cityID) {
		// Scans in order and stops at the first entry whose city id matches, so duplicate entries
		// make no difference.
		for (OfflineMapCity c : list) {
			if (c.getCityID() == cityID)
				return true;

		}
		return false;
	}

	/**
	 * records is never null. setData stores the given list itself, not a copy, so later changes to
	 * that list show after notifyDataSetChanged.
	 */
	public class OfflineMapAdapter extends BaseAdapter {

		private class ViewHolder {
			public Button downloadBtn;
			public TextView cityName;
			public TextView size;
			public TextView cityState;
			public Button updateBtn;
		}

		private Context context;
		private ArrayList<OfflineMapItem> records;

		public OfflineMapAdapter(Context context) {

			this.context = context;

			records = new ArrayList<OfflineMapItem>();
		}

		@Override
		public int getCount() {
			// Counts whatever list was last passed to setData, which may be hotCitys or a list of
			// search results.
			return records.size();
		}

		/**
		 * Empties the list in place. Because setData keeps the caller's list, this also empties
		 * hotCitys or the search list when that is the one being shown.
		 */
		public void clear() {
			if (records != null)
				records.clear();
		}

		public void setData(ArrayList<OfflineMapItem> records) {
			// A null list is ignored and the previous rows stay.
			if (records != null) {
				this.records = records;
				notifyDataSetChanged();
			}

		}

		@Override
		public OfflineMapItem getItem(int arg0) {
			return records.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the id, so ids do not stay with a city when the list is
			// replaced.
			return arg0;
		}

		/**
		 * State codes 0 to 4 are not downloaded, downloading, waiting, paused and downloaded. Any
		 * other value shows an empty string.
		 */
		private String getStatus(int statu) {
			String rtnStr = "";
			switch (statu) {
			case 0:
				rtnStr = "(未下载)";
				break;
			case 1:
				rtnStr = "正在下载...";
				break;
			case 2:
				rtnStr = "(等待下载)";
				break;
			case 3:
				rtnStr = "(暂停)";
				break;
			case 4:
				rtnStr = "(已下载)";
				break;

			}
			return rtnStr;

		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			ViewHolder vh;
			// Declared final so the click listeners created below capture this row's record.
			final OfflineMapItem record = records.get(arg0);
			// A new row has its views looked up once and stored in a holder; a recycled row reads
			// the holder back from its tag.
			if (convertView == null) {
				vh = new ViewHolder();

				// Inflating with a null parent means the layout_ attributes on the row's root are
				// not applied.
				convertView = LayoutInflater.from(context).inflate(R.layout.offline_map_item, null);
				vh.cityName = (TextView) convertView.findViewById(R.id.cityName);
				vh.cityState = (TextView) convertView.findViewById(R.id.cityState);
				vh.updateBtn = (Button) convertView.findViewById(R.id.updateBtn);
				// The buttons carry the holder so their click handlers can reach the sibling views
				// of the same row.
				vh.updateBtn.setTag(vh);
				vh.downloadBtn = (Button) convertView.findViewById(R.id.downloadBtn);
				vh.downloadBtn.setTag(vh);
				vh.size = (TextView) convertView.findViewById(R.id.size);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Listeners are set again on every call because recycled views would otherwise act on
			// the record of an earlier row.
			vh.downloadBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A downloaded city (state 4) is deleted. Otherwise a download is started. It
					// shows as running if nothing else is undownloaded, and as waiting otherwise.
					if (record.getDownloadState() == 4) {
						// The row's text is not changed here. It changes only when getView runs
						// again with an updated record.
						mBoundService.deleteCity(record);
					} else {
						ViewHolder vh = (ViewHolder) v.getTag();
						TextView cityState = vh.cityState;
						int size = mBoundService.getUndownloadedSize();
						if (size == 0)
							cityState.setText("正在下载...");
						else
							cityState.setText("(等待下载)");
						vh.updateBtn.setVisibility(View.GONE);
						// The status text and buttons are changed before the service is asked, so
						// the row shows the request at once.
						mBoundService.startDownloadCity(record);
					}
					// The button stays disabled until the next getView sets it again from the
					// record's state.
					v.setEnabled(false);
				}
			});
			// An update starts the download again and disables both buttons of the row.
			vh.updateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ViewHolder vh = (ViewHolder) arg0.getTag();
					// Both buttons stay disabled until a later getView resets them from the
					// record's state. The status text is left as it was.
					vh.downloadBtn.setEnabled(false);
					mBoundService.startDownloadCity(record);
					arg0.setEnabled(false);

				}
			});
			// Visibility is set on every call, because a recycled row could still carry the
			// visibility left by an earlier record.
			if (record.isHasUpdate())
				vh.updateBtn.setVisibility(View.VISIBLE);
			else
				vh.updateBtn.setVisibility(View.GONE);
			// The status is always rewritten from the record, replacing any text that a click set
			// on this recycled view.
			vh.cityState.setText(getStatus(record.getDownloadState()));
			// The button is enabled only in states 0, 3 and 4. While downloading or waiting (1, 2)
			// it stays disabled.
			if (record.getDownloadState() == 0 || record.getDownloadState() == 3 || record.getDownloadState() == 4) {
				vh.downloadBtn.setEnabled(true);
			} else {
				vh.downloadBtn.setEnabled(false);
			}
			// State 4 turns the same button into a delete button. The click handler tests the same
			// state, so the label and the action agree.
			if (record.getDownloadState() == 4) {
				vh.downloadBtn.setText("删除");
			} else
				vh.downloadBtn.setText("下载");
			vh.cityName.setText(record.getCityName());
			vh.size.setText(CommonUtil.getFileSize(record.getSize()));

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a connected service is unregistered; the callback is removed first, so the service
		// does not call back into a destroyed activity. A bind is undone even before it completes.
		if (mBoundService != null) {
			mBoundService.unregisterServiceCallback();
		}
		if (mIsBound) {
			// unbindService gets the same connection object that was passed to bindService, as
			// Android requires.
			unbindService(mConnection);
		}

		if (mSearch != null) {
			mSearch = null;
		}

	}

	@Override
	public void callback(int messageId, Result result) {
		// result.obj is expected to hold the whole new city list. It replaces hotCitys.
		hotCitys = (ArrayList<OfflineMapItem>) result.obj;
		adapterHotCity.setData(hotCitys);
	}

}
