/*
 * Runs a screen where the signed-in user changes their password. onClick checks the three fields
 * and passes a valid request to a ServiceAdapter, whose callback later delivers the reply. The
 * adapter is created and bound in onCreate and unbound in onDestroy. The send button stays
 * disabled while a request is pending, and callback re-enables it on a network error or a type
 * 1014 reply. On success the new password is stored on FamilyApp.me and saved before the screen
 * closes with RESULT_OK.
 */
package com.quavivio.app.family.activity;

import android.os.Bundle;
import android.view.View;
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
import com.quavivio.app.family.util.CommonUtil;

public class ModifyPasswordActivity extends ExActivity implements View.OnClickListener,ServiceAdapter.ServiceAdapterCallback {
		
	private ServiceAdapter mServiceAdapter;
	
	private EditText oldPwdField;
	private EditText newPwdField1,newPwdField2;
	private Button backBtn,sendBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_password);
		
		// Runs after setContentView, because findViewById only finds views in the layout that has
		// already been inflated.
		initLayout();	
		
		mServiceAdapter = new ServiceAdapter(this,this);
		mServiceAdapter.doBindService();
	}
	
	private void initLayout(){
		oldPwdField = (EditText)findViewById(R.id.oldPwd);
		newPwdField1 = (EditText)findViewById(R.id.newPwd1);
		newPwdField2 = (EditText)findViewById(R.id.newPwd2);
		
		sendBtn = (Button)findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.backBtn:
			finish();
			break;
		
		case R.id.sendBtn:
			
			String oldpwd = oldPwdField.getText().toString();
			String newpwd = newPwdField1.getText().toString();
			String newpwd2 = newPwdField2.getText().toString();
			
			// Checks run in order and stop at the first failure with its own toast, so an empty
			// old password is the only error shown even if the new fields also differ.
			if(CommonUtil.isEmptyString(oldpwd)){
				Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the 6-character minimum is checked here: a 5-character password fails and a
			// 6-character one passes.
			if(CommonUtil.isEmptyString(newpwd) || newpwd.length() < 6){
				Toast.makeText(this, "请输入6-12位新密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if(CommonUtil.isEmptyString(newpwd2)){
				Toast.makeText(this, "请确认新密码", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// This is reached only when both new fields are non-empty, so this toast always means
			// two different non-empty values.
			if(!newpwd.equals(newpwd2)){
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				return;
			}
		
			Toast.makeText(this, "正在发送请求...", Toast.LENGTH_SHORT).show();
			mServiceAdapter.modifyPassword(FamilyApp.me.id, oldpwd, newpwd, newpwd2);
			
			// Stays disabled so a second tap cannot send another request before the type 1014
			// reply or a network error re-enables it.
			sendBtn.setEnabled(false);
			
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void callback(int messageId, Result result) {
		if(result != null){			
			// -1 marks a network error
			if(result.arg2==-1){
				
				sendBtn.setEnabled(true);
				Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				
			} else {
				
				switch (result.requestType) {
				case 1014: // modify password request
					
					sendBtn.setEnabled(true);
					// A null payload returns without a toast, and the button has already been
					// re-enabled so the user can retry.
					if (result.obj == null) {
						return;
					}

					JSONResponse resp = (JSONResponse) result.obj;
					if (resp == null) {
						
						Toast.makeText(this, "修改密码失败", Toast.LENGTH_SHORT).show();
						break;
					}
					

					if (resp.success) {
						
						Toast.makeText(this, "修改密码成功", Toast.LENGTH_SHORT).show();
						// The password is read again from the first new-password field so that the
						// saved login matches the password just accepted.
						FamilyApp.me.password = newPwdField1.getText().toString();
						CommonUtil.saveLastLoginedUser(FamilyApp.me, this);
						// RESULT_OK tells the launching activity that the change succeeded before
						// this screen closes.
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(this, "修改密码失败:"+resp.msg, Toast.LENGTH_SHORT).show();
					}
					
					break;
				default:
				    break;
				}
			}
		}
	
	}

	/**
	 * Nothing is done when binding completes, because requests are only sent from onClick.
	 */
	@Override
	public void serviceReady() {

	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();	
		// Unbinding and clearing the adapter keeps the service connection from outliving this
		// screen.
		if(mServiceAdapter!=null){
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
	
}
