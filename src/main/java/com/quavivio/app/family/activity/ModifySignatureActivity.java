/*
 * Lets the user edit their signature, prefilled from the cached profile in FamilyApp.me. A changed
 * text goes to the service through ServiceAdapter.modifyMyInfo, and the reply comes back in
 * callback. A successful 1017 reply writes the text into FamilyApp.me, hands it to the caller as a
 * RESULT_OK intent and closes the screen. The service binding made in onCreate is released in
 * onDestroy.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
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

public class ModifySignatureActivity extends ExActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
	private EditText content;
	private Button sendBtn;
	private Button backBtn;
	private ServiceAdapter mServiceAdapter;
	/**
	 * Set only by a successful 1017 reply. Both exit paths check it to decide whether to pass a
	 * result back.
	 */
	private boolean isModifyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_signature);
		initLayout();
		// Prefilling from the cached profile is what lets onClick detect unchanged text by
		// comparing against FamilyApp.me.sign.
		content.setText(FamilyApp.me.sign);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	private void initLayout() {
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
				if(isModifyed){
					setResult();
				}
				finish();
				break;
			case R.id.sendBtn:
				String text = content.getText().toString();
				// Unchanged text sends nothing. Both inputs stay disabled until the 1017 reply or a
				// network error arrives, so the same edit is not submitted twice.
				if(text != null && !text.equals(FamilyApp.me.sign)){
					sendBtn.setEnabled(false);
					content.setEnabled(false);
					// Every other profile field is resent as cached in FamilyApp.me; only the
					// fifth argument carries the new text.
					mServiceAdapter.modifyMyInfo(FamilyApp.me.id, FamilyApp.me.userName, FamilyApp.me.account, FamilyApp.me.sex, text, FamilyApp.me.email);
				}
				break;
		}	
	}

	@Override
	public void callback(int messageId, Result result) {
		if (null != result) {
			// An arg2 of -1 marks a failed request, so the inputs are unlocked again and the user
			// can retry.
			if (result.arg2 == -1) {//error
				sendBtn.setEnabled(true);
				content.setEnabled(true);
				Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
			} else {
				switch (result.requestType) {
				case 1017:
					sendBtn.setEnabled(true);
					content.setEnabled(true);
					if (result.obj != null) {
						JSONResponse resp = (JSONResponse) result.obj;
						if (resp != null) {
		
							if (resp.success) {
								isModifyed = true;
								// setResult reads the edit box, which still holds the sent text
								// because it was locked until this reply.
								setResult();
								finish();
								break;
							} else {
								isModifyed = false;
								Toast.makeText(this, "修改个性签名失败:"+resp.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(this, "修改个性签名失败", Toast.LENGTH_SHORT).show();
						}
			
					}
					break;
				// Replies for other request types are ignored here.
				default:
			
				}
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
	 * Publishes the edited text in two places: the shared FamilyApp.me so other screens see it,
	 * and the USER_SIGN extra of a RESULT_OK intent for the calling activity.
	 */
	private void setResult() {
		FamilyApp.me.sign = content.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("com.quavivio.app.family.USER_SIGN", content.getText().toString());
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset make a repeated call do nothing.
		if(mServiceAdapter != null){
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
}
