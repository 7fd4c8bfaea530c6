/*
 * Background service that owns the Baidu offline-map engine and keeps the download list that the
 * offline-map screen shows. onCreate builds the engine on a private MapView. onStartCommand scans
 * the disk, builds the hot-city list and reads the engine's download records into updateMapList.
 * Clients bind through LocalBinder and call the start, resume or delete methods, each of which
 * then refreshes updateMapList. Progress arrives in onGetOfflineMapState, which shows a progress
 * notification, merges the records into mArrayListOfflineItems through updateHotCityList and
 * reports the merged list to the registered callback.
 */
package com.quavivio.app.family.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.activity.OfflineMapFamilyActivity;
import com.quavivio.app.family.bean.OfflineMapCity;
import com.quavivio.app.family.bean.Result;

import java.util.ArrayList;

public class OfflineMapFamilyService extends Service implements MKOfflineMapListener {	
	/**
	 * Logs go out under OfflineMapService's name.
	 */
	private static final String TAG = OfflineMapService.class.getSimpleName();	
	private NotificationManager mNM;	
	/**
	 * Created in onCreate and nulled in onDestroy; every public method expects it to be set.
	 */
	private MKOfflineMap mOffline = null;
	
	/**
	 * Latest snapshot of the engine's download records. It is null until refreshUpdateMapList
	 * first runs and is never null afterwards.
	 */
	private ArrayList<MKOLUpdateElement> updateMapList = null;	
	/**
	 * Its controller is what the engine is initialised with; the view is not attached to any
	 * layout here.
	 */
	private MapView mMapView = null;	
	/**
	 * True until the first progress event of a download round. It is reset when a city reaches
	 * 100, so the next round's first event again refreshes the list and notifies the callback
	 * once.
	 */
	private boolean mFirstUpdateView = true;
	/**
	 * Holds at most one listener, and registering again replaces it. Every callback fires with
	 * code 0 and the merged city list as result.obj.
	 */
	private FamilyAppService.ServiceCallback mServiceCallback;	
	private OfflineMapCity currentCity;
	
	/**
	 * The list shown to clients. updateHotCityList adopts whatever list it is given, so this may
	 * be the same object a client holds.
	 */
	private ArrayList<OfflineMapItem> mArrayListOfflineItems;
	
	public OfflineMapCity getCurrentCity() {
		return currentCity;
	}
	
	public void registerServiceCallback(FamilyAppService.ServiceCallback callback) {
		mServiceCallback = callback;
	}
	
	public void unregisterServiceCallback() {
		mServiceCallback = null;
	}
	
		/**
		 * Any int serves as the notification ID as long as notify and cancel use the same one.
		 * Sharing it lets the finish notification replace the progress one.
		 */
		private int NOTIFICATION = R.layout.change_sex_dialog;//随便选的一个layout

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mOffline = new MKOfflineMap();
		// The map view is built on FamilyApp.mActivity, so that activity must be set before this
		// service is created.
		mMapView = new MapView(FamilyApp.mActivity);
		// Registers this service as the listener, which routes engine events to
		// onGetOfflineMapState.
		mOffline.init(mMapView.getController(), this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand Received start id " + startId + ": " + intent);
		// Scan first so getAllUpdateInfo sees maps already on disk before the lists are built.
		mOffline.scan();
		// Rebuilt on every start command, so download state merged earlier is dropped until the
		// next merge.
		mArrayListOfflineItems = collectCityList();
		refreshUpdateMapList();
		for (MKOLUpdateElement ue : updateMapList) {
			Log.e("FDEBUG", "CITY="+ue.cityName+", DOWNLOAD STATUS="+ue.status);
		}
		return START_STICKY; // run until explicitly stopped.
	}
	
	public ArrayList<MKOLSearchRecord> searchCity(String text) {
		return mOffline.searchCity(text);
	}
	
	public ArrayList<MKOLSearchRecord> getHotCityList() {
		// Same order as collectCityList, but returns raw engine records with no download state.
		ArrayList<MKOLSearchRecord> records = new ArrayList<MKOLSearchRecord>();
		// Assumes the offline city list is non-empty; get(0) throws IndexOutOfBoundsException
		// otherwise.
		records.add(mOffline.getOfflineCityList().get(0));	// 全国地图放在热门首位
		for (MKOLSearchRecord r : mOffline.getHotCityList()) {
			records.add(r);
		}
		return records;
	}
	
	/**
	 * Removing first drops any partial data, so the city downloads again from zero.
	 */
	public void startDownloadCity(OfflineMapItem item) {
		// 先删除并暂停原来的下载再重新开始（如果是暂停的话pause不会有影响）
		mOffline.remove(item.getCityId());
		mOffline.pause(item.getCityId());
		mOffline.start(item.getCityId());
		// Refreshes the snapshot so hasUpdate, getUndownloadedSize and later merges see the new
		// state.
		refreshUpdateMapList();
	}
	
