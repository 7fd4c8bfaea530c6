/*
 * A title-less trampoline activity. A plain launch opens WelcomeActivity. A launch or new intent
 * carrying CloseAll=true shuts the app down: it caches the friend list, stops FamilyAppService,
 * calls the application's onTerminate and finishes.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;
import com.quavivio.app.family.service.FamilyAppService;

public class NothingActivity extends ExActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.e("TDEBUG", "NothingActivity onCreate");
		// The extra defaults to false, so a launch without it goes to the welcome screen and this
		// activity stays open.
		if(getIntent().getBooleanExtra("CloseAll", false)){
			beforeFinish();
		}else{
			Log.e("TDEBUG", "NothingActivity startActivity WelcomeActivity");
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("TDEBUG", "NothingActivity onNewIntent");
		// Handles CloseAll when an already existing instance receives a new intent rather than
		// being recreated.
		if(intent.getBooleanExtra("CloseAll", false)){
			beforeFinish();
		}
	}
	
	private void beforeFinish() {
		// Friends are cached only when a user is logged in, keyed by that user's id.
		if (FamilyApp.me != null) {
			MyFamilyDatabaseImpl db = new MyFamilyDatabaseImpl(this);
			db.cacheMyFriends(FamilyApp.familyMember, FamilyApp.me.id);
		}
		Intent serviceIntent = new Intent(this, FamilyAppService.class);
		stopService(serviceIntent);	
		
		// onTerminate is invoked directly on the application object as part of the shutdown.
		FamilyApp.mApp.onTerminate();
		
		this.finish();
		Log.e("TDEBUG", "NothingActivity beforeFinish");
	}
}
