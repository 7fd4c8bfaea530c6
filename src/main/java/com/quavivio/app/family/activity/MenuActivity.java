/*
 * Shows a menu that opens the SOS, settings and fence list screens, and signs the user out. When
 * FamilyApp.me is set, its userName is shown and the sign-out button appears. Signing out caches
 * FamilyApp.familyMember in the local database under me.id and returns RESULT_OK. Back just
 * finishes, without setting a result.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.db.MyFamilyDatabaseImpl;

public class MenuActivity extends ExActivity implements OnClickListener {
	private View menu_fence, menu_message, menu_setting;
	private View signoutBtn, backBtn;
	private int flag = 0;
	private TextView nickNameTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);
		
		initlayout();
		if(FamilyApp.me != null){
			nickNameTv.setText(FamilyApp.me.userName);
			// The sign-out button is shown only when FamilyApp.me exists, which its handler needs
			// because it reads FamilyApp.me.id.
			signoutBtn.setVisibility(View.VISIBLE);
		}
	}

	private void initlayout() {
		menu_fence = findViewById(R.id.menu_fence_list);
		menu_message = findViewById(R.id.menu_message);
		menu_setting = findViewById(R.id.menu_setting);
		backBtn = findViewById(R.id.back_button);
		signoutBtn = findViewById(R.id.signoutBtn);
		nickNameTv = (TextView)findViewById(R.id.nickNameTv);
		menu_message.setOnClickListener(this);
		menu_fence.setOnClickListener(this);
		menu_setting.setOnClickListener(this);
		signoutBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_button){
			
			finish();
			
		}else if(id == R.id.menu_message){
			
			Intent intent = new Intent(this,SOSActivity.class);
			startActivity(intent);
			
		}else if(id == R.id.menu_setting){
			
			Intent intent = new Intent(this,SettingActivity.class);
			startActivity(intent);
			
		}else if(id == R.id.signoutBtn){
			
			// The friends list is cached before finishing. RESULT_OK is the only sign-out signal
			// the caller gets, because this activity does not clear FamilyApp.me itself.
			new MyFamilyDatabaseImpl(this).cacheMyFriends(FamilyApp.familyMember, FamilyApp.me.id);
			setResult(Activity.RESULT_OK);
			finish();
			
		}else if(id == R.id.menu_fence_list){
			
			Intent intent = new Intent(this,FenceListActivity.class);
			startActivity(intent);
		}
	}

}