	public void deleteCity(OfflineMapItem deleteItem) {
		Log.d("FDEBUG", "REMOVE CITY="+deleteItem.getCityName());		
		// The merge below only touches cities still in the update list, so the deleted item's
		// state is reset here directly.
		deleteItem.setDownloadState(0);
		mOffline.remove(deleteItem.getCityId());
		refreshUpdateMapList();
		// The callback gets the merged list at once instead of waiting for a progress event.
		if (mServiceCallback != null) {
			Result result = new Result();
			result.arg1 = 0;
			result.obj = updateHotCityList(mArrayListOfflineItems);
			mServiceCallback.callback(0, result);
		}
	}
	
	/**
	 * Unlike startDownloadCity, nothing is removed, so a paused download continues from its
	 * current ratio.
	 */
	public void startDownloadSuspendCity(OfflineMapItem item) {
		// 当点下载的时候先把原来的暂停住（如果是暂停的话pause不会有影响）
		mOffline.pause(item.getCityId());
		mOffline.start(item.getCityId());
		refreshUpdateMapList();
	}	
	
	/**
	 * updateMapList is null until onStartCommand or another refresh has run. The same holds for
	 * getUndownloadedSize and ContinueDownCity.
	 */
	public boolean hasUpdate() {
		// True if any record has a newer map version, and false for an empty list.
		for (MKOLUpdateElement ui : updateMapList)
			if (ui.update)
				return true;
		return false;
	}
	
	/**
	 * Replaces the list reference without merging; the next updateHotCityList writes into this
	 * list.
	 */
	public void uploadCityList(ArrayList<OfflineMapItem> arrayListOfflineItems) {
		mArrayListOfflineItems = arrayListOfflineItems;
	}
	
	/**
	 * Restarts every record in status 1, 2 or 3 and leaves records in other statuses alone.
	 */
	public void ContinueDownCity() {
		for (MKOLUpdateElement ui : updateMapList) {
			if (ui.status == 1 || ui.status == 3 || ui.status == 2) {
				// 恢复正在下载、等待和暂停的城市
				if ((ui.status == 3 && ui.ratio == 0) || ui.update) {
					// 未开始下载或有更新的城市先删除再重新下载
					mOffline.remove(ui.cityID);
				}
				// Pause then start is the same pair that startDownloadSuspendCity uses.
				mOffline.pause(ui.cityID);
				// The result is only logged; a refused start is not retried.
				boolean result = mOffline.start(ui.cityID);
				Log.e("FDEBUG", "contine download ok:" + result + "ID:" + ui.cityName+", downloadStatus="+ui.status+", ration="+ui.ratio);
			}
		}
	}
	
	// 用下载信息更新城市列表，列表里没有的城市会被加入
	public ArrayList<OfflineMapItem> updateHotCityList(ArrayList<OfflineMapItem> cityList) {
		// Before the first refresh, the list comes back unchanged.
		if (updateMapList != null) {
			for (MKOLUpdateElement ui : updateMapList) {
				boolean findFlag = false;
				// Linear search by city ID. A record updates at most one item, because the loop
				// breaks on the first match.
				for (OfflineMapItem city : cityList) {
					if (ui.cityID == city.getCityId()) {
						findFlag = true;
						city.setRatio(ui.ratio);
						city.setHasUpdate(ui.update);
						city.setDownloadState(ui.status);
						break;
					} 
				}
				if (!findFlag) {	// 在cityList里面没有找到
					// Records for cities not in the list, such as cities found by search, are
					// appended with their server size and progress.
					cityList.add(new OfflineMapItem(ui.cityID, ui.cityName, ui.status, ui.update, ui.serversize, ui.ratio));
				}
			}
		}
		// The given list becomes the service's list, so later merges and the clear in onDestroy
		// act on the caller's object.
		mArrayListOfflineItems = cityList;		
		return cityList;
	}
	
	public ArrayList<OfflineMapItem> getCityList() {
		return mArrayListOfflineItems;
	}
	
	public ArrayList<OfflineMapItem> collectCityList() {
		// Country map first, then hot cities, all with state 0, no update and ratio 0. Download
		// progress is merged in later by updateHotCityList.
		ArrayList<OfflineMapItem> cityList = new ArrayList<OfflineMapItem>();
		// Same requirement as getHotCityList: the engine's city list must not be empty.
		MKOLSearchRecord country = mOffline.getOfflineCityList().get(0);
		cityList.add(new OfflineMapItem(country.cityID, country.cityName, 0, false, country.size, 0));
		for (MKOLSearchRecord r : mOffline.getHotCityList()) {
			cityList.add(new OfflineMapItem(r.cityID, r.cityName, 0, false, r.size, 0));
		}		
		return cityList;
	}

