/*
 * Runs a long-lived background service that tracks the device's position, reports it to a server
 * over a persistent socket, watches geofences, and carries out HTTP API calls for bound clients.
 * Location fixes arrive in MyLocationListener, which uploads on movement or sends heartbeats,
 * updates the fence entry and exit counters, and broadcasts each fix to observers; a timer falls
 * back to a cell-tower lookup when no fix has been handled for five minutes. Clients bind through
 * LocalBinder, register a ServiceCallback, and call API methods that each take an id from
 * generate(), run inside a ServiceThread on a five-thread pool, and hand a Result back through
 * startCallback, matched by the callback's hashCode. Socket replies and failures come back through
 * the SocketConnection.Callback methods, and requests still unsent at onDestroy are saved to
 * TrackCache and requeued in onCreate. Cell ids, signal, battery, server time and the fence list
 * are shared through static fields on FamilyApp.
 */
package com.quavivio.app.family.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.activity.CheckInActivity;
import com.quavivio.app.family.activity.PushMessageActivity;
import com.quavivio.app.family.activity.SOSLocationActivity;
import com.quavivio.app.family.activity.UpdateActivity;
import com.quavivio.app.family.activity.UpgradeActivity;
import com.quavivio.app.family.bean.FenceFlag;
import com.quavivio.app.family.bean.Sos;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.FenceFlagListJSONResponse;
import com.quavivio.app.family.parse.FollowJSONResponse;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.LBSQueryJSONResponse;
import com.quavivio.app.family.parse.SosJSONResponse;
import com.quavivio.app.family.parse.UserJSONResponse;
import com.quavivio.app.family.parse.UserListJSONResponse;
import com.quavivio.app.family.parse.VersionUpdatesJSONResponse;
import com.quavivio.app.family.parse.WebregistJSONResponse;
import com.quavivio.app.family.protocol3537.GetServerTimeRequest;
import com.quavivio.app.family.protocol3537.GetServerTimeResponse;
import com.quavivio.app.family.protocol3537.HeartbeatRequest;
import com.quavivio.app.family.protocol3537.PushMessageResponse;
import com.quavivio.app.family.protocol3537.Response;
import com.quavivio.app.family.protocol3537.ResponseFactory;
import com.quavivio.app.family.protocol3537.UploadGPSLBSRequest;
import com.quavivio.app.family.protocol3537.UploadGPSLBSWifiRequest;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.LatLonUtil;
import com.quavivio.app.family.util.LogUtil;
import com.quavivio.app.family.util.SocketConnection;
import com.quavivio.app.family.util.TimeUtil;
import com.quavivio.app.family.util.TrackCache;
import com.quavivio.app.family.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own SocketConnection callback, so socket replies, send failures and connect errors
 * for every queued request land in onRecvData, onSendFailed and onConnectError below.
 */
public class FamilyAppService extends Service implements SocketConnection.Callback, IFamilyAppService {

