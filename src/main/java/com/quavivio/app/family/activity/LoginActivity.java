/*
 * Collects a user name and password, sends them through a bound ServiceAdapter and handles the
 * replies that arrive later in callback. The sign-in button, a hardware Enter press and the
 * keyboard's Done action all go through login(), which checks the fields, calls webLogin and shows
 * a cancelable progress dialog held in dialog; regist() does the same with webRegist. A successful
 * 1001 reply stores the returned user as FamilyApp.me, saves it, may upload the current location
 * and finishes with RESULT_OK. A successful 1002 reply shows the new account and, once confirmed,
 * logs it in, which comes back as another 1001 reply.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.UserJSONResponse;
import com.quavivio.app.family.parse.WebregistJSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.service.ServiceAdapter.ServiceAdapterCallback;
import com.quavivio.app.family.util.CommonUtil;
import com.quavivio.app.family.util.Utils;

public class LoginActivity extends ExActivity implements OnClickListener,
		ServiceAdapterCallback {
	/**
	 * Values read from the fields at the last login attempt; after a registration, password is the
	 * new account's.
	 */
	private String username, password;
	private EditText usernameField, passwordField;
	private Button loginBtn, registBtn, backBtn;
	/**
	 * Progress dialog from the latest login() or regist() call; callback dismisses whichever one
	 * is current.
	 */
	private Dialog dialog;
	
	protected static final String TAG = "LoginActivity1";
	
	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		initLayout();
		
		// Bound here and unbound in onDestroy; this activity receives the adapter's replies in
		// callback.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	private void initLayout() {
		usernameField = (EditText) findViewById(R.id.username_edit);
		passwordField = (EditText) findViewById(R.id.password_edit);
		passwordField.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	Log.d(TAG, "keycode = " + keyCode + ", event = " + event.getAction());
	        	// Checking ACTION_DOWN makes one Enter press start one login, not one for key down
	        	// and another for key up; other keys return false so the field still handles them.
	        	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
	        		login();
	        		return true;
	        	}
	        	return false;
	        }
	    });
		// Covers soft keyboards that report the Done action instead of an Enter key event; other
		// actions return false and keep their default handling.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	login();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		loginBtn = (Button) findViewById(R.id.sign_in_button);
		backBtn = (Button) findViewById(R.id.back_button);
		
		loginBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		registBtn = (Button) findViewById(R.id.register_button);
		registBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view are ignored.
		if(v.getId()==R.id.sign_in_button){
			login();
		}else if(v.getId()==R.id.register_button){
			regist();
		}else if(v.getId()==R.id.back_button){
			finish();
		}
	}

	/**
	 * The name is checked first, so when both fields are empty only the name error and shake
	 * appear. The password stays in the field so the 1001 handler can attach it to the saved user.
	 */
	private void login() {
		username = usernameField.getText().toString();
		password = passwordField.getText().toString();
		if(isEmpty(username)){
			Toast.makeText(LoginActivity.this, R.string.msg_login_error_name, Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			usernameField.startAnimation(shake);
		}else if(isEmpty(password)){
			Toast.makeText(LoginActivity.this, R.string.msg_login_error_password, Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			passwordField.startAnimation(shake);
		}else{
			// The reply comes back asynchronously in callback, which closes the dialog shown
			// below.
			mServiceAdapter.webLogin(username, password);
			InputMethodManager imm = (InputMethodManager)LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
	        dialog = ProgressDialog.show(this, "", "正在登录. 请稍候...", true);
			// Lets the user close the waiting dialog with Back; callback still calls dismiss on it
			// when the reply arrives.
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Unlike login(), nothing is checked first; the account details arrive in the 1002 reply.
	 */
	private void regist() {
		mServiceAdapter.webRegist();
		dialog = ProgressDialog.show(this, "", "正在注册. 请稍候...", true);
		dialog.setCancelable(true);
		dialog.show();
	}

	private boolean isEmpty(String str) {
		// Only null or zero length counts as empty, so a name of spaces is sent as is.
		return str == null || str.length() == 0;
	}
	
	@Override
	protected void onDestroy() {
		mServiceAdapter.doUnbindService();
		mServiceAdapter = null;
		super.onDestroy();
	}

	@Override
	public void callback(int messageId, Result result) {
		// A null result is ignored, and any progress dialog stays open.
		if(result==null){
			return ;
		}
		// Any exception in here, such as a failed cast of result.obj, is printed and swallowed, so
		// the activity stays open.
		try {
			// arg2 of -1 is treated as a network failure whatever the request type.
			if (result.arg2 == -1) {
				dialog.dismiss();
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
				return;
			}
			switch (result.requestType) {
			case 1001:{
				dialog.dismiss();
				UserJSONResponse resp;
				// With success false, the next branches show the server's msg when obj is a
				// UserJSONResponse, otherwise a generic failure toast.
				if (result.obj != null
						&& (resp = (UserJSONResponse) result.obj).success == true) {
					Toast.makeText(this, "登录成功", 2000).show();
					User user = (User)resp.data;
					// The saved user carries the password that was sent, because the response's
					// user object is stored as FamilyApp.me and persisted.
					user.password = password;
					FamilyApp.me = user;
					CommonUtil.saveLastLoginedUser(FamilyApp.me, this);
					// Skipped when no location is known; otherwise the position is uploaded for
					// user.id and copied onto FamilyApp.me.
					if(FamilyApp.currentLocation!=null){
						mServiceAdapter.uploadGPSAndLBS(user.id, Utils.convertFromBDLoc(FamilyApp.currentLocation));
						FamilyApp.me.lat = FamilyApp.currentLocation.getLatitude();
						FamilyApp.me.lng = FamilyApp.currentLocation.getLongitude();
					}
					setResult(Activity.RESULT_OK);
					this.finish();
				} else if(result.obj != null && result.obj instanceof UserJSONResponse){
					Toast.makeText(this, ((UserJSONResponse) result.obj).msg, 2000).show();
				}else {
					Toast.makeText(this, "登录失败", 2000).show();
				}}
				break;
			case 1002: {
					// this.dialog is needed because the local AlertDialog below hides the field.
					this.dialog.dismiss();
					if (result.obj != null
						&& ((WebregistJSONResponse)result.obj).success == true) {
						final User user = ((WebregistJSONResponse)result.obj).getUser();
						AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle("注册成功")
						.setMessage("账号："+user.id+" \n密码："+"666666")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Setting password first makes the resulting 1001
												// reply save the new account's password with the
												// user.
												password = user.password;
												mServiceAdapter.webLogin(user.id, user.password);
											}
										}).create();
						dialog.show();
					}else{
						Toast.makeText(this, "注册失败", 2000).show();
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Empty: nothing here waits for the service to be bound.
	 */
	@Override
	public void serviceReady() {
		
	}
}
