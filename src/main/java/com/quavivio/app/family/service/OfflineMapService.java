/*
 * Runs a bound, sticky Android service that downloads Baidu offline map packages one city at a
 * time from a queue kept in arrival order. Clients bind through LocalBinder and call addToQueue; a
 * city added to an empty queue starts at once, and later cities wait their turn. The SDK reports
 * progress through onGetOfflineMapState, which refreshes a progress notification. When the current
 * city reaches 100%, that handler records the city as downloaded, starts the head of the queue and
 * informs the registered callback. onDestroy saves the queue and the city in progress through
 * OfflineMapTableManager, and onCreate reads them back so downloads resume.
 */
package com.quavivio.app.family.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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
import com.quavivio.app.family.R;
import com.quavivio.app.family.activity.OfflineMapActivity;
import com.quavivio.app.family.bean.OfflineMapCity;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.util.OfflineMapTableManager;

import java.util.ArrayList;

public class OfflineMapService extends Service implements MKOfflineMapListener {
	
	private static final String TAG = OfflineMapService.class.getSimpleName();

	private NotificationManager mNM;
	/**
	 * A layout resource id used only as the notification id. The progress and finish notifications
	 * share it, so each replaces the last and a single cancel clears either one.
	 */
	private int NOTIFICATION = R.layout.change_sex_dialog;
	/**
	 * Holds pending cities in arrival order. When a download is started by addToQueue or the
	 * completion handler, that city is the first element and stays in the list until it finishes.
	 */
	private ArrayList<OfflineMapCity> tasks;
	private MKOfflineMap mOffline;
	private MapView mMapView;
	/**
	 * Null while nothing is downloading; set when a download starts and cleared when it reaches
	 * 100%.
	 */
	private OfflineMapCity currentCity;
	private OfflineMapTableManager manager;

	/**
	 * Returns the live list, not a copy, so callers see and can change the queue itself.
	 */
	public ArrayList<OfflineMapCity> getTasks() {
		return tasks;
	}

	public OfflineMapCity getCurrentCity() {
		return currentCity;
	}
	
	/**
     * 本地服务的回调接口引用
     */
	private FamilyAppService.ServiceCallback mServiceCallback; 
	
	/**
     * 向本地Service注册回调接口
     */
	public void registerServiceCallback(FamilyAppService.ServiceCallback mServiceCallback) {
		// Only one callback is held; registering again replaces the earlier one.
		this.mServiceCallback = mServiceCallback;
	}
	
	/**
     * 向本地Service注销回调接口
     */
	public void unregisterServiceCallback() {
    	mServiceCallback = null;
	}
	
	public int getQueueSize() {
		return tasks.size();
	}

	public void addToQueue(OfflineMapCity city) {
		// Cities are matched by ID, so queueing a city already present, including the one
		// downloading, does nothing.
		boolean find = false;
		for(OfflineMapCity t : tasks ) {
			if(t.getCityID() == city.getCityID()) {
				find = true;
				break;
			}
		}
		
		if(find) {
			return;
		}
		
		// An empty queue means nothing is downloading, so this city starts now; otherwise it waits
		// until the completion handler reaches it.
		if(tasks.size() == 0) {
			Log.e("DEBUG", "ADD CITY="+city.getCityName());
			tasks.add(city);
			// The remove, pause, start sequence restarts the city's package from a cleared state;
			// the completion handler uses the same sequence for the next city.
			mOffline.remove(city.getCityID());
			mOffline.pause(city.getCityID());
			boolean ok = mOffline.start(city.getCityID());
			Log.d(TAG, "addToQueue start ok:"+ok+"ID:"+city.getCityID());
			// 状态：正在下载
			city.setStatus(2);
			currentCity = city;
			manager.saveDownloadingCity(currentCity);
		} else {
			tasks.add(city);
		}
		
		// Relies on currentCity being set whenever the queue already held entries. Example: with A
		// downloading at 40%, adding B shows a count of 2 with A's name and 40%.
		showNotification(tasks.size(), currentCity.getCityName(), currentCity.getRatio());
	}
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		tasks = new ArrayList<OfflineMapCity>();
		
		/* 初始化 */
		mOffline = new MKOfflineMap();
		// The MapView exists only to supply the controller that MKOfflineMap.init needs, and
		// onDestroy destroys it.
		mMapView = new MapView(getApplicationContext());
		mOffline.init(mMapView.getController(), this);
		
		manager = new OfflineMapTableManager(this);
		
		// Restores what onDestroy saved: the city that was downloading and the cities still
		// waiting.
		currentCity = manager.getDownloadingCity();
		ArrayList<OfflineMapCity> list = manager.getUnDownloadedCitys();
		if(list != null) {
			tasks.addAll(list);
		}
		
		if(currentCity != null) {
			// 先暂停下载进程
			boolean ok = mOffline.pause(currentCity.getCityID());
			Log.e(TAG, "onCreate start ok:"+ok+"ID:"+currentCity.getCityName());
			Log.e(TAG, "onCreate pause ok:"+ok+"ID:"+currentCity);
			// 再打开
			ok = mOffline.start(currentCity.getCityID());
			Log.e(TAG, "onCreate start ok:"+ok+"ID:"+currentCity);
			showNotification(tasks.size(), currentCity.getCityName(), currentCity.getRatio());
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and its restore step again.
		return START_STICKY;
	}
	
