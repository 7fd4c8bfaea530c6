/*
 * Holds process-wide state in public static fields, which activities and the service read and
 * write directly with no locking. onCreate sets up the shared helpers, restores the saved user and
 * creates the Baidu map manager before any activity runs, and onTerminate releases the map
 * manager.
 */
package com.quavivio.app.family;

import android.app.Activity;
import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.quavivio.app.bpush.BPushUtils;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.FenceFlag;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.ImageCache;
import com.quavivio.app.family.util.NetWorkManager;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: the state that screens and the service share. The signed-in user is restored
 * from the last one saved, so a start with a saved user does not register a new account.
 */
public class FamilyApp extends Application {
	/**
	 * Set in onCreate. Other classes reach the map manager through it, so it can only be used
	 * after the application has been created.
	 */
	public static FamilyApp mApp;
	public static User me;
	public static Activity mActivity;
	public static BDLocation currentLocation;
	/**
	 * These lists and the address cache are created once and changed in place by the code that
	 * uses them, as AddFenceActivity does when it adds to fenceList.
	 */
	public static ArrayList<User> familyMember = new ArrayList<User>();
	public static ArrayList<Fence> fenceList = new ArrayList<Fence>();
	public static ArrayList<FenceFlag> fenceListForMe = new ArrayList<FenceFlag>();
	public static Map<String, String> addressCache = new HashMap<String, String>();
	public static ImageCache imageCache;
	public static NetWorkManager nwmgr;
	public static int rssi, cid, lac, mcc, mnc, satellites, battery;
	public static String imsi, imei;
	public static Date serverTime;
	public static long firstSyncelapsedRealtime;
	public static boolean sHasUpdate;
	public static int newSosCount;
	/** The service checks fixes against the user's fences only while this is set. */
	public static boolean alarmRunInBackground = true;

	public UpdateResponse updateInfo;
	private BMapManager mBMapManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		nwmgr = new NetWorkManager(this);
		imageCache = new ImageCache();
		me = CommonUtil.getLastLoginedUser(this);
		getBMapMan();
	}

	/** The map manager, made again after onTerminate when the process lives on into a new launch. */
	public BMapManager getBMapMan() {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(this);
			// The key is read from the manifest meta-data "api_key". When that entry is absent,
			// getMetaValue returns null and null is passed to init.
			mBMapManager.init(BPushUtils.getMetaValue(this, "api_key"), null);
		}
		return mBMapManager;
	}

	/**
	 * NothingActivity calls this when the app shuts down: the map manager is released.
	 */
	@Override
	public void onTerminate() {
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onTerminate();
	}
}
