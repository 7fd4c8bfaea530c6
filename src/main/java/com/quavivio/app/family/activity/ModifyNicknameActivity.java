/*
 * Edits one field of the user passed in the CLICKED_USER extra. The TYPE extra picks the user name
 * (0, also the default) or the phone number (1), and the choice sets the text, hint and title.
 * Sending disables the input and calls the ServiceAdapter. The reply in callback re-enables the
 * input and, on success, writes the new text into the user and returns it with RESULT_OK. Backing
 * out after a successful change also returns the updated user.
 */
package com.quavivio.app.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.util.CommonUtil;

public class ModifyNicknameActivity extends ExActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
	private TextView titleTv;
	private EditText content;
	private Button sendBtn, backBtn;
	private ServiceAdapter mServiceAdapter;
	private User u;
	private int modifyType; // 0 名称 1 手机号
	/**
	 * Set to true only by a successful reply; the back button and the back key return the updated
	 * user only when it is true.
	 */
	private boolean isModifyed = false;

	private static final int TYPE_NICKNAME = 0;
	private static final int TYPE_PHONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_nickname);
		// A TYPE other than 0 or 1 leaves the field empty, and sending then does nothing.
		modifyType = getIntent().getIntExtra("TYPE", 0);
		u = (User) getIntent().getSerializableExtra("com.quavivio.app.family.CLICKED_USER");
		initLayout();
		if (modifyType == TYPE_NICKNAME) {
			// Shows the user name, which is what this edit sends and stores.
			content.setText(u.userName);
			// Places the cursor at the end of the pre-filled text.
			content.setSelection(content.getText().toString().length());
			content.setHint("名称");
			titleTv.setText("修改名称");
		} else if (modifyType == TYPE_PHONE) {
			content.setText(u.qun_phone_num);
			content.setHint("手机号");
			content.setInputType(InputType.TYPE_CLASS_PHONE);
			content.setSelection(content.getText().toString().length());
			titleTv.setText("修改手机号");
		}

		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	private void initLayout() {
		titleTv = (TextView) findViewById(R.id.titleTv);
		content = (EditText) findViewById(R.id.content);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			if (isModifyed) {
				setResult();
			}
			finish();
			break;
		case R.id.sendBtn:
			String value = content.getText().toString();
			if (modifyType == TYPE_NICKNAME) {
				// Sends only a non-empty value that differs from the current one. The name goes with
				// the user's other own fields; the phone edit carries the current remark.
				if (!CommonUtil.isEmptyString(value)
						&& !value.equals(u.userName)) {
					// Disabling the button and the field stops repeat sends and keeps the text
					// unchanged until the reply, since setResult reads the value back from the
					// field.
					sendBtn.setEnabled(false);
					content.setEnabled(false);
					mServiceAdapter.modifyMyInfo(u.id, value, u.account, u.sex,
							u.sign, u.email);
				}
			} else if (modifyType == TYPE_PHONE) {
				if (!CommonUtil.isEmptyString(value)
						&& !value.equals(u.qun_phone_num)) {
					sendBtn.setEnabled(false);
					content.setEnabled(false);
					mServiceAdapter.updateMemoAndPhone(u.id, u.qun_remark,
							value);
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void callback(int key, Result result) {
		if (result == null)
			return;
		// An arg2 of -1 is reported as a network error; the inputs are re-enabled so the user can
		// retry.
		if (result.arg2 == -1) {
			sendBtn.setEnabled(true);
			content.setEnabled(true);
			Toast.makeText(this, getString(R.string.error_network),
					Toast.LENGTH_SHORT).show();
		} else {
			switch (result.requestType) {
			// Types 1017 and 1021 are handled alike and differ only in the failure message.
			// Success sets isModifyed, returns the user and closes the screen; failure shows the
			// server message and keeps the screen open.
			case 1017:
				sendBtn.setEnabled(true);
				content.setEnabled(true);
				if (result.obj != null) {
					JSONResponse response = (JSONResponse) result.obj;
					if (response.success) {
						isModifyed = true;
						setResult();
						finish();
					} else {
						isModifyed = false;
						Toast.makeText(this, "修改昵称失败:" + response.msg,
								Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case 1021:
				sendBtn.setEnabled(true);
				content.setEnabled(true);
				if (result.obj != null) {
					JSONResponse response = (JSONResponse) result.obj;
					if (response.success) {
						isModifyed = true;
						setResult();
						finish();
					} else {
						isModifyed = false;
						Toast.makeText(this, "修改手机号失败:" + response.msg,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void serviceReady() {

	}

	@Override
	public void onBackPressed() {
		if (isModifyed) {
			setResult();
		}
		super.onBackPressed();
	}

	/**
	 * Copies the field's current text into u for the active type and returns it, together with
	 * TYPE, under RESULT_OK. The caller receives the whole user object, not just the changed
	 * field.
	 */
	private void setResult() {
		if (modifyType == TYPE_NICKNAME) {
			u.userName = content.getText().toString();
		} else if (modifyType == TYPE_PHONE) {
			u.qun_phone_num = content.getText().toString();
		}
		Intent intent = new Intent();
		intent.putExtra("TYPE", modifyType);
		intent.putExtra("com.quavivio.app.family.CLICKED_USER", u);
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
			mServiceAdapter = null;
		}
	}
}