	@Override
	public void onDestroy() {
		// Cancel the persistent notification.
		mNM.cancel(NOTIFICATION);
		
		// getCityList hands out this same object, so anyone holding it sees it emptied.
		if (mArrayListOfflineItems != null)
			mArrayListOfflineItems.clear();
		// The offline map was initialised with this map view's controller, so it is destroyed
		// before the view.
		if (mOffline != null) {
			mOffline.destroy();
			mOffline = null;
		}
		if (mMapView != null) {
			mMapView.destroy();
			mMapView = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Local binding only: clients in this process get the service object from LocalBinder.
		return mBinder;
	}
	
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {		
		public OfflineMapFamilyService getService() {
			return OfflineMapFamilyService.this;
		}		
	}	
	
	/**
     * Show a notification while this service is running.
     */
    @SuppressWarnings("deprecation")
	private void showNotification(int undownloadCount, String cityName, int ratio) {
        // Each call builds a new notification under the shared ID, which replaces the previous one
        // rather than adding another.
        Notification notification = new Notification(R.drawable.ic_launcher, "正在下载...", System.currentTimeMillis());
        Intent intent = new Intent(this, OfflineMapFamilyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT lets each progress update reuse the same PendingIntent. SINGLE_TOP
        // avoids stacking another OfflineMapFamilyActivity when it is already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);

        // The text names the current city and the number of records not yet at 100.
        contentView.setTextViewText(R.id.download_notification_text, String.format("正在下载%s(未下载%d个)", cityName, undownloadCount));
		// %% prints a literal percent sign, so a ratio of 40 shows as 40%.
		contentView.setTextViewText(R.id.download_notification_ratio, String.format("%d%%", ratio));
		// A determinate bar with a maximum of 100, so the ratio maps straight onto it.
		contentView.setProgressBar(R.id.download_notification_pbar, 100, ratio, false);
	        
        notification.contentView = contentView;
        
        notification.contentIntent = contentIntent;

        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
    }
    
    @SuppressWarnings("deprecation")
    private void showFinishNotification() {
        Notification notification = new Notification(R.drawable.ic_launcher, "下载完成", System.currentTimeMillis());
        Intent intent = new Intent(this, OfflineMapFamilyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this intent be used only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);

        contentView.setTextViewText(R.id.download_notification_text, "离线地图下载完成");
        // Hides the progress row, leaving only the finished text.
        contentView.setViewVisibility(R.id.download_notification_pbar_linear, View.GONE); 	
        
        notification.contentView = contentView;
        
        notification.contentIntent = contentIntent;
        // FLAG_INSISTENT keeps the alert sound repeating until the notification is cancelled or
        // the notification window is opened.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT; // 点击后消失
        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
    }
	
    /**
     * Counts entries not at 100%, e.g. ratios 100, 40 and 0 give 2. This drives the progress text
     * and whether the finish notification appears.
     */
    public int getUndownloadedSize() {
		int undownloadedSize = 0;
		// An empty list counts 0, which lets the finish notification show.
		for (MKOLUpdateElement ui : updateMapList) {
			if (ui.ratio != 100)
				undownloadedSize++;
		}
		return undownloadedSize;
    }
    
    private void refreshUpdateMapList() {
		// getAllUpdateInfo may return null; it is normalised to an empty list so loops over
		// updateMapList do not throw.
		updateMapList = mOffline.getAllUpdateInfo();
		if (updateMapList == null)
			updateMapList = new ArrayList<MKOLUpdateElement>();		
	}
	
	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Type 0 is a progress event, and its state holds the city ID that getUpdateInfo looks up.
		// Types 4 and 6 are only logged, and other types are ignored.
		switch (type) {
		case 0:
			// 处理下载进度更新提示
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);			

			Log.d(TAG, String.format("%s : %d%%", update.cityName, update.ratio));
			
			// The first event of a round refreshes the snapshot, so the callback sees the new
			// download in its list.
			if (mFirstUpdateView) {
				Log.d("FDEBUG", "FIRST UPDATE VIEW");
				mFirstUpdateView = false;
				refreshUpdateMapList();
				if (mServiceCallback != null) {
					Result result = new Result();
					result.arg1 = 0;
					result.obj = updateHotCityList(mArrayListOfflineItems);
					mServiceCallback.callback(0, result);
				}
			}
			
			// Runs on every progress event: three records at 100, 40 and 0 give a count of 2 in
			// the text.
			showNotification(getUndownloadedSize(), update.cityName, update.ratio);
			// Reaching 100 ends this city: the progress notification is cleared and the callback
			// gets the rescanned list. The finish notification shows only once no entry remains
			// below 100.
			if (update.ratio == 100) {
				//下载完成
				mFirstUpdateView = true;
				// Cancelled before the rescan, so a finished city's notification does not linger;
				// the next progress event from another city posts a new one.
				mNM.cancel(NOTIFICATION);
				mOffline.scan();	// 重新扫描得到下载的离线地图目录
				refreshUpdateMapList();
				if (mServiceCallback != null) {
					Result result = new Result();
					result.arg1 = 0;
					result.obj = updateHotCityList(mArrayListOfflineItems);
					mServiceCallback.callback(0, result);
				}
				// The finish notification appears only when every record is at 100, and it reuses
				// the same ID.
				if (getUndownloadedSize() <= 0) {
					showFinishNotification();
				}
			}
			break;
		case 4:
			// 版本更新提示
			Log.d(TAG, String.format("new offlinemap ver"));
			
			break;
		case 6:
			// 有新离线地图安装
			Log.d(TAG, String.format("add offlinemap num:%d", state));
			
			break;
		}
	}    
}
