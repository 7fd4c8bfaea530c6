/*
 * Shows a pushed message passed in as the "PUSH_MSG" extra, with the sender's photo, name and
 * phone when a sender is present. For message types 7 and 9 it shows agree and refuse buttons,
 * which send requests through a ServiceAdapter bound in onCreate and unbound in onDestroy. All
 * other types show a single center button that only closes the screen. Replies reach callback:
 * request type 1037 answers for the left button and 1038 for the right. The screen closes on
 * success, and on failure the matching button is enabled again.
 */
package com.quavivio.app.family.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.PushMessageJSONResp;
import com.quavivio.app.family.service.ServiceAdapter;
import com.quavivio.app.family.widget.HeadImageView;

public class PushMessageActivity extends Activity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {

	private TextView msgField;
	private TextView phoneField;
	private TextView nameField;
	private HeadImageView head;
	private Button leftBtn;
	private Button rightBtn;
	private Button centerBtn;

	private PushMessageJSONResp resp;
	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_message);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		// Every later step in onCreate reads resp, so the intent must carry this extra.
		resp = (PushMessageJSONResp) getIntent().getSerializableExtra("PUSH_MSG");

		phoneField = (TextView) findViewById(R.id.phone);
		nameField = (TextView) findViewById(R.id.nickname);
		msgField = (TextView) findViewById(R.id.content);
		head = (HeadImageView) findViewById(R.id.photo);
		head.setImageCache(FamilyApp.imageCache);

		leftBtn = (Button) findViewById(R.id.buttonLeft);
		rightBtn = (Button) findViewById(R.id.buttonRight);
		centerBtn = (Button) findViewById(R.id.buttonCenter);

		// With no sender, the photo, name and phone views are set to GONE so they take no space,
		// and only the message text is shown.
		if (resp.u != null) {
			head.loadImage(User.getHeadURL(resp.u.uHead, "80x80"));
			nameField.setText(resp.u.userName);
			phoneField.setText(resp.u.qun_phone_num);
		} else {
			head.setVisibility(View.GONE);
			nameField.setVisibility(View.GONE);
			phoneField.setVisibility(View.GONE);
		}
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		centerBtn.setOnClickListener(this);

		msgField.setText(resp.msg);

		// 处理入群同意
		if (resp.msgtype == 7 || resp.msgtype == 9) {
			leftBtn.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
		} else {
			centerBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLeft:
			// 同意
			Toast.makeText(this, "正在发送请求...", Toast.LENGTH_SHORT).show();
			// The button stays disabled until callback reports a failure, so the request cannot be
			// sent twice while one is pending.
			mServiceAdapter.agreeAdd(resp.msgId);
			leftBtn.setEnabled(false);
			break;
		case R.id.buttonCenter:
			finish();
			break;
		case R.id.buttonRight:
			// 拒绝
			Toast.makeText(this, "正在发送请求...", Toast.LENGTH_SHORT).show();
			mServiceAdapter.refuseAdd(resp.msgId);
			rightBtn.setEnabled(false);
			break;
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// A null result leaves any disabled button disabled.
		if (result == null) {
			return;
		}

		try {
			switch (result.requestType) {
			case 1037:
				// A missing response object counts as a failure, the same as a response whose
				// success flag is false.
				if (null == result.obj) {
					Toast.makeText(PushMessageActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
					leftBtn.setEnabled(true);
					return;
				}

				JSONResponse resp1 = (JSONResponse) result.obj;

				if (resp1.success) {
					finish();
				} else {
					Toast.makeText(PushMessageActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
					leftBtn.setEnabled(true);
				}
				break;

			case 1038:
				if (null == result.obj) {
					Toast.makeText(PushMessageActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
					rightBtn.setEnabled(true);
					return;
				}

				JSONResponse resp2 = (JSONResponse) result.obj;

				if (resp2.success) {
					finish();
				} else {
					Toast.makeText(PushMessageActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
					rightBtn.setEnabled(true);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void serviceReady() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the shared cache from the head view before the service is unbound.
		head.setImageCache(null);
		mServiceAdapter.doUnbindService();
	}

}