	/**
	 * A layout resource id is used as the notification id; onDestroy cancels whatever notification
	 * was posted under it.
	 */
	private static final int PUSH_NOTIFICATION_ID = com.quavivio.app.family.R.layout.status_bar_balloon;
	public static final String LOCATION_RESULT = "location";
	/**
	 * Message codes for mHandler. What-value 0 is taken by callback delivery and 0x02/0x03 by the
	 * download results, so new codes must avoid these values.
	 */
	public static final int RECONNECT_MESSAGE = 1000;
	public static final int ENABLE_GPS_MESSAGE = 1002;
	public static final int DISABLE_GPS_MESSAGE = 1003;
	public static final int CHECK_VERSION_UPDATES_MESSAGE = 1001;
	private static final String TAG = FamilyAppService.class.getSimpleName();
	/**
	 * Configured in onCreate to use GPS, bd09ll coordinates and a 6000 ms scan span; every fix it
	 * produces is delivered to myListener.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Static request-id counter shared by all requests; generate() advances it, and restoreTrack
	 * resets it from the cached maximum so ids continue past requeued requests after a restart.
	 */
	private static int messageId = 1000;
	/**
	 * Size of the fixed pool that runs every ServiceThread and fire-and-forget task; a sixth
	 * concurrent request waits in the pool's queue.
	 */
	private static final int MAX_WORK_THREAD = 5;
	/**
	 * Observers keyed by their own hashCode(); each request carries that code in Message.arg2 so
	 * startCallback can route the result to the caller that issued it.
	 */
	private Map<Integer, ServiceCallback> observers;
	private FamilyAPIClient client;
	private ExecutorService pool;
	private WifiManager wifiMgr;
	private TelephonyManager telephoneMgr;
	private BMapManager mBMapManager;
	private SocketConnection mSocketConnection;
	private LocationManager locationMgr;
	private IntentFilter batteryLevelFilter;
	private IntentFilter gpsStateFilter;
	private BroadcastReceiver batteryLevelRcvr;
	private BroadcastReceiver gpsStateRcvr;
	private ActivityManager activityManager;
	/**
	 * Previous fix that was fully processed; fence checks compare it with the new fix to detect a
	 * boundary crossing.
	 */
	private Location lastLocation;
	/**
	 * Last fix actually uploaded; new fixes are measured against it for the 50 m upload rule.
	 */
	private Location lastUploadLocation;
	private Ringtone mRingtone;
	/**
	 * Set whenever a GPS or network fix is handled; queryLBSTask uses it to decide whether the
	 * cell fallback is needed.
	 */
	private long lastLocateDate = 0;
	/**
	 * Time of the last upload or heartbeat; the three-minute heartbeat interval is counted from
	 * this value.
	 */
	private long lastUploadLocationDate = 0;
	/**
	 * Throttles server-time queries from the location listener to at most one every 30 s.
	 */
	private long lastQueryServerTime = 0;
	/**
	 * Starts at construction time and is reset by GPS fixes, GPS-enable broadcasts and
	 * ENABLE_GPS_MESSAGE; onReceiveLocation fires DISABLE_GPS_MESSAGE when it is more than three
	 * minutes old.
	 */
	private long lastGPSCheckTime = System.currentTimeMillis();
	/**
	 * Passing this value as hashCode to sendAlarm suppresses delivery of the normal result.
	 */
	public static final int NO_SEND = -99;
	private LogUtil logUtil;
	private TrackCache mTrackCache;
	private Timer timer;
	/**
	 * Registered in onCreate for signal-strength changes; FamilyApp.rssi holds the GSM 0–31
	 * reading or, on CDMA, the dBm value, so its unit depends on the network type.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			if (signalStrength.isGsm()) {
				// Gsm
				FamilyApp.rssi = signalStrength.getGsmSignalStrength();
				setGSMSignalLevel(signalStrength.getGsmSignalStrength());
			} else {
				// Cdma
				FamilyApp.rssi = signalStrength.getCdmaDbm();
			}
		}

		private void setGSMSignalLevel(int level) {
			// Scales the 0–31 GSM reading to a percentage for the log only, e.g. 20 → 20 / 31 ×
			// 100 = 64.5 → 64; nothing else reads it.
			int signalLevel = (int) ((double) level / 31 * 100);
			Log.i(TAG, "signalLevel:" + signalLevel);
		}
	};

	/**
	 * Keeps FamilyApp.battery as a 0–100 percentage; the receiver stays registered until onDestroy
	 * unregisters it.
	 */
	private void monitorBatteryState() {
		batteryLevelRcvr = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				// Missing extras (-1) or a zero scale skip the update, so FamilyApp.battery keeps
				// its previous value; e.g. level 3 on scale 4 gives 3 × 100 / 4 = 75.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
					FamilyApp.battery = level;
					Log.d(TAG, "battery:" + level);
				}
			}
		};
		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once rather than waiting for the next change.
		registerReceiver(batteryLevelRcvr, batteryLevelFilter);
	}

	/**
	 * Watches location-provider changes so that switching GPS on restarts the three-minute GPS
	 * window used by the location listener.
	 */
	private void monitorGpsState() {
		gpsStateRcvr = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, intent.getAction());
				if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
					boolean enabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (enabled) {
						Log.d(TAG, "GPS enable");
						// Resetting here stops DISABLE_GPS_MESSAGE from firing right after GPS is
						// switched back on.
						lastGPSCheckTime = System.currentTimeMillis();
						Log.d("GPS_State", "enableProvider");
					} else {
						Log.d(TAG, "GPS disable");
					}
				}
			}
		};
		gpsStateFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(gpsStateRcvr, gpsStateFilter);
	}

	/**
	 * Cell-tower fallback run on the Timer's own thread every 310 s; the HTTP lbsQuery call blocks
	 * that thread until it returns.
	 */
	private TimerTask queryLBSTask = new TimerTask() {

		@Override
		public void run() {

			// Acts only when no GPS or network fix has been handled for more than five minutes,
			// measured from lastLocateDate as set in onReceiveLocation.
			if (System.currentTimeMillis() - lastLocateDate > 1000 * 60 * 5) { // 大于5分钟没有定位了
				// Refreshes the shared cid, lac, mcc and mnc before they are copied into the
				// query.
				getPhoneState();
				UploadGPSLBSRequest.LBSData lbsData = new UploadGPSLBSRequest.LBSData();
				lbsData.cid = FamilyApp.cid;
				lbsData.lac = FamilyApp.lac;
				lbsData.mcc = FamilyApp.mcc;
				lbsData.mnc = FamilyApp.mnc;
				lbsData.rssi = FamilyApp.rssi;
				// A null neighbour list is replaced with an empty list, so the query always
				// carries a list object.
				if (null == telephoneMgr.getNeighboringCellInfo()) {
					lbsData.multiCell = new ArrayList<>();
				} else {
					lbsData.multiCell = telephoneMgr.getNeighboringCellInfo();
				}
				lbsData.ta = 0;
				// When both cid and lac are still 0, no cell has been read yet and the query is
				// skipped.
				if (lbsData.cid != 0 || lbsData.lac != 0) {
					LBSQueryJSONResponse resp = client.lbsQuery(lbsData, "");
					if (resp != null && resp.success) {
						Location location = new Location(LocationManager.NETWORK_PROVIDER);
						location.setLatitude(resp.lat);
						location.setLongitude(resp.lng);
						location.setTime(System.currentTimeMillis());
						// The cell's position is the device's position: uploaded as a network fix is.
						if (FamilyApp.me != null) {
							uploadMyPlace(location);
						}
					}
				}
			}
		}
	};
	/**
	 * One-shot background task started from onCreate only when TrackCache reports cached data; an
	 * AsyncTask instance can be executed only once.
	 */
	private AsyncTask<Void, Void, Void> restoreTrack = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			List<SendData> queue = mTrackCache.getCacheTracks();
			logUtil.d(TAG, "load cached track:" + queue.size());
			if (queue != null && queue.size() > 0) {
				// Continuing from the highest cached id keeps ids generated afterwards from
				// colliding with the requeued requests.
				messageId = mTrackCache.getMaxMessageId();
				mSocketConnection.getRequestQueue().addAll(queue);
			}
			// Clears the cache once the queue has been handed over, so the same tracks are not
			// restored again on the next start.
			mTrackCache.clearCache();
			return null;
		}

	};

	/**
	 * Returned by onBind, so in-process clients receive the service instance itself and call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public FamilyAppService getService() {
			return FamilyAppService.this;
		}
	}

	/**
	 * Core tracking path: each fix is converted to a Location, timestamped, uploaded or turned
	 * into a heartbeat, checked against the fences, stored as lastLocation and broadcast to
	 * observers.
	 */
	public class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			
			if (location != null){
				StringBuffer sb = new StringBuffer(256);
				sb.append("time : ");
				sb.append(location.getTime());
				sb.append("\nerror code : ");
				sb.append(location.getLocType());
				sb.append("\nlatitude : ");
				sb.append(location.getLatitude());
				sb.append("\nlontitude : ");
				sb.append(location.getLongitude());
				sb.append("\nradius : ");
				sb.append(location.getRadius());
				Location gpsLocation = null;
				// Only GPS and network fix types produce a Location; any other type leaves
				// gpsLocation null, and the fix is skipped entirely, including the lastLocateDate
				// update.
				if (location.getLocType() == BDLocation.TypeGpsLocation){// GPS定位结果
					sb.append("\nspeed : ");
					sb.append(location.getSpeed());// 单位：公里每小时
					sb.append("\nsatellite : ");
					sb.append(location.getSatelliteNumber());
					gpsLocation = new Location(LocationManager.GPS_PROVIDER);
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){// 网络定位结果
					sb.append("\naddr : ");
					sb.append(location.getAddrStr() );//得到的所在地址。
					gpsLocation = new Location(LocationManager.NETWORK_PROVIDER);
				} 
				
				long inTime = System.currentTimeMillis();
				if(gpsLocation != null){
					
					gpsLocation.setSpeed(location.getSpeed());
					gpsLocation.setAccuracy(location.getRadius());
			        gpsLocation.setBearing(location.getDerect());//前进方向。north为0，east为90，south为180，west为270。
			        gpsLocation.setLatitude(location.getLatitude());
			        gpsLocation.setLongitude(location.getLongitude());
			        // Parses the SDK's time string; a result of 0 is handled further down by
			        // substituting server or device time.
			        gpsLocation.setTime(Utils.convertDate2MillSecond(location.getTime()));
			        // Marks that a fix arrived, which keeps queryLBSTask from running its cell
			        // fallback for the next five minutes.
			        lastLocateDate = System.currentTimeMillis();
			        // Triggers after three minutes with no GPS fix, GPS-enable event or ENABLE
			        // message; GPS fixes reset the clock below, network fixes do not. The handler
			        // only logs and schedules ENABLE 30 minutes later.
			        if (System.currentTimeMillis() - lastGPSCheckTime > 1000 * 60 * 3) {
			        	lastGPSCheckTime = System.currentTimeMillis();
			        	mHandler.sendEmptyMessage(DISABLE_GPS_MESSAGE);
			        }
			        Log.v(TAG, "Baidu_Map Got New Location from provider:" + gpsLocation.getProvider());
			        Log.d(TAG, "Baidu_Map onLocationChanged() lat:" + gpsLocation.getLatitude() + ", lon:" + gpsLocation.getLongitude());
			        // The Location is built fresh here without extras, so on this path the shared
			        // satellite count is set to 0.
			        if (gpsLocation.getExtras() != null) {
			        	FamilyApp.satellites = gpsLocation.getExtras().getInt("satellites");
			        } else {
			        	FamilyApp.satellites = 0;
			        }
			        // Works as an equality test because the provider is either NETWORK_PROVIDER or
			        // GPS_PROVIDER, and "network" does not end with "gps".
			        if (LocationManager.NETWORK_PROVIDER.endsWith(gpsLocation.getProvider())) {
			        	getPhoneState();
			        	logUtil.d(TAG, "onLocationChanged() provider is " + gpsLocation.getProvider() + " lat:" + gpsLocation.getLatitude() + ", lon:" + gpsLocation.getLongitude()
			        			+ " cid:" + FamilyApp.cid + ", lac:" + FamilyApp.lac + " connection is ok?" + FamilyApp.nwmgr.isNetWorkConnected());
			        	// While offline, network fixes are dropped before any upload or fence
			        	// check, and lastLocation keeps the older fix.
			        	if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			        		return;
			        	}
			        	FamilyApp.currentLocation = location;
			        } else {
			        	lastGPSCheckTime = System.currentTimeMillis();
			        	logUtil.d(TAG, "onLocationChanged() provider is " + gpsLocation.getProvider() + " lat:" + gpsLocation.getLatitude() + ", lon:" + gpsLocation.getLongitude());
			        	FamilyApp.currentLocation = location;
			        }
			        // When the SDK time could not be parsed, the server-synced clock is used if
			        // known and the device clock otherwise.
			        if (gpsLocation.getTime() == 0) {
			        	if (null == FamilyApp.serverTime) {
			        		// Requests server time at most once every 30 s and only when signed
			        		// in; the reply fills FamilyApp.serverTime in onRecvData, so later
			        		// fixes use it.
			        		if (FamilyApp.me != null && System.currentTimeMillis() - lastQueryServerTime > 30000) {
			        			lastQueryServerTime = System.currentTimeMillis();
			        			getServerTime(FamilyApp.me.id);
			        		}
							gpsLocation.setTime(System.currentTimeMillis());
						} else {
							System.out.println("location == null" + (gpsLocation == null));
							// Derives server time from the stored server timestamp plus the
							// elapsed-realtime anchor recorded when the reply arrived.
							gpsLocation.setTime(TimeUtil.syncServerTime(
									FamilyApp.firstSyncelapsedRealtime, FamilyApp.serverTime.getTime()));
						}
			        	
					}

					// Uploads need a signed-in user, because uploadMyPlace reads FamilyApp.me.id
					// without checking it.
					if (FamilyApp.me != null) {
						// The first fix is always uploaded; after that a fix is uploaded only when
						// it lies more than 50 m from the last uploaded one, e.g. a fix 30 m away
						// takes the heartbeat branch instead.
						if (lastUploadLocation != null) {
							float distance = LatLonUtil.getDistance(gpsLocation.getLongitude(), 
									gpsLocation.getLatitude(), lastUploadLocation.getLongitude(), 
									lastUploadLocation.getLatitude());
							Log.d(TAG, "两次经纬度坐标相差" + distance + "米");
							if (distance > 50.0f) {
								uploadMyPlace(gpsLocation);
								lastUploadLocation = gpsLocation;
								lastUploadLocationDate = System.currentTimeMillis();
							} else {
								// The three-minute interval is counted from the last upload or
								// heartbeat, so regular uploads postpone the heartbeat.
								if (System.currentTimeMillis() - lastUploadLocationDate > 3 * 60 * 1000) { //每3分钟发送一次心跳包
									Log.v(TAG, "keep online");
									HeartbeatRequest req = new HeartbeatRequest();
									// Maps rssi onto a small level: rssi 15 → (48.39 − 1) / 20 =
									// 2.37 → 2, rssi 31 → (100 − 1) / 20 = 4.95 → 4.
									req.signalStrength = (int) (((double) FamilyApp.rssi / 31 * 100 - 1) / 20);
									req.battery = FamilyApp.battery;
									req.isGPSFix = true;
									req.uid = FamilyApp.me.id;
									req.messageId = generate();
									SendData sendData = new SendData();
									sendData.isSuccessed = false;
									sendData.tryTimes = 1;
									sendData.messageId = req.messageId;
									sendData.protocolNo = req.protocolNo;
									try {
										sendData.data = req.pack();
										mSocketConnection.sendData(sendData);
										// The timestamp advances only when packing succeeds, so a
										// failed pack leads to another attempt on the next fix.
										lastUploadLocationDate = System.currentTimeMillis();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							}
						} else {
							// Seeds lastUploadLocation, which enables the distance comparison from
							// the next fix on.
							uploadMyPlace(gpsLocation);
							lastUploadLocation = gpsLocation;
							lastUploadLocationDate = System.currentTimeMillis();
						}
					}
					// Fence checks run only with the background-alarm flag on and only when the
					// fix moved from the previous one; the first fix after start (lastLocation
					// null) is never checked.
					if (FamilyApp.alarmRunInBackground) {
						if (null != lastLocation && !LatLonUtil.isSamePoint(lastLocation, gpsLocation)) {
							// Each FenceFlag keeps its counters across fixes inside the shared
							// list; replacing the list through getFenceForMe swaps in objects that
							// carry their own counter values.
							for (FenceFlag flag : FamilyApp.fenceListForMe) {
								logUtil.d(TAG, "=======================围栏" + flag.fence.name + "[" + flag.fence.id + "]" + "SOS IN:" + flag.sosIn+ ", SOS OUT:" + flag.sosOut  + "================");
								logUtil.d(TAG, "距离围栏:" + LatLonUtil.getDistance(flag.fence.lng, flag.fence.lat, gpsLocation.getLongitude(), gpsLocation.getLatitude()) + "米");
								// Entry detection needs at least three counted fixes outside, a
								// crossing into the fence, then inside fixes until inCheckCount
								// reaches 6.
								if (flag.sosIn) {
									logUtil.d(TAG, "=======================围栏" + flag.fence.name + "[" + flag.fence.id + "] 开始进围栏测试=================");
									// Previous fix outside: each further outside fix adds one; on
									// the crossing, the fence is armed only if at least 3 were
									// counted, otherwise counting starts over from 0.
									if (!CommonUtil.isInFenceBound(flag.fence, lastLocation)){
										if (CommonUtil.isInFenceBound(flag.fence, gpsLocation)) {
											
											if (flag.inCheckCount < 3) {
												flag.passInCheck = false;
												flag.inCheckCount =0;
											} else {
												flag.passInCheck = true;
												flag.inCheckCount++;
											}
										} 
										else { 
											flag.inCheckCount++;
										}
									} else {
										// Previous fix inside: counting continues only when armed.
										// Example: three outside fixes give 3, the crossing gives
										// 4, and two more inside fixes give 5 and then 6, which
										// raises the alarm.
										if (flag.passInCheck && flag.inCheckCount >= 3) {
											
											if (CommonUtil.isInFenceBound(flag.fence, lastLocation) 
													&& CommonUtil.isInFenceBound(flag.fence, gpsLocation)){
												flag.inCheckCount++;
												if (flag.inCheckCount >= 6) {
													logUtil.d(TAG, "满足进围栏报警条件，重置状态");
													final double lat = gpsLocation.getLatitude();
													final double lng = gpsLocation.getLongitude();
													final String efence_id = flag.fence.id;
													// Sends the alarm on its own thread with up to three
													// tries; a try made while offline first waits 40 s,
													// and the loop stops at the first non-null response.
													// The entry path sends alarm_info 5 with source 11.
													new Thread(){

														@Override
														public void run() {
															int tryTimes = 3;
															JSONResponse resp = null;
															while (resp == null 
																	&& tryTimes > 0){
																// 无网络时先等待再发送
																if (!FamilyApp.nwmgr
																		.isNetWorkConnected()) {
																	try {
																		sleep(40 * 1000l);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																}
																resp = client.sendAlarm(lat, lng, "", 5, 11, efence_id);
																tryTimes--;
															}
														}
														
													}.start();
													Toast.makeText(FamilyAppService.this, "进入安全区域", Toast.LENGTH_LONG).show();
													// Disarms and zeroes the counter, so another entry
													// alarm again needs the full outside-then-inside
													// sequence.
													flag.passInCheck = false;
													flag.inCheckCount = 0;
													// Skips the exit checks for this fence on the fix
													// that raised the entry alarm.
													continue;
												}
											} else {
												// Any fix that breaks the inside pattern while armed
												// disarms the fence and restarts counting from 0.
												flag.passInCheck = false;
												flag.inCheckCount = 0;
											}
										}
									}
								}
								// Exit detection mirrors entry: count fixes inside, arm on leaving
								// if at least 3 were counted, then count outside fixes up to 6.
								if (flag.sosOut) {
									logUtil.d(TAG, "=======================围栏" + flag.fence.name + "[" + flag.fence.id + "] 开始出围栏测试=================");
									// Previous fix inside: inside fixes add one; on leaving, the
									// fence is armed only when the count is already 3 or more,
									// otherwise the count resets.
									if (CommonUtil.isInFenceBound(flag.fence, lastLocation)) {
										if (!
												CommonUtil.isInFenceBound(flag.fence, gpsLocation)) {
											if (flag.outCheckCount >= 3) {
												flag.passOutCheck = true;
												flag.outCheckCount++;
											} else {
												flag.passOutCheck = false;
												flag.outCheckCount = 0;
											}
										} else {
											flag.outCheckCount++;
										}
									} else {
										// Previous fix outside and armed: further outside fixes
										// add one, and at 6 the exit alarm is sent with alarm_info
										// 6; any other case disarms.
										if (flag.passOutCheck && flag.outCheckCount >= 3) {
											
											if (!CommonUtil.isInFenceBound(flag.fence, lastLocation) 
													&& !CommonUtil.isInFenceBound(flag.fence, gpsLocation)){
												flag.outCheckCount++;
												if (flag.passOutCheck && flag.outCheckCount >= 6) {
													logUtil.d(TAG, "满足出围栏报警条件，重置状态");
													final double lat = gpsLocation.getLatitude();
													final double lng = gpsLocation.getLongitude();
													final String efence_id = flag.fence.id;
													new Thread(){
														
														@Override
														public void run() {
															int tryTimes = 3;
															JSONResponse resp = null;
															while (resp == null 
																	&& tryTimes > 0){
																// 无网络时先等待再发送
																if (!FamilyApp.nwmgr
																		.isNetWorkConnected()) {
																	try {
																		sleep(40 * 1000l);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																}
																resp = client.sendAlarm(lat, lng, "", 6, 11, efence_id);
																tryTimes--;
															}
														}
														
													}.start();
													Toast.makeText(FamilyAppService.this, "出安全区域", Toast.LENGTH_LONG).show();
													flag.passOutCheck = false;
													flag.outCheckCount = 0;
													logUtil.d(TAG, "flag.outCheckCount:" + flag.outCheckCount + ", flag.passOutCheck" + flag.passOutCheck);
												}
											} else {
												flag.passOutCheck = false;
												flag.outCheckCount = 0;
											}
										}
									}
								}
							}
						}
					}
					// Updated only after the fence checks, because they compare this fix with the
					// previous one.
					lastLocation = gpsLocation;
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					// Broadcast as requestType 1007 with arg1 -999; a negative arg1 lets
					// startCallback deliver it to observers rather than to one requester.
					result.requestType = 1007;
					result.obj = gpsLocation;
					sendResult(-999, -999, result);
					
				}
				
				Log.d(TAG, "cost" + (System.currentTimeMillis() - inTime) / 1000);
			}
			
		}
		
		
		/**
		 * Required by the listener interface; POI results are ignored.
		 */
		@Override
		public void onReceivePoi(BDLocation location) {
			
		}

	}

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Created during service construction, so it runs on the main looper; activity starts, toasts
	 * and delayed reconnects happen there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// What-value 0 delivers a callback Message; sendResult calls startCallback directly,
			// so this path is used only if such a message is posted.
			if (msg.what == 0) {
				startCallback(msg);
			} else if (msg.what == RECONNECT_MESSAGE) {
				// Runs after onConnectError's delay; does nothing once the connection reports
				// isDestroy().
				if (!mSocketConnection.isDestroy()) {
					mSocketConnection.closeConnection();
					mSocketConnection.reconnect();
					logUtil.d(TAG, "socket is close，reconnect");
				}
			} else if (msg.what == CHECK_VERSION_UPDATES_MESSAGE) {
				// Posted by the parameterless checkVersionUpdates only when a newer version was
				// found; the response is handed to UpdateActivity.
				VersionUpdatesJSONResponse resp = (VersionUpdatesJSONResponse) msg.obj;
				Intent intent = new Intent(FamilyAppService.this, UpdateActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("resp", resp);
				startActivity(intent);
			} else if (msg.what == MSG_DOWNLOAD_COMPLETE) {
				Intent intent = new Intent(FamilyAppService.this, UpgradeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if (msg.what == MSG_DOWNLOAD_ERROR) {
				// Removes the start or progress notification, both posted under CUSTOM_VIEW_ID.
				mNotificationManager.cancel(CUSTOM_VIEW_ID);
				Toast.makeText(getApplicationContext(), "下载软件更新失败", Toast.LENGTH_SHORT).show();
			} else if (msg.what == ENABLE_GPS_MESSAGE) {
				lastGPSCheckTime = System.currentTimeMillis();
				Log.d("GPS_State", "enableProvider");
			} else if (msg.what == DISABLE_GPS_MESSAGE) {
				// Schedules the matching ENABLE 30 minutes later; ENABLE resets lastGPSCheckTime,
				// so the three-minute check starts over.
				sendEmptyMessageDelayed(ENABLE_GPS_MESSAGE, 30*60*1000);
				Log.d("GPS_State", "disableProvider");
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Assigned in onCreate and again in downloadNewVersion; CUSTOM_VIEW_ID is shared by the
	 * download start and progress notifications.
	 */
	private NotificationManager mNotificationManager = null;
	private static final int MSG_DOWNLOAD_ERROR = 0x02;
	private static final int MSG_DOWNLOAD_COMPLETE = 0x03;
	private final int CUSTOM_VIEW_ID = 0x1001;

	/**
	 * Builds one socket upload that combines the fix with fresh cell data, neighbour cells and the
	 * latest Wi-Fi scan results, then queues it on mSocketConnection. A pack failure is only
	 * printed, so nothing is queued for that fix.
	 */
	private void uploadMyPlace(Location location) {
		getPhoneState();
		UploadGPSLBSWifiRequest request = new UploadGPSLBSWifiRequest();
		// Uses the fix's own time, which onReceiveLocation has already replaced when it was 0.
		request.datetime = new Date(location.getTime());
		request.direction = (int) location.getBearing();
		request.gpsCount = FamilyApp.satellites;
		request.isGPSFix = true;
		request.latitude = location.getLatitude();
		request.longitude = location.getLongitude();
		request.isRealtime = false;
		request.speed = location.getSpeed();
		request.uid = FamilyApp.me.id;
		request.messageId = generate();
		UploadGPSLBSRequest.LBSData lbsData = new UploadGPSLBSRequest.LBSData();
		lbsData.cid = FamilyApp.cid;
		lbsData.lac = FamilyApp.lac;
		lbsData.mcc = FamilyApp.mcc;
		lbsData.mnc = FamilyApp.mnc;
		lbsData.rssi = FamilyApp.rssi;
		if (null == telephoneMgr.getNeighboringCellInfo()) {
			lbsData.multiCell = new ArrayList<>();
		} else {
			lbsData.multiCell = telephoneMgr.getNeighboringCellInfo();
		}
		lbsData.ta = 0;
		request.lbsData = lbsData;
		UploadGPSLBSWifiRequest.WifiData wifiData = new UploadGPSLBSWifiRequest.WifiData();
		wifiData.wifis = wifiMgr.getScanResults();
		request.wifiData = wifiData;
		request.posType = 1;
		request.accuracy = (int) location.getAccuracy();
		request.locateType = 0;
		SendData sendData = new SendData();
		sendData.isSuccessed = false;
		sendData.messageId = request.messageId;
		sendData.protocolNo = request.protocolNo;
		try {
			sendData.data = request.pack();
			mSocketConnection.sendData(sendData);
			logUtil.d(TAG, "[Request Message Id]:" + request.messageId + "-socket upload my loaction lat:" + location.getLatitude() + ", lng:" + location.getLongitude());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Message serves only as a carrier: it goes straight to startCallback, so observers run on
	 * the caller's thread (pool worker, timer, location or socket callback), not through mHandler.
	 */
	private void sendResult(int messageId, int hashcode, com.quavivio.app.family.bean.Result result) {
		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = messageId;
		msg.arg2 = hashcode;
		msg.obj = result;
		startCallback(msg);
	}

	/**
	 * arg2 -2 marks a request whose task threw, while sendNetworkErrorMessage uses -1 for no
	 * network; obj is null in both cases.
	 */
	private void sendError(int messageId, int hashcode, int serviceType) {
		com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
		result.requestType = serviceType;
		result.obj = null;
		result.arg2 = -2;
		sendResult(messageId, hashcode, result);
	}

	/**
	 * Increments and then returns; near Integer.MAX_VALUE it wraps back to 1000, so ids stay
	 * positive, which keeps them apart from the negative broadcast ids that startCallback treats
	 * specially.
	 */
	private synchronized int generate() {
		messageId++;
		if (messageId >= Integer.MAX_VALUE - 1) {
			messageId = 1000;
		}
		Log.d(TAG, "generate id:" + messageId);
		return messageId;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Setup order matters: the location client, phone listener and socket are created before the
	 * cached track queue is restored and the socket connects, and the fence list is loaded before
	 * any fix can be checked.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		// An exception stops the remaining setup steps and is only logged; the service itself
		// stays created.
		try {
			logUtil = new LogUtil();
			mTrackCache = new TrackCache(this);
			activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			client = new FamilyAPIClient();
			pool = Executors.newFixedThreadPool(MAX_WORK_THREAD);
			observers = new HashMap<Integer, FamilyAppService.ServiceCallback>();
			
			  mLocationClient = new LocationClient(getApplicationContext());
			  mLocationClient.registerLocationListener(myListener);
			  
			  LocationClientOption option = new LocationClientOption();
			  option.setOpenGps(true);  
			  // Fixes arrive in bd09ll coordinates and are uploaded and compared with fences here
			  // without conversion.
			  option.setCoorType("bd09ll");
			  // Asks for a fix about every 6 s; the 50 m, three-minute and fence-counter rules in
			  // the listener are applied per fix.
			  option.setScanSpan(6000);
			  mLocationClient.setLocOption(option);
			  mLocationClient.start();
			 
			mBMapManager = FamilyApp.mApp.getBMapMan();
			wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Starts the signal-strength updates that keep FamilyApp.rssi current; onDestroy stops
			// them with LISTEN_NONE.
			telephoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			getPhoneState();
			mSocketConnection = new SocketConnection(FamilyApp.nwmgr);
			mSocketConnection.setCallback(this);
			mSocketConnection.setTaskName("Main socket");
			// restoreTrack appends the cached requests to the connection's queue in the
			// background; it is started before connect().
			if (mTrackCache.hasCache()) {
				restoreTrack.execute();
			}
			mSocketConnection.connect("gm.service.example", 8824, 30000);
			mBMapManager.start();
			logUtil.d(TAG, "service onCreate()");
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			timer = new Timer(true);
			// Daemon timer: the first cell check runs after 1 s, then every 310 s.
			timer.schedule(queryLBSTask, 1000, 310 * 1000);
			monitorBatteryState();
			monitorGpsState();
			// Loads the last saved fence list so checks work before or without a network response;
			// getFenceForMe then refreshes it when online.
			ArrayList<FenceFlag> list = (ArrayList<FenceFlag>) CommonUtil.getSerializableObject(this, "FENCE_4_ME.cmx");
			if (null != list) {
				FamilyApp.fenceListForMe.clear();
				FamilyApp.fenceListForMe.addAll(list);
			}
			getFenceForMe("");
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			mRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

		} catch (Exception e) {
			e.printStackTrace();
			logUtil.d(TAG, e.getMessage());
		}
	}

	/**
	 * Refreshes the shared cell fields; on CDMA the base station id and network id are stored as
	 * cid and lac. Any exception is printed and the earlier values are kept.
	 */
	private void getPhoneState() {
		try {
			CellLocation cell = telephoneMgr.getCellLocation();
			// A cell location of neither type, including null, leaves cid and lac unchanged.
			if (cell instanceof CdmaCellLocation) {
				CdmaCellLocation location = (CdmaCellLocation) cell;
				FamilyApp.cid = location.getBaseStationId();
				FamilyApp.lac = location.getNetworkId();
			} else if (cell instanceof GsmCellLocation) {
				GsmCellLocation location = (GsmCellLocation) cell;
				FamilyApp.cid = location.getCid();
				FamilyApp.lac = location.getLac();
			}
			FamilyApp.imsi = telephoneMgr.getSubscriberId();
			FamilyApp.imei = telephoneMgr.getDeviceId();
			String mNetworkOperator = FamilyApp.imsi;
			// 仅显示MCC+MNC组合国家代码的3个数字（中国代码为460）和国家所属运营商的2个数字。
			if (!CommonUtil.isEmptyString(mNetworkOperator)) {
				// mcc is the first 3 IMSI digits and mnc the next 2, e.g. an IMSI starting 31026
				// gives mcc 310 and mnc 26; shorter or empty strings leave both unchanged.
				if (mNetworkOperator.length() >= 5) {
					FamilyApp.mcc = Integer.valueOf(mNetworkOperator.substring(0, 3));
					FamilyApp.mnc = Integer.valueOf(mNetworkOperator.substring(3, 5));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the intent may then
	 * be null, and it is only logged here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logUtil.d(TAG, "service onStartCommand()");
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}

	/**
	 * Stops the timer, receivers and listeners, saves the last position, and in the finally block
	 * caches unsent socket requests before destroying the connection.
	 */
	@Override
	public void onDestroy() {
		logUtil.d(TAG, "service onDestroy()");
		if (null != timer) {
			timer.cancel();
		}
		if (null != client) {
			client.close();
		}
		unregisterReceiver(batteryLevelRcvr);
		unregisterReceiver(gpsStateRcvr);
		telephoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mNotificationManager.cancel(PUSH_NOTIFICATION_ID);
		// Saves the last fix as strings in the "Preference" file so it outlives the service, then
		// clears the shared currentLocation.
		if (FamilyApp.currentLocation != null) {
			SharedPreferences preference = getSharedPreferences("Preference", 0);
			SharedPreferences.Editor edit = preference.edit();

			edit.putString("com.quavivio.app.family.LAST_LAT", String.valueOf(FamilyApp.currentLocation.getLatitude()));
			edit.putString("com.quavivio.app.family.LAST_LNG", String.valueOf(FamilyApp.currentLocation.getLongitude()));
			edit.commit();
			FamilyApp.currentLocation = null;
		}
		try {
			if (null != pool && !pool.isShutdown()) {
				pool.shutdown();
			}

			unregisterLocationListener();
			if(mLocationClient != null){
				mLocationClient.stop();
			}
			mBMapManager.stop();
			observers.clear();
			mSocketConnection.stop();
		} finally {
			// Runs even if teardown throws: unsent requests are cached together with a freshly
			// generated id, and restoreTrack later reads getMaxMessageId from the cache to reset
			// the counter.
			List<SendData> requestQueue = mSocketConnection.getRequestQueue();
			if (requestQueue != null && requestQueue.size() > 0) {
				mTrackCache.cacheCurrentTracks(requestQueue, generate());
			}
			mSocketConnection.destroy();
			super.onDestroy();
		}
	}

	/**
	 * Must run before mLocationClient.stop() in onDestroy, so no fix reaches the listener during
	 * shutdown.
	 */
	private void unregisterLocationListener() {
			Log.d(TAG, "unregisterLocationListener");
			mLocationClient.unRegisterLocationListener(myListener);
	}

	// 1001 web用户登录
	@Override
	public int webLogin(final int hashcode, final String uid, final String password) {
		// Typical API flow: the id is returned at once and reappears as Message.arg1 in the
		// callback. Offline, the error Result (arg2 -1) is delivered synchronously before this
		// method returns, so a caller must accept a callback for an id it has not stored yet.
		// Online, the HTTP call runs in a ServiceThread and its Result goes to the callback with
		// this hashcode.
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1001);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1001) {

				@Override
				public void doTask() {
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http login");
					UserJSONResponse resp = client.weblogin(uid, password);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http login");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.requestType = 1001;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http login create thread task");
		}
		return id;
	}

	/**
	 * Returns the id unchanged so callers can write id = sendNetworkErrorMessage(...) and still
	 * return it.
	 */
	private int sendNetworkErrorMessage(int hashcode, int id, int requestType) {
		logUtil.d(TAG, "[Request Message Id]: Network is not connected" + id + "-requestType " + requestType);
		com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
		result.requestType = requestType;
		result.obj = null;
		result.arg2 = -1;
		sendResult(id, hashcode, result);
		return id;
	}

	/**
	 * Same flow as webLogin with request type 1008; the client response is passed through as
	 * result.obj as is.
	 */
	@Override
	public int addFamilyMember(final int hashcode, final String memberId) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1008);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1008) {

				@Override
				public void doTask() {
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http add family member");
					JSONResponse resp = client.addFamilyMember(memberId);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http add family member");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.requestType = 1008;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http add family member create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1009.
	 */
	@Override
	public int delFamilyMember(final int hashcode, final String memberId) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1009);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1009) {

				@Override
				public void doTask() {
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http del family member");
					JSONResponse resp = client.delFamilyMember(memberId);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http del family member");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.requestType = 1009;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http del family member create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1010; start and length are forwarded unchanged for paging.
	 */
	@Override
	public int searchUsers(final int hashcode, final String mapType, final String keyword, final int start, final int length) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1010);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1010) {

				@Override
				public void doTask() {
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http search user");
					UserListJSONResponse resp = client.searchUsers(mapType, keyword, start, length);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http search user");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.requestType = 1010;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http search user create thread task");
		}
		return id;
	}

	/**
	 * Not an interface override; the client's boolean result is boxed into result.obj for request
	 * type 1013.
	 */
	public int modifyFriendRemark(final int hashcode, final String userID, final String friendID, final String remark) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1013);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1013) {

				@Override
				public void doTask() {
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http modify user remark");
					boolean resp = client.modifyFriendRemark(userID, friendID, remark);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http modify user remark");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.requestType = 1013;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http modify user remark create thread task");

		}

		return id;
	}

	/**
	 * Same flow with request type 1002, without request or response logging.
	 */
	@Override
	public int webRegist(final int hashcode) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1002);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1002) {

				@Override
				public void doTask() {
					WebregistJSONResponse resp = client.webregist();
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.requestType = 1002;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
		}
		return id;
	}

	// 获取服务器时间
	@Override
	public int getServerTime(final int hashcode, final String uid) {
		// Socket variant: no Result is built here. The reply is handled in onRecvData (protocol
		// 78), which stores server time and its elapsed-realtime anchor; a failed send returns a
		// 1011 Result with obj null to this hashcode via onSendFailed.
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1011);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1011) {

				@Override
				public void doTask() {
					GetServerTimeRequest request = new GetServerTimeRequest();
					request.messageId = requestId;
					request.uid = uid;
					try {
						SendData sendData = new SendData();
						sendData.isSuccessed = false;
						sendData.messageId = requestId;
						sendData.clientCode = hashcode;
						sendData.protocolNo = request.protocolNo;
						sendData.data = request.pack();
						mSocketConnection.sendData(sendData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			logUtil.d(TAG, "[Request Message Id]:" + id + "-socket get server time");
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Fire-and-forget variant used by the location listener, with no client code on the request;
	 * offline it sends nothing, but the generated id is still used up.
	 */
	private void getServerTime(final String uid) {

		final int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
		} else {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					GetServerTimeRequest request = new GetServerTimeRequest();
					request.messageId = id;
					request.uid = uid;
					try {
						SendData sendData = new SendData();
						sendData.isSuccessed = false;
						sendData.messageId = id;
						sendData.protocolNo = request.protocolNo;
						sendData.data = request.pack();
						mSocketConnection.sendData(sendData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			logUtil.d(TAG, "[Request Message Id]:" + id + "-socket get server time");
			pool.execute(task);
		}
	}

	/**
	 * Same flow with request type 1005; the Result also carries the id in result.arg1.
	 */
	@Override
	public int follow(final int hashcode, final String uid, final String mapType, final long timestamp) {
		int id;
		Log.d(TAG, "API: follow(" + uid + ", " + mapType + ") excute!");
		id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashcode, id, 1005);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashcode, 1005) {

				@Override
				public void doTask() {
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http follow");
					FollowJSONResponse resp = client.follow(uid, mapType, timestamp);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http follow");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1005;
					result.obj = resp;
					sendResult(requestId, hashcode, result);
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http follow create thread task");
		}
		return id;
	}

	/**
	 * Picks a power-free downsample factor from the smaller dimension's ratio; e.g. 3000×2000 for
	 * a 500×500 target gives round(2000 / 500) = 4, and an image already within bounds gives 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		return inSampleSize;
	}

	/**
	 * Unlike the HTTP methods, it skips the network check and always queues the task; delivery and
	 * retries are left to the socket, and its reply or failure for protocol 176 is only logged in
	 * onRecvData and onSendFailed.
	 */
	@Override
	public int uploadGPSAndLBS(final int hashCode, final String uid, final Location location) {

		final int id = generate();
		Log.d(TAG, "uploadGPSAndLBS() generate id:" + id);
		ServiceThread task = new ServiceThread(id, hashCode, 1003) {

			@Override
			public void doTask() {
				try {
					getPhoneState();
					UploadGPSLBSWifiRequest request = new UploadGPSLBSWifiRequest();
					request.datetime = new Date(location.getTime());
					request.direction = (int) location.getBearing();
					request.gpsCount = FamilyApp.satellites;
					request.isGPSFix = true;
					request.latitude = location.getLatitude();
					request.longitude = location.getLongitude();
					request.isRealtime = false;
					request.speed = location.getSpeed();
					request.uid = uid;
					request.messageId = id;
					UploadGPSLBSRequest.LBSData lbsData = new UploadGPSLBSRequest.LBSData();
					lbsData.cid = FamilyApp.cid;
					lbsData.lac = FamilyApp.lac;
					lbsData.mcc = FamilyApp.mcc;
					lbsData.mnc = FamilyApp.mnc;
					lbsData.rssi = FamilyApp.rssi;
					if (null == telephoneMgr.getNeighboringCellInfo()) {
						lbsData.multiCell = new ArrayList<>();
					} else {
						lbsData.multiCell = telephoneMgr.getNeighboringCellInfo();
					}
					lbsData.ta = 0;
					request.lbsData = lbsData;
					UploadGPSLBSWifiRequest.WifiData wifiData = new UploadGPSLBSWifiRequest.WifiData();
					wifiData.wifis = wifiMgr.getScanResults();
					request.wifiData = wifiData;
					request.posType = 1;
					request.accuracy = (int) location.getAccuracy();
					request.locateType = 0;
					SendData sendData = new SendData();
					sendData.isSuccessed = false;
					sendData.messageId = id;
					sendData.clientCode = hashCode;
					sendData.protocolNo = request.protocolNo;
					sendData.data = request.pack();
					mSocketConnection.sendData(sendData);
				} catch (IOException e) {
					logUtil.d(TAG, "[ERROR]upload my loaction request error: message id = " + id + " error message:" + e.getMessage());
					e.printStackTrace();
				}
			}
		};
		pool.execute(task);
		logUtil.d(TAG, "[Request Message Id]:" + id + "-socket upload my loaction lat:" + location.getLatitude() + ", lng:" + location.getLongitude());
		return id;
	}

	/**
	 * A later callback whose hashCode matches an earlier one replaces it in the map.
	 */
	public synchronized void registerServiceCallBack(ServiceCallback callback) {
		observers.put(callback.hashCode(), callback);
	}

	public synchronized void unregisterServiceCallBack(ServiceCallback callback) {
		observers.remove(callback.hashCode());
	}

	/**
	 * Delivers to the observer whose hashCode equals arg2 and stops there; when arg1 is negative,
	 * each observer visited before that match also receives it, so the -999 broadcasts reach all
	 * observers unless one has hashCode -999.
	 */
	private synchronized void startCallback(Message msg) {
		for (ServiceCallback callback : observers.values()) {
			if (callback.hashCode() == msg.arg2) {
				callback.callback(msg.arg1, (com.quavivio.app.family.bean.Result) msg.obj);
				break;
			} else {
				if (msg.arg1 < 0) {
					callback.callback(msg.arg1, (com.quavivio.app.family.bean.Result) msg.obj);
				}
			}
		}
	}

	/**
	 * Schedules RECONNECT_MESSAGE after 5 s when a network is available and after 30 s otherwise.
	 */
	@Override
	public void onConnectError(int errorCode) {
		if (FamilyApp.nwmgr.isNetWorkConnected()) {
			mHandler.sendEmptyMessageDelayed(RECONNECT_MESSAGE, 5 * 1000);
		} else {
			mHandler.sendEmptyMessageDelayed(RECONNECT_MESSAGE, 30 * 1000);
		}
	}

	@Override
	public void onConnectSuccessed() {
	}

	/**
	 * The reply is parsed with the protocol number of the request it answers; for uploads and
	 * heartbeats it is only logged, and no observer callback is raised from here.
	 */
	@Override
	public void onRecvData(byte[] bytes, SendData sendData) {

		Response response = ResponseFactory.create(bytes, sendData.protocolNo);
		com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
		switch (sendData.protocolNo) {
		case 176: // 上传位置
			result.requestType = 1003;
			logUtil.d(TAG, "[Response Message Id]:" + sendData.messageId + "-upload my location successfully");
			break;
		case 183: // 心跳
			logUtil.d(TAG, "[Response Message Id]:" + sendData.messageId + "-heart beat successfully");
			break;
		// Unsolicited push messages come back as protocol 193 and are dispatched by
		// processPushMessage.
		case 193: { // 推送消息
			PushMessageResponse pushMsg = (PushMessageResponse) response;
			Log.i("PUSH", pushMsg.jsonContent);
			processPushMessage(pushMsg);
			break;
		}
		// Stores the server clock together with the current elapsedRealtime so
		// TimeUtil.syncServerTime can later add the elapsed time to it.
		case 78: { // 服务器时间
			result.requestType = 1011;
			logUtil.d(TAG, "[Response Message Id]:" + sendData.messageId + "-get server time successfully");
			GetServerTimeResponse mGetServerTimeResponse = (GetServerTimeResponse) response;
			FamilyApp.serverTime = mGetServerTimeResponse.serverTime;
			FamilyApp.firstSyncelapsedRealtime = SystemClock.elapsedRealtime();
			break;
		}
		default:
			Log.d(TAG, "no such protocol " + sendData.protocolNo);
			break;
		}
	}

	/**
	 * Reads only the most recent task and compares the class name of its top activity.
	 */
	private boolean isTopActivity(String activityName) {
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		return tasksInfo.size() > 0 && activityName.equals(tasksInfo.get(0).topActivity.getClassName());
	}

	/**
	 * Called when a request finally fails; only server-time failures reach a caller, and a failed
	 * heartbeat goes through onConnectError, which schedules a reconnect.
	 */
	@Override
	public void onSendFailed(SendData sendData) {

		com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
		switch (sendData.protocolNo) {
		case 176:
			result.requestType = 1003;
			logUtil.d(TAG, "[Request Message Id]:" + sendData.messageId + "-upload my loaction send unsuccessfully max try:" + sendData.tryTimes + " last time:"
					+ new Date(sendData.sendTimestamp));
			break;
		case 78:
			result.requestType = 1011;
			result.arg1 = sendData.messageId;
			result.obj = null;
			sendResult(sendData.messageId, sendData.clientCode, result);
			break;
		case 183:
			onConnectError(-1);
			break;
		default:
			break;
		}
	}

	/**
	 * Same flow with request type 1016; the caller receives the raw response and decides itself
	 * whether to update.
	 */
	@Override
	public int checkVersionUpdates(final int hashCode) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1016);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1016) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http check version");
					VersionUpdatesJSONResponse resp = client.checkVersionUpdates();
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http check version");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1016;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http check version");
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Background check with no caller: when the server reports a newer version, the handler opens
	 * UpdateActivity.
	 */
	@Override
	public void checkVersionUpdates() {
		final int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
		} else {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					try {
						logUtil.d(TAG, "[Request Message Id]:" + id + "-http check version");
						VersionUpdatesJSONResponse resp = client.checkVersionUpdates();
						if (resp != null && resp.success) {
							logUtil.d(TAG, "[Response Message Id]:" + id + "-http check version");
							PackageManager pm = getPackageManager();
							String currentVersionName = pm.getPackageInfo(getPackageName(), 0).versionName;
							// String.compareTo compares the names character by character, e.g.
							// "1.10" vs "1.9" compares '1' with '9' and treats "1.10" as older.
							if (resp.latest_version != null && resp.latest_version.compareTo(currentVersionName) > 0) {
								Message msg = mHandler.obtainMessage();
								msg.obj = resp;
								msg.what = CHECK_VERSION_UPDATES_MESSAGE;
								msg.sendToTarget();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			pool.execute(task);
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http check version create thread task");
		}
	}

	/**
	 * Prefers the package's first-install time and falls back to the APK file's modification time;
	 * both are computed before firstNonNull picks one, and a missing package gives null.
	 */
	private Date getInstallTime(PackageManager mPackageManager) {
		Date installTime = null;
		try {
			installTime = firstNonNull(installTimeFromPackageManager(mPackageManager.getPackageInfo(getPackageName(), 0)),
					apkUpdateTime(mPackageManager.getApplicationInfo(getPackageName(), 0)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installTime;
	}

	/**
	 * Returns the first non-null argument in order, or null when all are null or none are given.
	 */
	private Date firstNonNull(Date... dates) {
		for (Date d : dates) {
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Reads firstInstallTime by reflection, so a missing field or access error returns null and
	 * getInstallTime falls back to the file time.
	 */
	private Date installTimeFromPackageManager(PackageInfo packageInfo) {

		try {
			Field field = PackageInfo.class.getField("firstInstallTime");
			long timeStamp = field.getLong(packageInfo);
			return new Date(timeStamp);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the APK's last-modified time, or null when the file at sourceDir does not exist.
	 */
	private Date apkUpdateTime(ApplicationInfo applicationInfo) {
		File apkFile = new File(applicationInfo.sourceDir);
		return apkFile.exists() ? new Date(apkFile.lastModified()) : null;
	}

	/**
	 * True only when the archive parses, has the same package name, and both it and the installed
	 * package have non-empty signature sets that are equal; comparing sets ignores order and
	 * duplicates. Any exception yields false.
	 */
	private boolean hasSameSignature(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows a start notification, then downloads on a new thread; the outcome reaches mHandler as
	 * MSG_DOWNLOAD_COMPLETE or MSG_DOWNLOAD_ERROR.
	 */
	@Override
	public void downloadNewVersion(final String urlStr) {
		// 启动通知栏上的进度条进行文件的下载
		Notification startNotification = new Notification(com.quavivio.app.family.R.drawable.ic_launcher, "开始下载...", System.currentTimeMillis());
		startNotification.setLatestEventInfo(getApplicationContext(), "开始下载...", "开始下载软件更新", PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(CUSTOM_VIEW_ID, startNotification);

		new Thread() {
			public void run() {
				InputStream inputStream = null;
				FileOutputStream fos = null;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(urlStr);
					conn = (HttpURLConnection) url.openConnection();
					// 如果响应不成功，则中断
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
						return;
					}

					int contentLen = conn.getContentLength();
					// Only an empty body is rejected; an unknown length (-1) goes on to download.
					if (contentLen == 0) {
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
						return;
					}
					String dirPath = new File(UpgradeActivity.APK_PATH).getParent();
					String fileName = "family.apk";
					File apkFile = new File(dirPath + File.separator + fileName);
					// An existing APK with the same length and matching signature is reused
					// without downloading again.
					if (apkFile.exists() && contentLen == apkFile.length() && hasSameSignature(apkFile)) { // 直接安装
						mNotificationManager.cancel(CUSTOM_VIEW_ID);
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
						return;
					} else {
						File dir = new File(dirPath);
						if (!dir.isDirectory()) {
							dir.mkdirs();
						}

						File newApkFile = new File(dirPath + File.separator + fileName);
						// Any earlier APK at this path is deleted and recreated empty before the
						// download writes into it.
						if (newApkFile.exists()) {
							newApkFile.delete();
						}

						newApkFile.createNewFile();
					}
					Notification notification = new Notification(com.quavivio.app.family.R.drawable.ic_launcher, "正在下载...", System.currentTimeMillis());
					// 下载中的通知不可清除
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
					RemoteViews contentView = new RemoteViews(getPackageName(), com.quavivio.app.family.R.layout.download_progress);
					contentView.setTextViewText(com.quavivio.app.family.R.id.percentTv, "0%");
					contentView.setProgressBar(com.quavivio.app.family.R.id.mProgressBar, 100, 0, false);
					notification.contentIntent = contentIntent;
					notification.contentView = contentView;
					mNotificationManager.notify(CUSTOM_VIEW_ID, notification);

					// 开始下载
					byte[] buffer = new byte[1024];
					int len = 0;
					int sumLength = 0;
					inputStream = conn.getInputStream();
					fos = new FileOutputStream(apkFile);
					int percent = 0;
					while ((len = inputStream.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						sumLength += len;
						// Progress is the integer percent of contentLen, e.g. 20,480 of 2,048,000
						// bytes gives 1; with an unknown length (-1) it is negative and the bar
						// stays at 0%.
						int progress = (int) (sumLength * 100.0 / contentLen);
						// 每次增大1%
						if (progress > percent) {
							percent = progress;
							notification.contentView.setTextViewText(com.quavivio.app.family.R.id.percentTv, percent + "%");
							notification.contentView.setProgressBar(com.quavivio.app.family.R.id.mProgressBar, 100, percent, false);
							mNotificationManager.notify(CUSTOM_VIEW_ID, notification);
						}
					}
					fos.flush();
					fos.close();
					fos = null;
					// The finished file must carry the installed app's signature; otherwise it is
					// deleted and reported as an error.
					if (!hasSameSignature(apkFile)) {
						apkFile.delete();
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
						return;
					}
					mNotificationManager.cancel(CUSTOM_VIEW_ID);
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);

				} catch (Exception e) {
					// 发送消息通知UI线程下载出错
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
					e.printStackTrace();
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Same flow with request type 1014.
	 */
	@Override
	public int modifyPassword(final int hashCode, final String userID, final String oldpwd, final String newpwd, final String confirmpwd) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1014);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1014) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http modify password");
					JSONResponse resp = client.modifyPassword(userID, oldpwd, newpwd, confirmpwd);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http modify password");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1014;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http modify password create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1017; the request is logged before the task is queued.
	 */
	@Override
	public int modifyMyInfo(final int hashCode, final String userID, final String userName, final String account, final String sex, final String sign, final String email) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1017);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1017) {

				@Override
				public void doTask() {
					JSONResponse resp = client.modifyMyInfo(userID, userName, account, sex, sign, email);
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1017;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http modify my info");
				}
			};
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http modify my info");

			pool.execute(task);
		}
		return id;
	}

	/**
	 * Same flow with request type 1018.
	 */
	@Override
	public int getUserFamily(final int hashCode) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1018);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1018) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http get user family");
					UserListJSONResponse resp = client.getUserFamily();
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http get user family");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1018;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);

			Log.d(TAG, "[Request Message Id]:" + id + "-http get user family create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1021.
	 */
	@Override
	public int updateMemoAndPhone(final int hashCode, final String friendUID, final String memo, final String phone) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1021);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1021) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http update memo");
					JSONResponse resp = client.updateMemoAndPhone(friendUID, memo, phone);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http update memo");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1021;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http update memo create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1023; timestamp is forwarded unchanged.
	 */
	@Override
	public int tracking(final int hashCode, final String mapType, final long timestamp) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1023);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1023) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http family track");
					JSONResponse resp = client.tracking(mapType, timestamp);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http family track: " + timestamp);
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1023;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http family track create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1024; pageFlag, reqnum and pagetime are forwarded unchanged for
	 * paging.
	 */
	@Override
	public int getAlarmList(final int hashCode, final String mapType, final int pageFlag, final int reqnum, final long pagetime) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1024);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1024) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http get sos");
					SosJSONResponse resp = client.getAlarmList(mapType, pageFlag, reqnum, pagetime);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http get sos");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1024;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http get sos create thread task");
		}
		return id;
	}

	// 发送报警
	@Override
	public int sendAlarm(final int hashCode, final double lat, final double lng, final String mapType, final int alarm_info, final int source, final String efence_id) {
		// Same flow with request type 1025, except that a hashCode equal to NO_SEND suppresses the
		// normal result.
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http send alarm 网络异常");
			id = sendNetworkErrorMessage(hashCode, id, 1025);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1025) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http send alarm");
					JSONResponse resp = client.sendAlarm(lat, lng, mapType, alarm_info, source, efence_id);
					// When the client returns null, reading resp.success throws, and ServiceThread
					// then sends an arg2 -2 error result for this id.
					logUtil.d(TAG, "[Request Message Id]:" + requestId + "-http send alarm " + resp.success);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http send alarm");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1025;
					result.obj = resp;
					if (hashCode != NO_SEND) {
						sendResult(requestId, hashCode, result);
					}
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http send alarm create thread task");
		}
		return id;
	}

	// 处理推送信息
	private void processPushMessage(PushMessageResponse pushMsg) {
		// Acts on a push by its message type, then always broadcasts it to observers as
		// requestType 1036 with arg1 -999.
		Intent intent = new Intent();
		switch (pushMsg.mPushMessageJSONResp.msgtype) {
		case 3: // 报警
			Sos sos = new Sos();
			sos.alarm_type = pushMsg.mPushMessageJSONResp.alarmId;
			sos.lat = pushMsg.mPushMessageJSONResp.lat;
			sos.lng = pushMsg.mPushMessageJSONResp.lng;
			sos.sysTime = pushMsg.mPushMessageJSONResp.time;
			boolean finded = false;
			// Looks up the sender among family members by uid; when no member matches, a
			// placeholder User whose name is the uid is attached instead.
			for (User u : FamilyApp.familyMember) {
				if (u.id.equals(pushMsg.mPushMessageJSONResp.uid)) {
					sos.user = u;
					finded = true;
					break;
				}
			}
			if (!finded) {
				sos.user = new User();
				sos.user.userName = pushMsg.mPushMessageJSONResp.uid;
			}
			sos.content = pushMsg.mPushMessageJSONResp.msg;
			// alarm_type 9 opens SOSLocationActivity; every other alarm type opens
			// CheckInActivity.
			if (sos.alarm_type == 9) {
				intent.setClass(this, SOSLocationActivity.class);
				Log.v("", "进入紧急求救界面");
			} else {
				intent.setClass(this, CheckInActivity.class);
				Log.v("", "进入报平安界面");
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("SOS", sos);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				// Sends the PendingIntent right away to open the activity from the service; the
				// ringtone plays only if the send succeeds.
				pendingIntent.send();
				mRingtone.play();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			break;
		case 5: // 围栏变更
			// A fence change refreshes the cached fence list used by the location listener.
			getFenceForMe("");
			break;
		case 7:
		case 9:
		case 10: {
			intent.setClass(this, PushMessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("PUSH_MSG", pushMsg.mPushMessageJSONResp);
			PendingIntent msgPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				msgPendingIntent.send();
				mRingtone.play();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			break;
		}
		default:
			Log.w(TAG, pushMsg.jsonContent);
			break;
		}

		com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
		result.requestType = 1036;
		result.obj = pushMsg;
		sendResult(-999, -999, result);
	}

	// 围栏管理
	@Override
	public int getFenceForFamily(final int hashCode, final String mapType) {
		// Same flow with request type 1026.
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1026);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1026) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http get fence");
					JSONResponse resp = client.getFenceForFamily(mapType);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http get fence");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1026;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http get fence create thread task");
		}
		return id;
	}

	// 围栏管理 获取与我相关的围栏并缓存到本地
	private void getFenceForMe(final String mapType) {
		// Refreshes FamilyApp.fenceListForMe and its file cache without a caller; it always
		// requests with an empty map type, does nothing offline, and replaces the list only when
		// the response holds data.
		final int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
		} else {

			Runnable task = new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "[Request Message Id]:" + id + "-http get fence for me");
					FenceFlagListJSONResponse resp = client.getFenceForMe("");
					if (null != resp) {
						ArrayList<FenceFlag> list = (ArrayList<FenceFlag>) resp.data;
						if (null != list) {
							FamilyApp.fenceListForMe.clear();
							FamilyApp.fenceListForMe.addAll(list);
							CommonUtil.saveSerializableObject(list, FamilyAppService.this, "FENCE_4_ME.cmx");
						}
					}
				}
			};
			pool.execute(task);
		}
	}

	/**
	 * Same flow with request type 1028; unlike the private overload, it neither updates the shared
	 * list nor writes the cache.
	 */
	@Override
	public int getFenceForMe(final int hashCode, final String mapType) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1028);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1028) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http get fence for me");
					JSONResponse resp = client.getFenceForMe(mapType);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http get fence for me");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1028;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http get fence for me create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1027.
	 */
	@Override
	public int createFence(final int hashCode, final String mapType, final String name, final double lat, final double lng, final int radius) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1027);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1027) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http create fence");
					JSONResponse resp = client.createFence(mapType, name, lat, lng, radius);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http create fence");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1027;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http create fence create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1031.
	 */
	@Override
	public int modifyFence(final int hashCode, final String mapType, final String name, final double lat, final double lng, final int radius, final String efence_id) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1031);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1031) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http modify fence");
					JSONResponse resp = client.modifyFence(mapType, name, lat, lng, radius, efence_id);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http modify fence");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1031;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http modify fence create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1029.
	 */
	@Override
	public int applyFence(final int hashCode, final String efence_id, final String efence_info) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1029);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1029) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http apply fence");
					JSONResponse resp = client.applyFence(efence_id, efence_info);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http apply fence");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1029;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http apply fence create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1030.
	 */
	@Override
	public int removeFence(final int hashCode, final String efence_id) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1030);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1030) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http remove fence");
					JSONResponse resp = client.removeFence(efence_id);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http remove fence");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1030;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http remove fence create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1032.
	 */
	@Override
	public int getFenceMember(final int hashCode, final String efence_id) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1032);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1032) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http get fence member");
					JSONResponse resp = client.getFenceMember(efence_id);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http get fence member");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1032;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http get fence member create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1033.
	 */
	@Override
	public int checkIn(final int hashCode, final double lat, final double lng, final String mapType) {// 报平安
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1033);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1033) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http check in");
					JSONResponse resp = client.checkIn(lat, lng, mapType);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http check in");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1033;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http check in create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1034.
	 */
	@Override
	public int sos(final int hashCode, final double lat, final double lng, final String mapType) { // 紧急求助
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1034);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1034) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http sos");
					JSONResponse resp = client.sos(lat, lng, mapType);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http sos");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1034;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http sos create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1035.
	 */
	@Override
	public int shake(final int hashCode, final String mapType, final double lat, final double lng) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1035);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1035) {

				@Override
				public void doTask() {
					Log.d(TAG, "[Request Message Id]:" + requestId + "-http shake");
					UserListJSONResponse resp = client.shake(mapType, lat, lng);
					Log.d(TAG, "[Response Message Id]:" + requestId + "-http shake");
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1035;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			pool.execute(task);
			Log.d(TAG, "[Request Message Id]:" + id + "-http shake create thread task");
		}
		return id;
	}

	/**
	 * Same flow with request type 1037.
	 */
	@Override
	public int agreeAdd(final int hashCode, final String msgId) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1037);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1037) {

				@Override
				public void doTask() {
					JSONResponse resp = client.agreeAdd(msgId);
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1037;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http agree add");
				}
			};
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http agree add");
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Same flow with request type 1038.
	 */
	@Override
	public int refuseAdd(final int hashCode, final String msgId) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1038);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1038) {

				@Override
				public void doTask() {
					JSONResponse resp = client.refuseAdd(msgId);
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1038;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
					logUtil.d(TAG, "[Response Message Id]:" + requestId + "-http refuse add");
				}
			};
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http refuse add");
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Same flow with request type 1076; note that the client is called with lat before lng while
	 * the parameters list lng first.
	 */
	@Override
	public int getUserAddress(final int hashCode, final double lng, final double lat) {
		int id = generate();
		if (!FamilyApp.nwmgr.isNetWorkConnected()) {
			id = sendNetworkErrorMessage(hashCode, id, 1076);
		} else {
			final int requestId = id;
			ServiceThread task = new ServiceThread(id, hashCode, 1076) {

				@Override
				public void doTask() {
					JSONResponse resp = client.getUserAddress(lat, lng);
					com.quavivio.app.family.bean.Result result = new com.quavivio.app.family.bean.Result();
					result.arg1 = requestId;
					result.requestType = 1076;
					result.obj = resp;
					sendResult(requestId, hashCode, result);
				}
			};
			logUtil.d(TAG, "[Request Message Id]:" + id + "-http refuse add");
			pool.execute(task);
		}
		return id;
	}

	/**
	 * Wraps each pool task so that any Throwable from doTask is logged and turned into an arg2 -2
	 * Result for the same id, hashcode and request type.
	 */
	private abstract class ServiceThread implements Runnable {
		private int messageId;
		private int hashcode;
		private int type;

		public ServiceThread(int msgId, int hashcode, int type) {
			this.messageId = msgId;
			this.hashcode = hashcode;
			this.type = type;
		}

		@Override
		public final void run() {
			try {
				this.doTask();
			} catch (Throwable e) {
				e.printStackTrace();
				logUtil.d(TAG, e.getMessage());
				FamilyAppService.this.sendError(messageId, hashcode, type);
			}
		}

		public abstract void doTask();
	}

	/**
	 * Implemented by clients; callback receives the request id and the Result, on the thread that
	 * produced the result.
	 */
	public interface ServiceCallback {
		public void callback(int messageId, com.quavivio.app.family.bean.Result result);
	}
}
