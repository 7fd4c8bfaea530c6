/*
 * Runs at launch while the service adapter binds, then moves on to MainActivity. When serviceReady
 * finds a current user in FamilyApp.me, loadUserTask runs on a background thread: it refreshes
 * that user, reloads family members from the local database and uploads the current location, then
 * opens MainActivity. With no current user, serviceReady calls webRegist, and callback opens
 * MainActivity when the registration response arrives, whether or not it succeeded. Back cancels
 * the pending task and starts NothingActivity with the extra CloseAll set.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.quavivio.app.bpush.BPushUtils;
import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.parse.UserJSONResponse;
import com.quavivio.app.family.parse.WebregistJSONResponse;
import com.quavivio.app.family.service.FamilyAPIClient;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.Utils;

import java.util.ArrayList;

public class WelcomeActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, MKOfflineMapListener
{
	private static final String TAG = "WelcomeActivity";
	private ServiceAdapter mServiceAdapter;
	private TextView version;
	private MyFamilyDatabaseImpl myMyFamilyDatabaseImpl;
	/**
	 * Passed to MainActivity as the offline-map update flag; reset to false in onCreate.
	 */
	private boolean mOfflineMapHasUpdate;
	
	/**
	 * An AsyncTask can execute only once, so serviceReady runs this at most once; onBackPressed
	 * sets it to null to prevent that.
	 */
	private AsyncTask<Void, Void, Void> loadUserTask = new AsyncTask<Void, Void, Void>()
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.e("TDEBUG", "WELCOME doInBackground");
			if (FamilyApp.me != null)
			{
				// On failure the cached FamilyApp.me is kept and used below.
				UserJSONResponse resp = new FamilyAPIClient().getUserInfo("");
				if (resp != null && resp.success)
				{
					FamilyApp.me = (User)resp.data;
					CommonUtil.saveLastLoginedUser(FamilyApp.me, WelcomeActivity.this);
				}
				
				// Family members are replaced wholesale from the local database, keyed by the
				// current user's id.
				ArrayList<User> usersList = myMyFamilyDatabaseImpl.queryMyFriends(FamilyApp.me.id);
				FamilyApp.familyMember.clear();
				FamilyApp.familyMember.addAll(usersList);
				
				// The location is sent only when one is known, and is also copied into the current
				// user's lat and lng.
				if (FamilyApp.currentLocation != null)
				{
					mServiceAdapter.uploadGPSAndLBS(FamilyApp.me.id, Utils.convertFromBDLoc(FamilyApp.currentLocation));
					FamilyApp.me.lat = FamilyApp.currentLocation.getLatitude();
					FamilyApp.me.lng = FamilyApp.currentLocation.getLongitude();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Log.e("TDEBUG", "WELCOME onPostExecute");
			// Runs on the main thread; a cancelled task skips onPostExecute, so nothing opens
			// after back or destroy.
			finish();
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, MainActivity.class);
			intent.putExtra("com.quavivio.app.family.CHECK_VERSION_UPDATES", true);
			intent.putExtra("com.quavivio.app.family.CHECK_OFFLINEMAP_UPDATES", mOfflineMapHasUpdate);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_welcome);
		// Nothing is requested until serviceReady.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		
		// 以apikey的方式登录
		initBaiduPush();
		
		version = (TextView)findViewById(R.id.version);
		version.setText(CommonUtil.getAppVersionName(this));
		
		// Opened here for loadUserTask and closed in onDestroy.
		myMyFamilyDatabaseImpl = new MyFamilyDatabaseImpl(this);
		
		mOfflineMapHasUpdate = false;
		
		Log.e("TDEBUG", "WELCOME onCreate");
	}
	
	private void initBaiduPush() 
	{
		// 0: log in with the api key
		if (!BPushUtils.hasBind(getApplicationContext())) 
        {
            PushManager.startWork(getApplicationContext(),
            		0,
                    BPushUtils.getMetaValue(this, "api_key"));
        }

        PushManager.startWork(getApplicationContext(),
                0,
                BPushUtils.getMetaValue(this, "api_key"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void callback(int messageId, Result result)
	{
		try
		{
			Log.e("TDEBUG", "WELCOME callback");
			if (result != null)
			{
				if (result.arg2 == -1)
				{
					Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					switch(result.requestType)
					{
					// Registration response; its body is cast to WebregistJSONResponse.
					case 1002:
						Log.e("TDEBUG", "WELCOME FM_APIID_REGISTER");
						if (result.obj != null)
						{
							WebregistJSONResponse resp = (WebregistJSONResponse)result.obj;
							if (resp.success)
							{
								// The registered user becomes current and is saved as the last
								// logged-in user, just as a successful refresh is in loadUserTask.
								FamilyApp.me = resp.getUser();
								CommonUtil.saveLastLoginedUser(FamilyApp.me, this);
								if (FamilyApp.currentLocation != null)
								{
									mServiceAdapter.uploadGPSAndLBS(FamilyApp.me.id, Utils.convertFromBDLoc(FamilyApp.currentLocation));
								}
							}
							else
							{
								Toast.makeText(this, "注册账号失败:"+resp.msg, 2000).show();
							}
						}
						else
						{
							Toast.makeText(this, "注册账号失败!", 2000).show();
						}
						
						// MainActivity opens whatever the outcome, but without the offline-map
						// extra that loadUserTask passes.
						finish();
						Intent intent = new Intent();
						intent.setClass(this, MainActivity.class);
						intent.putExtra("com.quavivio.app.family.CHECK_VERSION_UPDATES", true);
						startActivity(intent);
						break;
					default:
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.e("TDEBUG", "WELCOME onDestroy");
		// Cancelling with interruption keeps the background load from going on to open
		// MainActivity.
		if (loadUserTask != null && !loadUserTask.isCancelled())
		{
			loadUserTask.cancel(true);
		}
		
		mServiceAdapter.doUnbindService();
		if (myMyFamilyDatabaseImpl != null)
		{
			myMyFamilyDatabaseImpl.close();
		}
		super.onDestroy();
	}

	@Override
	public void serviceReady()
	{
		Log.d(TAG, "service is ready!");
		Log.e("TDEBUG", "WELCOME serviceReady");
		// A known current user goes through loadUserTask; otherwise an account is registered and
		// callback continues from there.
		if (FamilyApp.me != null)
		{
			// Null once back has been pressed.
			if (loadUserTask != null)
			{
				loadUserTask.execute();
			}
		}
		else
		{
			mServiceAdapter.webRegist();
		}
	}
	
	private void checkVersionUpdates()
	{
		if (mServiceAdapter.isServiceReady())
		{
			mServiceAdapter.checkVersionUpdates();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		Log.e("TDEBUG", "WELCOME onBackPressed");
		// Cancelled and dropped so that a later serviceReady does not run it.
		if (loadUserTask != null && !loadUserTask.isCancelled())
		{
			loadUserTask.cancel(true);
			loadUserTask = null;
		}
		finish();
		Intent intent = new Intent(this, NothingActivity.class);
		// CLEAR_TOP removes any activities above an existing NothingActivity in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("CloseAll", true);
		startActivity(intent);
	}

	@Override
	public void onGetOfflineMapState(int type, int state)
	{
	}
}
