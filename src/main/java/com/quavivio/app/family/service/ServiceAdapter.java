package com.quavivio.app.family.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quavivio.app.family.bean.Result;

/**
 * Results from the service go through mHandler, which is bound to the looper of the thread that
 * built this adapter. So ServiceAdapterCallback is always called on that thread.
 */
public class ServiceAdapter implements Runnable, FamilyAppService.ServiceCallback {	
	private final static String TAG = "ServiceAdapter";
	private FamilyAppService mBoundService;
	private Context mContext;
	private boolean mIsReady;
	private boolean mIsBound;
	private ServiceAdapterCallback mCallback;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {			
			mBoundService = ((FamilyAppService.LocalBinder)service).getService();
			mBoundService.registerServiceCallBack(ServiceAdapter.this);
			mIsReady = true;
			Message msg = mHandler.obtainMessage();
        	msg.what = 1;
        	mHandler.sendMessage(msg);
		}

		// The system calls this only when the service's process goes away, not on a normal unbind.
		public void onServiceDisconnected(ComponentName className) {			
			mBoundService.unregisterServiceCallBack(ServiceAdapter.this);
			mBoundService = null;
			mIsReady = false;
		}
	};
	
	/**
	 * what 0 carries a result with its messageId in arg1; what 1 signals that binding finished.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:	// 消息
    				if (mCallback != null) {
    					mCallback.callback(msg.arg1, (Result) msg.obj);
    				}
                	break;
                
                case 1:
                	if (mCallback != null) {
                		mCallback.serviceReady();
                	}
                	break;
                	
                default:
                	super.handleMessage(msg);
            }
        }
    };

	
	public boolean isServiceReady() {
		return mIsReady;
	}
	
	/**
	 * Before onServiceConnected this only logs and returns null, so the request methods throw
	 * NullPointerException. Wait for serviceReady first.
	 */
	private FamilyAppService getBoundService() {
		if (!mIsReady)
			Log.e(TAG, "Service is not bound");
		return mBoundService;
	}
	
	public ServiceAdapter(Context context, ServiceAdapterCallback callback) {
		mContext = context;
		mCallback = callback;
		// Starting as well as binding keeps the service running after doUnbindService until
		// stopService is called.
		context.startService(new Intent(mContext, FamilyAppService.class));
	}
	
	public void doBindService() {
		mContext.bindService(new Intent(mContext, FamilyAppService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	
	public void doUnbindService() {
		if (mIsReady) {
			// Detach this adapter from the service's callbacks before the connection is dropped.
			mBoundService.unregisterServiceCallBack(this);
			mIsReady = false;
		}
		// A bind that is still waiting for onServiceConnected, or whose service went away, is
		// released too.
		if (mIsBound) {
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public void stopService() {
		mContext.stopService(new Intent(mContext, FamilyAppService.class));
	}

	public interface ServiceAdapterCallback {
		public void callback(int messageId, Result result);
		public void serviceReady();
	}

	/**
	 * Lets binding be posted to a Handler or thread instead of called directly.
	 */
	@Override
	public void run() {
		doBindService();
	}
	
	@Override
	public void callback(int messageId, Result result) {
		Message msg = mHandler.obtainMessage();
    	msg.what = 0;
    	msg.arg1 = messageId;
    	msg.obj = result;
    	mHandler.sendMessage(msg);
	}
	
	public int webLogin(String uid, String pwd) {
		// Every request passes this adapter's hashCode() first. Unless overridden, it is the
		// identity hash: stable for this instance but not guaranteed unique.
		return getBoundService().webLogin(hashCode(), uid, pwd);
	}
	
	public int addFamilyMember(String memberId) {
		return getBoundService().addFamilyMember(hashCode(), memberId);
	}
	
	public int delFamilyMember(String memberId) {
		return getBoundService().delFamilyMember(hashCode(), memberId);
	}
	
	public int searchUsers(String mapType, String keyword, int start, int length) {
		return getBoundService().searchUsers(hashCode(), mapType, keyword, start, length);
	}
	
	public int webRegist() {
		return getBoundService().webRegist(hashCode());
	}
	
	public int getServerTime(String uid) {
		return getBoundService().getServerTime(hashCode(), uid);
	}
	
	public int follow(String uid, String mapType, long timestamp) {
		return getBoundService().follow(hashCode(), uid, mapType, timestamp);
	}
	
	public int tracking(String mapType, long timestamp) {
		return getBoundService().tracking(hashCode(), mapType, timestamp);
	}
	
	public int uploadGPSAndLBS(String userId, Location location) {
		return getBoundService().uploadGPSAndLBS(hashCode(), userId, location);
	}
	
	public int modifyFriendRemark(String userID, String friendID, String remark) {
		return getBoundService().modifyFriendRemark(hashCode(), userID, friendID, remark);
	}
	
	/**
	 * Returns an int from the service, unlike the void checkVersionUpdates below, which passes no
	 * client code.
	 */
	public int checkVersionUpdates1() {
		return getBoundService().checkVersionUpdates(hashCode());
	}
	
	public void checkVersionUpdates() {
		getBoundService().checkVersionUpdates();
	}
	
	public void downloadNewVersion(String url) {
		getBoundService().downloadNewVersion(url);
	}
	
	public int modifyPassword(String userID, String oldpwd, String newpwd,
			String confirmpwd) {
		return getBoundService().modifyPassword(hashCode(), userID, oldpwd, newpwd, confirmpwd);
	}
	
	public int modifyMyInfo(String userID, String userName, String account, String sex, String sign, String email) {
		return getBoundService().modifyMyInfo(hashCode(), userID, userName, account, sex, sign, email);
	}
	
	public int getUserFamily() {
		return getBoundService().getUserFamily(hashCode());
	}
	
	/**
	 * Longitude comes before latitude here and in getUserAddress, unlike the other location
	 * methods in this class.
	 */
	public int reverseUserAddress(double lng, double lat) {
		return getBoundService().getUserAddress(hashCode(), lng, lat);
	}
	
	public int updateMemoAndPhone(String uid, String memo, String phone) {
		return getBoundService().updateMemoAndPhone(hashCode(), uid, memo, phone);
	}
	
	public int getAlarmList(String mapType, int pageFlag, int reqnum, long pagetime) {
		return getBoundService().getAlarmList(hashCode(), mapType, pageFlag, reqnum, pagetime);
	}
	
	public int sendAlarm(double lat, double lng, String mapType, int alarmInfo, int source, String efenceId) {
		return getBoundService().sendAlarm(hashCode(), lat, lng, mapType, alarmInfo, source, efenceId);
	}
	
	public int getFenceForFamily(String mapType) {
		return getBoundService().getFenceForFamily(hashCode(), mapType);
	}
	
	public int getFenceForMe(String mapType) {
		return getBoundService().getFenceForMe(hashCode(), mapType);
	}
	
	public int createFence(String mapType, String name, double latitude, double longitude, int radius) {
		return getBoundService().createFence(hashCode(), mapType, name, latitude, longitude, radius);
	}
	
	public int modifyFence(String mapType, String name, double latitude, double longitude, int radius, String eid) {
		return getBoundService().modifyFence(hashCode(), mapType, name, latitude, longitude, radius, eid);
	}
	
	public int removeFence(String efenceIds) {
		return getBoundService().removeFence(hashCode(), efenceIds);
	}
	
	public int applyFence(String eid, String efenceInfo) {
		return getBoundService().applyFence(hashCode(), eid, efenceInfo);
	}
	
	public int getFenceMember(String eid) {
		return getBoundService().getFenceMember(hashCode(), eid);
	}
	
	public int checkIn(double lat, double lng, String mapType) {
		return  getBoundService().checkIn(hashCode(), lat, lng, mapType);
	}
	
	public int sos(double lat, double lng, String mapType) {
		return  getBoundService().sos(hashCode(), lat, lng, mapType);
	}
	
	/**
	 * The map type comes before the coordinates here, unlike checkIn and sos.
	 */
	public int shake(String mapType, double lat, double lng) {
		return getBoundService().shake(hashCode(), mapType, lat, lng);
	}
	
	public int agreeAdd(String messageIDs) {
		return getBoundService().agreeAdd(hashCode(), messageIDs);
	}
	
	public int refuseAdd(String messageIDs) {
		return getBoundService().refuseAdd(hashCode(), messageIDs);
	}
}