	public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
		return mOffline.searchCity(cityName);
	}
	
	/**
	 * Builds a fresh list from the first entry of the SDK's full offline city list followed by
	 * every hot city. Example: three hot cities give a four-element result.
	 */
	public ArrayList<MKOLSearchRecord> getHotCityList() {
		ArrayList<MKOLSearchRecord> offlineMapList = new ArrayList<MKOLSearchRecord>();
        offlineMapList.add(mOffline.getOfflineCityList().get(0));

        // 热门城市列表
        ArrayList<MKOLSearchRecord> records = mOffline.getHotCityList();
        for(MKOLSearchRecord mkolSearchRecord : records) {
        	offlineMapList.add(mkolSearchRecord);
        }
            
        return offlineMapList;		
	}

	@Override
    public void onDestroy() {
		/* 保存正在下载和未下载的城市 */
		if(currentCity != null) {
			// The current city is paused and saved before the queue, so both are available to the
			// next onCreate.
			mOffline.pause(currentCity.getCityID());
			manager.saveDownloadingCity(currentCity);
		}
		if(tasks != null && tasks.size() > 0) {
			manager.saveUnDownloadedCitys(tasks);
		}
		
		// 取消notification显示
		mNM.cancel(NOTIFICATION);
		
		// 删除MapView和OfflineMap
		if(mOffline != null) {
			mOffline.destroy();
		}
		// Destroyed after mOffline, which was initialised with this view's controller.
		mMapView.destroy();
	}
	
	// This is the object that receives interactions from clients. 
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Class for clients to access. Because we know this service always runs in the same process as its clients, 
	 * we don't need to deal with IPC. 
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the running instance itself, so bound clients in the same process call its
		 * public methods directly.
		 */
		public OfflineMapService getService() {
			return OfflineMapService.this;
		}
	}
	
	/**
	 * Show a notification while this service is running. 
	 */
	private void showNotification(int count, String currentCity, int percent) {
		CharSequence text = "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7...";

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());

		Intent intent = new Intent(this, OfflineMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Set the info for the views that show in the notification panel.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
        contentView.setTextViewText(R.id.download_notification_text, 
        		String.format("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7%s(\u672a\u951f\u65a4\u62f7\u951f\u65a4\u62f7%d\u951f\u65a4\u62f7)", currentCity, count));
        contentView.setTextViewText(R.id.download_notification_ratio, String.format("%d%%", percent));
        contentView.setProgressBar(R.id.download_notification_pbar, 100, percent, false);
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;

        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
	}
	
	/**
	 * Shown when the queue empties. It hides the progress bar container, FLAG_AUTO_CANCEL
	 * dismisses the notification on tap, FLAG_INSISTENT repeats its sound until it is dismissed,
	 * and the ONE_SHOT intent fires only once.
	 */
	private void showFinishNotification() {
		CharSequence text = "下载完成";

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());

		Intent intent = new Intent(this, OfflineMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		// Set the info for the views that show in the notification panel.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
        contentView.setTextViewText(R.id.download_notification_text, "离线地图下载完成");
        contentView.setViewVisibility(R.id.download_notification_pbar_linear, View.GONE);
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT; 

        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
	}

	/**
	 * Only type 0 changes state: state is passed to getUpdateInfo as the key, and the progress it
	 * returns drives the queue. Types 4 and 6 are only logged, and any other type is ignored.
	 */
	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
			case 0:
			{
				MKOLUpdateElement update = mOffline.getUpdateInfo(state);
		        Log.d(TAG, String.format("%s : %d%%", update.cityName, update.ratio));
		        // Ignores progress for any city other than the current one, and all progress while
		        // the service is idle.
		        if(currentCity == null || currentCity.getCityID() != update.cityID) {
		        	break;
		        }
		        showNotification(tasks.size(), update.cityName, update.ratio);
				currentCity.setRatio(update.ratio);
		        if(update.ratio == 100) {
		        	Log.e("DEBUG", "TASK SIZE="+tasks.size());
		        	boolean isFinished = false;
		        	// Clears the progress notification first; the next city's progress or the
		        	// finish notification then takes its place.
		        	mNM.cancel(NOTIFICATION);
					// 状态：已下载
					currentCity.setStatus(1);
					manager.saveDownloadedCity(currentCity);
					// Example: with queue [A, B] and A at 100, the queue becomes [B], B restarts
					// from a cleared state, becomes current and is saved, and the callback gets
					// arg1 0 and obj B. With queue [A], the list empties, the finish notification
					// shows, and the callback gets arg1 1 with no obj.
					tasks.remove(currentCity);
					currentCity = null;
					mOffline.scan();
					if(tasks.size() > 0) {
						Log.e("DEBUG", "DOWNLOAD="+tasks.get(0).getCityName());
						// 开始下载队列中的下一个城市
						mOffline.remove(tasks.get(0).getCityID());
						mOffline.pause(tasks.get(0).getCityID());
						mOffline.start(tasks.get(0).getCityID());
						currentCity = tasks.get(0);
						// 状态：正在下载
						currentCity.setStatus(2);
						manager.saveDownloadingCity(currentCity);
					} else {
						showFinishNotification();
						isFinished = true;
					}
					
					if(mServiceCallback != null) {
						Result r = new Result();
						if(isFinished) {
							r.arg1 = 1;
						} else {
							r.arg1 = 0;
							r.obj = currentCity;
						}
						// Code 0 reports a completed city. It is sent only when a callback is
						// registered, so completions that happen while no callback is registered
						// are not delivered later.
						mServiceCallback.callback(0, r);
					}
					
					
		        }
				break;
			}
			case 4:
	        {
	            Log.d(TAG, String.format("new offlinemap ver"));
	            break;
	        }
	        case 6:
	        {
	            Log.d(TAG, String.format("add offlinemap num:%d", state));
	            break;
	        }
	        default:
	        {
	        	
	        }
		}
	}
}
