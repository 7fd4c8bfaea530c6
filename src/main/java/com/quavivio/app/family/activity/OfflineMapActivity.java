/*
 * Lets the user pick cities for offline map download, using the Baidu map SDK and
 * OfflineMapService. It needs mounted external storage; otherwise it finishes with a toast.
 * Otherwise it loads the downloading, downloaded and queued cities from OfflineMapTableManager,
 * then starts and binds the service. Once bound, serviceReady fetches the hot city list and the
 * queue and starts a reverse geocode whose result puts the user's own city second in the list.
 * Each row's label and button come from those three collections, and service callbacks reload them
 * from the manager.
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.OfflineMapCity;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.service.FamilyAppService;
import com.quavivio.app.family.service.OfflineMapService;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.util.OfflineMapTableManager;
import com.quavivio.app.family.widget.SearchBar;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapActivity extends ExActivity implements View.OnClickListener,FamilyAppService.ServiceCallback{

	private final static String TAG = OfflineMapActivity.class.getSimpleName();
	/**
	 * Hot cities from the service, plus the user's own city once the reverse geocode returns. Null
	 * until the service is bound.
	 */
	private ArrayList<MKOLSearchRecord> hotCitys;
	/**
	 * Cities queued but not yet downloaded. Loaded from the manager in onCreate and callback, and
	 * from the service's tasks in serviceReady.
	 */
	private ArrayList<OfflineMapCity> undownloadeds;
	private ArrayList<OfflineMapCity> downloadeds;
	private MKSearch mSearch = null;
    private ListView listViewHotCitys;
    private OfflineMapService mBoundService;
    private OfflineMapAdapter adapterHotCity;
    private SearchBar mSearchBar;
    private Button backBtn;
    /**
     * The city currently downloading, or null when none is.
     */
    private OfflineMapCity currentCity;
    private OfflineMapTableManager manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_offline_map);
		initLayout();
		initSearch();
		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isSDPresent){
			Log.e("DEBUG", "SD CARD EXIST");
			manager = new OfflineMapTableManager(this);
			currentCity = manager.getDownloadingCity();
			downloadeds = manager.getDownloadedCitys();
			undownloadeds = manager.getUnDownloadedCitys();
			Intent intent = new Intent(this, OfflineMapService.class);
			// Starting the service as well as binding it keeps it alive independently of this
			// activity's binding, so downloads can continue after unbindService.
			this.startService(intent);
			bindService(new Intent(this, OfflineMapService.class), mConnection, Context.BIND_AUTO_CREATE);
			// The adapter starts with an empty list; rows appear only after setData supplies one.
			adapterHotCity = new OfflineMapAdapter(this);
			listViewHotCitys.setAdapter(adapterHotCity);
		}else{
			Log.e("DEBUG", "SD CARD NOT EXIST");
			// Without storage nothing is bound or created, so the null checks in onDestroy skip
			// the service and the adapter.
			finish();
			Toast.makeText(this, "SD卡不存在，您无法安装离线地图", Toast.LENGTH_SHORT).show();
		}
	}

	private void initLayout() {
		backBtn = (Button)findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		mSearchBar = (SearchBar)findViewById(R.id.searchBar);
		mSearchBar.getInputEditText().setHint("输入城市名称");
		mSearchBar.setSearchbarEventListener(new SearchBar.SearchbarEventListener() {
			
			@Override
			public void onInputClear() {
				// Clearing the search input switches the list back from search results to the hot
				// cities.
				adapterHotCity.setData(hotCitys);
				adapterHotCity.notifyDataSetChanged();
			}
			
			@Override
			public void onIMESearchClick() {
				doSerach();
			}
		});
		listViewHotCitys = (ListView)findViewById(R.id.ListView_off_search_hotcity);
	}

	private void initSearch() {
		// 初始化搜索模块，注册搜索事件监听
        mSearch = new MKSearch();
        // Of all the callbacks, only the address result does any work; the rest are empty.
        mSearch.init(FamilyApp.mApp.getBMapMan(), new MKSearchListener(){
            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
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
            
            //在此处理地址信息查询结果
            @Override
            public void onGetAddrResult(MKAddrInfo res, int error) {
            	// Only an error code of 0 with a result is handled. Anything else is just logged.
            	if(error == 0 && res != null){
            		String city = res.addressComponents.city;
            		if(!CommonUtil.isEmptyString(city)){
            			ArrayList<MKOLSearchRecord> records = mBoundService.searchCity(city);
            			if(records != null && records.size() > 0){
            				// The first search match is taken as the user's city.
            				MKOLSearchRecord currentLocationCityRecord = records.get(0);
            				boolean isIn = false;
            				// Matching by cityID keeps the user's city from being added twice.
            				for(MKOLSearchRecord item :hotCitys){
            					if(item.cityID == currentLocationCityRecord.cityID){
            						isIn = true;
            						break;
            					}
            				}
            				if(!isIn){
            					// Insertion at index 1 keeps the first entry first. For example,
            					// [A,B,C] becomes [A,X,B,C]. With one entry or none, the city is
            					// appended instead, so [A] becomes [A,X].
            					if(hotCitys.size() > 1){
            						hotCitys.add(1, currentLocationCityRecord);
            					}else{
            						hotCitys.add(currentLocationCityRecord);
            					}
            				}
                			// Points the adapter back at the hot list, replacing any search
                			// results on screen.
                			adapterHotCity.setData(hotCitys);
                			adapterHotCity.notifyDataSetChanged();
            			}
            		}
            		
            	}else{
            		Log.d(TAG, "错误号:"+error);
            	}
            }
            
            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int iError) {
            }

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0,
					int arg1) {
				
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {
				
			}
        });
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_button:finish();
				break;
		}
		
	}
	
	private void doSerach() {
		String input = mSearchBar.getInputEditText().getText().toString();
		// Empty input leaves the current list as it is.
		if (CommonUtil.isEmptyString(input)) {	
			return;
		}
		ArrayList<MKOLSearchRecord> temps = mBoundService.searchCity(input);
		// A null search result keeps the rows already shown.
		if(temps != null){
			adapterHotCity.setData(temps);
			adapterHotCity.notifyDataSetChanged();
		}
	}
	
	public class OfflineMapAdapter extends BaseAdapter{
		private ArrayList<MKOLSearchRecord> records;
		private Context context;
		
		public OfflineMapAdapter(Context context) {
			this.context = context;
			this.records = new ArrayList<MKOLSearchRecord>();
		}

		@Override
		public int getCount() {
			return records.size();
		}
		
		public void clear() {
			if (records != null)
				records.clear();
		}
		
		/**
		 * Null is ignored. The adapter holds the given list itself, so later changes to that list
		 * show on the next notifyDataSetChanged.
		 */
		public void setData(ArrayList<MKOLSearchRecord> record){
			if(record != null){
				this.records = record;
			}
		}

		@Override
		public MKOLSearchRecord getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final MKOLSearchRecord record = records.get(position);
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.offline_map_item, null);
				holder.cityName = (TextView) view.findViewById(R.id.cityName);
				holder.cityState = (TextView) view.findViewById(R.id.cityState);
				holder.downloadBtn = (Button)view.findViewById(R.id.downloadBtn);
				// The button carries its row's state label as a tag, so the click handler can
				// update that label directly.
				holder.downloadBtn.setTag(holder.cityState);
				holder.size = (TextView)view.findViewById(R.id.size);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			// The listener is replaced on every bind because a recycled row may now show a
			// different record; it captures this row's final record.
			holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//设置字段
					OfflineMapCity city = new OfflineMapCity();	
					city.setCityID(record.cityID);
					city.setCityName(record.cityName);
					city.setRatio(0);
					city.setSize(record.size);		
					city.setStatus(0);
					TextView state = (TextView)v.getTag();
					// An empty queue means this city starts downloading at once. Otherwise it
					// waits behind the queued ones.
					if(mBoundService.getQueueSize() == 0){
						//设置当前下载状态为正在下载
						city.setStatus(2);
						state.setText("正在下载...");
					}else{
						state.setText("(等待下载)");
					}
					//启动下载
					mBoundService.addToQueue(city);
					// Disabling the button stops the same city being queued twice from this row.
					v.setEnabled(false);
				}
			});
			//当前状态
			holder.cityState.setText("(未下载)");
			holder.downloadBtn.setEnabled(true);
			if(downloadeds != null ){
				if(isIn(downloadeds, record.cityID)){
					holder.cityState.setText("(已下载)");
					holder.downloadBtn.setEnabled(false);
				}
			}
			if(undownloadeds != null){
				if(isIn(undownloadeds, record.cityID)){
					holder.downloadBtn.setEnabled(false);
					holder.cityState.setText("(等待下载)");
				}
			}
			if(currentCity != null && currentCity.getCityID() == record.cityID ){
				holder.downloadBtn.setEnabled(false);
				holder.cityState.setText("正在下载...");
			}
			holder.cityName.setText(record.cityName);
			holder.size.setText(CommonUtil.getFileSize(record.size));
			if(currentCity != null){
			Log.d(TAG, "curren city:"+currentCity.getCityID()+ "item position:"+position + "item city id:"+record.cityID+"item city name:"+record.cityName+"item status:"+ holder.cityState.getText()+ "item button enable:"+holder.downloadBtn.isEnabled());
			}
			return view;
		}
		
		private class ViewHolder{
			public TextView size;
			public TextView cityName;
			public TextView cityState;
			public Button downloadBtn;
		}
	}
	
	/**
	 * A linear scan that matches on cityID only.
	 */
	private boolean isIn(List<OfflineMapCity> list,int cityID){
		for(OfflineMapCity city : list){
			if(city.getCityID() == cityID){
				return true;
			}
		}
		return false;
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	    	mBoundService = ((OfflineMapService.LocalBinder)service).getService();
	        serviceReady();
	    }
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        // Because it is running in our same process, we should never
	        // see this happen.
	    	mBoundService = null;
	    }
	};
	
	/**
	 * Runs on every connection. It registers this activity for download callbacks and loads the
	 * hot cities. It starts a reverse geocode only when a location is known, converting latitude
	 * and longitude to a GeoPoint through LatLonUtil.
	 */
	private void serviceReady() {
		//注册回调
		mBoundService.registerServiceCallback(this);
		hotCitys = mBoundService.getHotCityList();
		if(FamilyApp.currentLocation != null){
			GeoPoint point = LatLonUtil.fromLatLngToGeoPoint(FamilyApp.currentLocation.getLatitude(), FamilyApp.currentLocation.getLongitude());
			mSearch.reverseGeocode(point);
		}
		// The service's task list replaces the queue loaded from the manager in onCreate.
		undownloadeds = mBoundService.getTasks();
		adapterHotCity.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before unbinding stops the service from calling back into this activity.
		if(mBoundService != null){
			mBoundService.unregisterServiceCallback();
			unbindService(mConnection);
		}
		if(adapterHotCity != null){
			adapterHotCity.clear();
		}
		if(hotCitys != null){
			hotCitys.clear();
		}
		if(downloadeds != null){
			downloadeds.clear();
		}
		if(undownloadeds != null){
			// The reference is dropped rather than cleared, so the list's contents are left
			// untouched.
			undownloadeds = null;
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// An arg1 of 1 clears the current city. Any other value takes the downloading city from
		// obj.
		if(result.arg1 == 1){
			currentCity = null;
		}else{
			currentCity = (OfflineMapCity) result.obj;
		}
		// Downloaded and queued lists are reloaded from the manager so row labels match the new
		// state.
		downloadeds = manager.getDownloadedCitys();
		undownloadeds = manager.getUnDownloadedCitys();
		adapterHotCity.notifyDataSetChanged();
	}

}
