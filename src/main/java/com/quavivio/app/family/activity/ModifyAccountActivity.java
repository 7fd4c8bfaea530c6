/*
 * Lets the signed-in user change the account name. The field starts with FamilyApp.me.account.
 * Send rejects empty or unchanged input, disables the controls and calls modifyMyInfo, keeping the
 * other FamilyApp.me profile values as they are. A 1017 reply or a network error (arg2 of -1)
 * turns the controls back on. On success, setResult() writes the new name into FamilyApp.me and a
 * result Intent, then the activity finishes. onCreate needs FamilyApp.me to be non-null.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.service.ServiceAdapter.ServiceAdapterCallback;
import com.quavivio.app.family.util.CommonUtil;

public class ModifyAccountActivity extends ExActivity implements OnClickListener ,ServiceAdapterCallback{
	
	private EditText content;
	private Button sendBtn,backBtn;
	private ServiceAdapter mServiceAdapter; 
	/**
	 * Becomes true after a successful 1017 reply; the back button and the Back key check it to
	 * decide whether to report the change.
	 */
	private boolean isModifyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_account);
		initLayout();
		content.setText(FamilyApp.me.account);
		
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}
	
	private void initLayout(){
		content = (EditText)findViewById(R.id.content);
		sendBtn = (Button)findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			// With no successful change, no result is set and the caller gets the default
			// RESULT_CANCELED.
			if(isModifyed){
				setResult();
			}
			finish();
			break;
		case R.id.sendBtn:
			String input = content.getText().toString();
			// Entering the current account name again counts the same as entering nothing.
			if(CommonUtil.isEmptyString(input) || input.equals(FamilyApp.me.account)){
				//提示输入新的账号名称
				Toast.makeText(this, "请输入要修改的账号名称", Toast.LENGTH_SHORT).show();
				break;
			}
			// These stay disabled until the 1017 reply or a network error arrives, which keeps the
			// text fixed while the request runs.
			sendBtn.setEnabled(false);
			content.setEnabled(false);
			// Only the account argument changes; name, sex, sign and email come straight from
			// FamilyApp.me.
			mServiceAdapter.modifyMyInfo(FamilyApp.me.id, FamilyApp.me.userName, input, FamilyApp.me.sex, FamilyApp.me.sign,FamilyApp.me.email);
			break;
		}
	}

	
	
	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			if (result.arg2 == -1) {// exception
				sendBtn.setEnabled(true);
				content.setEnabled(true);
				Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				return;
			}
			switch (result.requestType) {
			case 1017:
				sendBtn.setEnabled(true);
				content.setEnabled(true);
				// With a null obj, the controls are turned back on but no message is shown.
				if (result.obj != null) {
					JSONResponse resp = (JSONResponse) result.obj;
					if (resp.success) {
						isModifyed = true;
						setResult();
						finish();
					} else {
						isModifyed = false;
						Toast.makeText(this, "修改账号失败!"+resp.msg, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}

	}

	@Override
	public void serviceReady() {
		
	}
	
	@Override
	public void onBackPressed() {
		if(isModifyed){
			setResult();
		}
		super.onBackPressed();
	}
	
	/**
	 * Reads the field rather than keeping the submitted value; they match because the field stays
	 * disabled until the reply and this runs right after it is re-enabled. The USER_ACCOUNT extra
	 * gives the caller the new name.
	 */
	private void setResult(){
		FamilyApp.me.account = content.getText().toString();//update me's account
		Intent intent = new Intent();
		intent.putExtra("com.quavivio.app.family.USER_ACCOUNT", content.getText().toString());
		setResult(Activity.RESULT_OK, intent);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check keeps onDestroy from failing if the adapter was already released.
		if(mServiceAdapter!= null){
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}

}
